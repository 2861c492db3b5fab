/*
 * Runnable that only dismisses the hub's dialog, on whichever thread runs it.
 */
package unnamed;

import com.tencent.qlink.adapter.QlinkLoyalObs;

public class ObsRefreshTask implements Runnable {
    final QlinkLoyalObs obs;
    public ObsRefreshTask(QlinkLoyalObs ob)
    {
        this.obs=ob;
    }
    @Override
    public void run()
    {
        this.obs.dismissDialog();
    }
}
