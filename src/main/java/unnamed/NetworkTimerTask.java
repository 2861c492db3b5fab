/*
 * Timeout task for the network manager: it stops the manager's timeout timer, cancels its
 * connector and then passes state -100 to notifyState.
 */
package unnamed;

import com.tencent.qlink.core.QlinkNetworkMgr;

import java.util.TimerTask;

/**
 * 网络管理定时任务
 */
public class NetworkTimerTask extends TimerTask
{
    final QlinkNetworkMgr manager;
    
    public NetworkTimerTask(QlinkNetworkMgr manager)
    {
        this.manager = manager;
    }
    
    @Override
    public void run() {
        manager.stopTimeoutTimer();

        QlinkNetworkMgr.getConnector(manager).cancel();
        manager.notifyState(-100);
    }
}
