/*
 * Runnable that calls runDelayed with the stored millisecond value on the processor captured at
 * construction, not on the engine's current one.
 */
package unnamed;

import com.tencent.qlink.core.QlinkLogicProcessor;
import com.tencent.qlink.engine.QlinkLogicEngine;

public class ProcessorDelayRunnable implements Runnable {
    final QlinkLogicEngine engine;
    /**
     * Fixed when the task is built, so a later change of the engine's processor doesn't redirect
     * this call.
     */
    final QlinkLogicProcessor processor;
    final long delayMillis;

    public ProcessorDelayRunnable(QlinkLogicEngine qlinkLogicEngine,
            QlinkLogicProcessor qlinkLogicProcessor, long delayMillis) {
        this.engine = qlinkLogicEngine;
        this.processor = qlinkLogicProcessor;
        this.delayMillis = delayMillis;
    }

    public void run() {
        this.processor.runDelayed(this.delayMillis);
    }
}
