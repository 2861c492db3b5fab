/*
 * Heartbeat tick for the sending side, which increments the processor's heartbeat count on every
 * run. In state 5 it sends a connect-contact heartbeat until the count exceeds MAX_TIMEOUT_COUNT,
 * and then fails the processor with code 2. In any other state it stops the heartbeat timer.
 */
package unnamed;

import com.tencent.qlink.core.QlinkSendProcessor;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.TimerTask;

/**
 * 发送端发心跳包定时器
 */
public class HeartbeatTimerTask extends TimerTask
{
    final QlinkSendProcessor processor;
    
    public HeartbeatTimerTask(QlinkSendProcessor processor)
    {
        this.processor = processor;
    }
    
    // 已连接时发送心跳，超过次数则按失败处理
    @Override
    public void run() {
        processor.mHeartbeatCount++;
        if (5 == processor.state)
        {
            if (processor.mHeartbeatCount > QlinkLogicEngine.MAX_TIMEOUT_COUNT)
            {
                // Code 2 is the same failure code the keep-alive and receive timers use.
                processor.onFailed(2);
            }
            else
            {
                final String traceId = processor.generateTraceId();
                // Inner command 1 goes to the peer's port with the send type and token.
                processor.getProtocolProcessor().sendConnectContactInfo(processor.mPeerIp, processor.mPeerPort, processor.mPeerUin, traceId, 1, processor.getSendType(), processor.mToken, 0L);
            }
        }
        else
        {
            QlinkAppUtil.Log.warn("QlinkSendProcessor", QlinkAppUtil.Log.DEFAULT_LEVEL, " HeartbeatTimer, but State[" + processor.state + "] not connected, so stop HeartBeatTimer");
            // This way a timer left running after the connection leaves state 5 ends itself on its
            // next tick.
            processor.stopHeartbeatTimer();
        }
    }
}
