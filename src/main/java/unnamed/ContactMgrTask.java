/*
 * Timer task whose every run forwards one tick to the QlinkContactMgr it was built with, through
 * the static onTimerTick.
 */
package unnamed;

import com.tencent.qlink.core.QlinkContactMgr;

import java.util.TimerTask;

/**
 * 联系人管理定时任务
 */
public class ContactMgrTask extends TimerTask
{
    final QlinkContactMgr manager;
    
    public ContactMgrTask(QlinkContactMgr manager)
    {
        this.manager = manager;
    }
    
    @Override
    public void run() {
        QlinkContactMgr.onTimerTick(manager);
    }
}
