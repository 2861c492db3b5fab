/*
 * Timer tick that ages the pending hello attempts of a QlinkCreateAPSendProcessor. If the
 * processor is not in state 1, or is already ready to transfer, every pending hello is dropped,
 * and once none remain the hello timer stops. Otherwise each hello's try count is bumped. Those
 * past MAX_KEEP_COUNT are removed and reported to the listener as hello timeouts.
 */
package unnamed;

import com.tencent.qlink.core.QlinkCreateAPSendProcessor;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimerTask;

public class HelloTimeoutTask extends TimerTask
{
    final QlinkCreateAPSendProcessor processor;
    
    /**
     * Cleared at the start of each run. Ids are collected first so the map is not changed while
     * its values are being iterated.
     */
    ArrayList<Long> timedOutIds = new ArrayList<Long>();

    public HelloTimeoutTask(QlinkCreateAPSendProcessor processor)
    {
        this.processor = processor;
    }

    @Override
    public void run() {
        timedOutIds.clear();
        if (processor.state != 1 || QlinkCreateAPSendProcessor.isReadyTransfer(processor)) {
            QlinkCreateAPSendProcessor.clearTryHellos(processor);
        }

        if (QlinkCreateAPSendProcessor.getTryHellos(processor).size() == 0) {
            QlinkCreateAPSendProcessor.stopHelloTimer(processor);
        } else {
            Iterator<QlinkCreateAPSendProcessor.TryHello> iter = QlinkCreateAPSendProcessor.getTryHellos(processor).values().iterator();
            QlinkCreateAPSendProcessor.TryHello tryHello;
            while (iter.hasNext()) {
                tryHello = iter.next();
                tryHello.tryCount++;
                if (tryHello.tryCount > QlinkLogicEngine.MAX_KEEP_COUNT) {
                    timedOutIds.add(tryHello.uin);
                }
            }

            for (Long timeoutId : this.timedOutIds) {
                tryHello = QlinkCreateAPSendProcessor.removeTryHello(processor, timeoutId.longValue());
                // The listener is called only for an entry that was actually removed.
                if (tryHello != null) {
                    QlinkAppUtil.Log.info("QlinkCreateAPSendProcessor", QlinkAppUtil.Log.DEFAULT_LEVEL, " hello timeout. uin:" + tryHello.uin);
                    processor.mListener.onHelloTimeout(tryHello.uin, tryHello.port);
                }
            }
        }
    }
}
