/*
 * Timer tick that keeps an auto-discover connection alive. Each run bumps the processor's keep
 * counter. While the state is 5 it resends auto-discover info with op type 3, or fails the
 * processor with code 2 once the counter exceeds MAX_KEEP_COUNT. In any other state it stops its
 * own timer.
 */
package unnamed;

import com.tencent.qlink.core.QlinkAutoDiscoverProcessor;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.TimerTask;

/**
 * 保持连接定时器
 */
public class ConnKeepTimerTask extends TimerTask
{
    final QlinkAutoDiscoverProcessor processor;
    
    public ConnKeepTimerTask(QlinkAutoDiscoverProcessor processor)
    {
        this.processor = processor;
    }
    
    @Override
    public void run() {
        // The counter rises before the state check, so it also rises on the tick that stops the
        // timer.
        QlinkAutoDiscoverProcessor.incrementConnKeepCount(processor);
        if (5 == processor.state)
        {
            if (QlinkAutoDiscoverProcessor.getConnKeepCount(processor) > QlinkLogicEngine.MAX_KEEP_COUNT)
            {
                processor.onFailed(2);
            }
            else
            {
                final String traceId = processor.generateTraceId();
                processor.getProtocolProcessor().sendAutoDiscoverInfo(processor.mPeerIp, (short)0, processor.mPeerUin, traceId, processor.mToken, 3, 0L);
            }
        }
        else
        {
            QlinkAppUtil.Log.warn("QlinkAutoDiscoverProcessor", QlinkAppUtil.Log.DEFAULT_LEVEL, " ConnKeepTimer, but State[" + processor.state + "] not connected, so stop ConnKeepTimer");
            processor.stopConnKeepTimer();
        }
    }
}
