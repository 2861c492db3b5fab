/*
 * Timer task that logs and then schedules the exit of the app interface owned by the given
 * QlinkLiveManager.
 */
package unnamed;

import com.tencent.qlink.app.QlinkLiveManager;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.TimerTask;

/**
 * 结束LIVE进程
 */
public class LiveExitTask extends TimerTask
{
    final QlinkLiveManager manager;
    
    public LiveExitTask(QlinkLiveManager manager)
    {
        this.manager = manager;
    }
    
    @Override
    public void run() {
        QlinkAppUtil.Log.debug("QlinkLiveManager", QlinkAppUtil.Log.DEFAULT_LEVEL, "exit process");
        QlinkLiveManager.getAppInterface(manager).scheduleExit();
    }
}
