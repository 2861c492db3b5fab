/*
 * Timer task that tries to bring back the earlier Wi-Fi network while the engine is restoring.
 * Each tick logs the engine's Wi-Fi state. The first three ticks count up and, when Wi-Fi is on,
 * an SSID is known and no enable has yet succeeded, ask the supplicant to enable that SSID. From
 * the fourth tick on, it stores the current network info and clears the engine's restoring flag.
 */
package unnamed;

import com.tencent.qlink.core.QlinkWifiSupplicant;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.TimerTask;

public class NetworkRestoreTimerTask extends TimerTask {
    final QlinkLogicEngine engine;
    /**
     * Ticks counted so far, starting at 0.
     */
    int runCount = 0;

    public NetworkRestoreTimerTask(QlinkLogicEngine qlinkLogicEngine) {
        this.engine = qlinkLogicEngine;
    }

    public void run() {
        QlinkAppUtil.Log.debug("QlinkLogicEngine", QlinkAppUtil.Log.LEVEL_NORMAL,
                "RestoringTimer: WifiEnabled["
                        + QlinkLogicEngine.isWifiEnabled(this.engine)
                        + "], WifiSsid[" + QlinkLogicEngine.getWifiSsid(this.engine)
                        + "], enableWifiSuc["
                        + QlinkLogicEngine.isEnableWifiSuc(this.engine) + "] runCount["
                        + this.runCount + "]");

        // runCount reaches 3 after three ticks, so the fourth tick and every later one take this
        // branch; the count stops rising here.
        if (this.runCount > 2) {
            QlinkLogicEngine.storeCurNetworkInfo(this.engine);
            QlinkAppUtil.Log.debug("QlinkLogicEngine",
                    QlinkAppUtil.Log.LEVEL_NORMAL,
                    "storeCurNetworkInfo: mRestoring end");
            QlinkLogicEngine.setRestoring(this.engine, false);
        } else {
            this.runCount += 1;

            // Once enableWifiSuc is true, later ticks skip the enable call and just count.
            if ((QlinkLogicEngine.isEnableWifiSuc(this.engine)) || (!QlinkLogicEngine.isWifiEnabled(this.engine))
                    || (QlinkLogicEngine.getWifiSsid(this.engine) == null)) {
                return;
            }

            if (QlinkWifiSupplicant.enableWifiForSsid(QlinkLogicEngine.getWifiSsid(this.engine))) {
                QlinkLogicEngine.setEnableWifiSuc(this.engine, true);
            }
        }
    }
}
