/*
 * Runnable that asks the engine's current processor to cancel every file transfer, logging an
 * error instead when the engine holds no processor at run time.
 */
package unnamed;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

public class CancelAllFilesRunnable implements Runnable {
    final QlinkLogicEngine engine;

    public CancelAllFilesRunnable(QlinkLogicEngine qlinkLogicEngine) {
        this.engine = qlinkLogicEngine;
    }

    public void run() {
        // With no processor, the cancel request is dropped after logging.
        if (QlinkLogicEngine.getProcessor(this.engine) != null) {
            QlinkLogicEngine.getProcessor(this.engine).cancelAllFiles();
        } else {
            QlinkAppUtil.Log.error("QlinkLogicEngine",
                    QlinkAppUtil.Log.LEVEL_NORMAL,
                    "cancelAllFile but mQlinkLogicProcessor is null, maybe stop");
        }
    }
}
