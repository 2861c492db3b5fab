/*
 * Kills the current Android process by its own pid when run, so no thread of this process runs
 * after it.
 */
package unnamed;

import com.tencent.qlink.app.QlinkAppInterface;

/**
 * Process kill runnable
 */
public class ProcessKillRunnable implements Runnable
{
    final QlinkAppInterface appInterface;
    
    public ProcessKillRunnable(QlinkAppInterface appInterface)
    {
        this.appInterface = appInterface;
    }
    
    @Override
    public void run() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
