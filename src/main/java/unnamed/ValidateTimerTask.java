/*
 * Validation retry tick for auto-discover. In state 4 it resends auto-discover info with op type 0
 * until a retry limit is reached, and then sets the state to 0. In any other state it stops the
 * validate timer.
 */
package unnamed;

import com.tencent.qlink.core.QlinkAutoDiscoverProcessor;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.TimerTask;

/**
 * 鉴权超时定时器
 */
public class ValidateTimerTask extends TimerTask
{
    final QlinkAutoDiscoverProcessor processor;
    
    public ValidateTimerTask(QlinkAutoDiscoverProcessor processor)
    {
        this.processor = processor;
    }
    
    @Override
    public void run() {
        if (4 == processor.state)
        {
            final String traceId = processor.generateTraceId();
            processor.mPeerIp = processor.getLogicEngine().getSelfUin();

            // The check comes before the increment, so a send still happens when the count equals
            // 10. The give-up happens on the next tick after that.
            if (QlinkAutoDiscoverProcessor.getValidateTryCount(processor) > 10)
            {
                QlinkAppUtil.Log.warn("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.DEFAULT_LEVEL, "validate try[" + QlinkAutoDiscoverProcessor.getValidateTryCount(processor) + "], but failed");
                processor.setState(0);
                // The timer is not stopped here. A later tick stops it through the else branch
                // once the state is no longer 4.
                return;
            }

            QlinkAutoDiscoverProcessor.incrementValidateTryCount(processor);
            processor.getProtocolProcessor().sendAutoDiscoverInfo(processor.mPeerIp, (short)0, processor.mPeerUin, traceId, processor.mToken, 0, 0L);
        }
        else
        {
            QlinkAppUtil.Log.warn("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.DEFAULT_LEVEL, " ValidateTimer, but State[" + processor.state + "] not connecting, so stop ValidateTimer");
            processor.stopValidateTimer();
        }
    }
}
