/*
 * Runnable that stops the processor captured at construction, skipping the call when that
 * processor is null; the engine's current processor is not consulted.
 */
package unnamed;

import com.tencent.qlink.core.QlinkLogicProcessor;
import com.tencent.qlink.engine.QlinkLogicEngine;

public class ProcessorStopRunnable implements Runnable {
    final QlinkLogicEngine engine;
    final QlinkLogicProcessor processor;

    public ProcessorStopRunnable(QlinkLogicEngine qlinkLogicEngine,
            QlinkLogicProcessor qlinkLogicProcessor) {
        this.engine = qlinkLogicEngine;
        this.processor = qlinkLogicProcessor;
    }

    public void run() {
        if (this.processor != null) {
            this.processor.stop();
        }
    }
}
