/*
 * Runnable run when a stop timer fires: it publishes the engine's current transfer count and gives
 * up while any transfer is in progress; otherwise it decides whether to stop the hub's work from
 * the visible page, background state and engine activity.
 */
package unnamed;

import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;

public class StopTimerTask implements Runnable {
    final QlinkLoyalObs obs;
    public StopTimerTask(QlinkLoyalObs ob)
    {
        this.obs=ob;
    }
    @Override
    public void run()
    {
        QlinkAppUtil.Log.info(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                "UI_LOG: stop timer runing...");
        int transferingCount = QlinkLoyalObs.getAppInterface(this.obs).getLogicEngine().getTransferingCount();
        // A nonzero count is announced and nothing is stopped; a zero count is announced before
        // the page checks.
        if (0 != transferingCount) {
            QlinkAppUtil.Log.warn(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                    "UI_LOG: stop timer runing. but is transing!");
            QlinkProxyForQQ.getInstance().notifyGoingonTransChanged(transferingCount);
            return;
        } else {
            QlinkProxyForQQ.getInstance().notifyGoingonTransChanged(0);
        }
        // Off the transfer and search pages work always stops. On them, an app in front that is
        // not on a Qlink page stops at once; in the background or on a Qlink page it stops only
        // once the engine is no longer working.
        if(QlinkLoyalObs.isInTransPageOf(this.obs) || QlinkLoyalObs.isInSearchPageOf(this.obs))
        {
            if(!QlinkLoyalObs.getAppInterface(this.obs).isInBackground() && !QlinkLoyalObs.isInQlinkPageOf(this.obs))
            {
                this.obs.stopWork();
                return;
            }
            if (!QlinkLoyalObs.getAppInterface(this.obs).getLogicEngine().isWorking()) {
                this.obs.stopWork();
            }
        }
        else
        {
            this.obs.stopWork();
        }
    }
}
