/*
 * Runnable that starts pairing on the engine's current processor, or logs an error and does
 * nothing when the engine has no processor.
 */
package unnamed;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

public class AutoDiscoverRunnable implements Runnable {
    final QlinkLogicEngine engine;

    public AutoDiscoverRunnable(QlinkLogicEngine qlinkLogicEngine) {
        this.engine = qlinkLogicEngine;
    }

    public void run() {
        // No retry follows the error; the pairing request is simply dropped.
        if (QlinkLogicEngine.getProcessor(this.engine) == null) {
            QlinkAppUtil.Log.error("QlinkLogicEngine",
                    QlinkAppUtil.Log.LEVEL_NORMAL,
                    "startForAutoDiscover failed null value");
        } else {
            QlinkLogicEngine.getProcessor(this.engine).startPair();
        }
    }
}
