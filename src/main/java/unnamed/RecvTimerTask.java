/*
 * Receive-side timeout tick that raises the timeout count on every run. In state 5 or 7 it fails
 * the processor with code 2 once the count exceeds MAX_TIMEOUT_COUNT. In any other state it stops
 * the timeout timer.
 */
package unnamed;

import com.tencent.qlink.core.QlinkRecvProcessor;
import com.tencent.qlink.engine.QlinkLogicEngine;

import java.util.TimerTask;

public class RecvTimerTask extends TimerTask
{
    final QlinkRecvProcessor processor;
    
    public RecvTimerTask(QlinkRecvProcessor processor)
    {
        this.processor = processor;
    }
    
    @Override
    public void run() {
        processor.mTimeoutCount += 1;
        if (5 == processor.state || 7 == processor.state)
        {
            if (processor.mTimeoutCount > QlinkLogicEngine.MAX_TIMEOUT_COUNT)
            {
                processor.onFailed(2);
            }
            return;
        }

        processor.stopTimeoutTimer();
    }
}
