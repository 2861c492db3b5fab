/*
 * Receives an avatar result for a uin. Only when the reported head file exists does it record the
 * path in the app interface's loyal observer state, mark the observer changed and notify its
 * observers; otherwise it logs an error.
 */
package unnamed;

import com.tencent.mobileqq.filemanager.util.FileUtil;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;

/**
 * Handler for the avatar callback.
 * Stores the head file of the uin and notifies observers when the file exists.
 */
public class AvatarCallbackHandler implements QlinkUtil.QlinkAvatarCallBack
{
    final QlinkLoyalObs observer;
    
    public AvatarCallbackHandler(QlinkLoyalObs observer)
    {
        this.observer = observer;
    }
    
    @Override
    public void onAvatarCome(String uin, String headFilePath) {
        QlinkAppUtil.Log.info(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL, "UI_LOG: onAvatarCome " + uin + " path:" + headFilePath);
        if (FileUtil.fileExists(headFilePath)){
            QlinkLoyalObs.getAppInterface(observer).getLoyalObs().setHeadOf(uin, headFilePath);
            QlinkLoyalObs.markChanged(observer);
            // Observers get a two-element array: first the integer 8, then the pair {uin,
            // headFilePath}.
            observer.notifyObservers(new Object[]{8, new Object[]{uin, headFilePath}});
        }else {
            QlinkAppUtil.Log.error(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL, "UI_LOG: onAvatarCome but head err");
        }
    }
}
