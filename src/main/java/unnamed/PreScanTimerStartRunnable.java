/*
 * Runnable that creates the engine's pre-scan timer if none exists, marks the supplicant as
 * pre-scanning, and schedules a pre-scan task to run at once and then every 1000 ms.
 */
package unnamed;

import com.tencent.qlink.core.QlinkWifiSupplicant;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.Timer;

public class PreScanTimerStartRunnable implements Runnable {
    final QlinkLogicEngine engine;

    public PreScanTimerStartRunnable(QlinkLogicEngine qlinkLogicEngine) {
        this.engine = qlinkLogicEngine;
    }

    public void run() {
        // An existing timer is left as it is, so repeated starts don't stack timers or tasks.
        if (QlinkLogicEngine.getPreScanTimer(this.engine) == null) {
            QlinkAppUtil.Log.info("QlinkLogicEngine", QlinkAppUtil.Log.LEVEL_NORMAL,
                    "setPreScanTimer");
            QlinkWifiSupplicant.setPreScanning(true);

            QlinkLogicEngine.setPreScanTimer(this.engine, new Timer());
            // The timer is stored on the engine before scheduling, so a cancel run at any later
            // point can find it.
            QlinkLogicEngine.getPreScanTimer(this.engine).schedule(new PreScanTask(this),
                    0L, 1000L);
        }
    }
}
