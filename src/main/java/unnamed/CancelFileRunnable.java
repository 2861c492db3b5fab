/*
 * Runnable that cancels one transfer, identified by the file id captured at construction, on
 * whichever processor the engine holds when the task runs; with no processor it only logs an
 * error.
 */
package unnamed;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

public class CancelFileRunnable implements Runnable {
    final QlinkLogicEngine engine;
    /**
     * Id handed unchanged to the processor's cancelFile.
     */
    final long fileId;

    public CancelFileRunnable(QlinkLogicEngine qlinkLogicEngine,
            long fileId) {
        this.engine = qlinkLogicEngine;
        this.fileId = fileId;
    }

    public void run() {
        if (QlinkLogicEngine.getProcessor(this.engine) != null) {
            QlinkLogicEngine.getProcessor(this.engine).cancelFile(
                    this.fileId);
        } else {
            QlinkAppUtil.Log
                    .error("QlinkLogicEngine", QlinkAppUtil.Log.LEVEL_NORMAL,
                            "cancelFile but mQlinkLogicProcessor is null, maybe stop");
        }
    }
}
