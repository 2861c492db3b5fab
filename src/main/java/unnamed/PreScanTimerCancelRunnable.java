/*
 * Runnable that stops the engine's pre-scan timer and clears the engine's reference to it; it does
 * nothing when no timer is set, so a second run finds null and returns.
 */
package unnamed;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

public class PreScanTimerCancelRunnable implements Runnable {
    final QlinkLogicEngine engine;

    public PreScanTimerCancelRunnable(QlinkLogicEngine qlinkLogicEngine) {
        this.engine = qlinkLogicEngine;
    }

    public void run() {
        if (QlinkLogicEngine.getPreScanTimer(this.engine) != null) {
            QlinkAppUtil.Log.info("QlinkLogicEngine", QlinkAppUtil.Log.LEVEL_NORMAL,
                    "cancelPreScanTimer");
            QlinkLogicEngine.getPreScanTimer(this.engine).cancel();
            // Clearing the field lets a later start create a new timer, since the start runnable
            // only acts when this is null.
            QlinkLogicEngine.setPreScanTimer(this.engine, null);
        }
    }
}
