/*
 * Runnable that resets the processor captured at construction, not the engine's current one;
 * unlike the stop runnable, it does not check that processor for null.
 */
package unnamed;

import com.tencent.qlink.core.QlinkLogicProcessor;
import com.tencent.qlink.engine.QlinkLogicEngine;

public class ProcessorResetRunnable implements Runnable {
    final QlinkLogicEngine engine;
    final QlinkLogicProcessor processor;

    public ProcessorResetRunnable(QlinkLogicEngine qlinkLogicEngine,
            QlinkLogicProcessor qlinkLogicProcessor) {
        this.engine = qlinkLogicEngine;
        this.processor = qlinkLogicProcessor;
    }

    public void run() {
        this.processor.reset();
    }
}
