/*
 * Timer task that handles a Wi-Fi connect timeout: it logs a warning, stops the supplicant, then
 * reports error code 4 to the supplicant's callback if one is set.
 */
package unnamed;

import com.tencent.qlink.core.QlinkWifiSupplicant;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.TimerTask;

public class ConnectTimeoutTask extends TimerTask {
    final QlinkWifiSupplicant supplicant;

    public ConnectTimeoutTask(QlinkWifiSupplicant qlinkWifiSupplicant) {
        this.supplicant = qlinkWifiSupplicant;
    }

    public void run() {
        QlinkAppUtil.Log.warn("QlinkWifiSupplicant", QlinkAppUtil.Log.LEVEL_NORMAL,
                "connectTimeoutTimer runing...");

        // Stopping comes before the callback, so the callback runs after the supplicant has
        // already been stopped.
        this.supplicant.stopSupplicant();

        if (QlinkWifiSupplicant.getCallback(this.supplicant) != null) {
            QlinkWifiSupplicant.getCallback(this.supplicant).onConnectError(4);
        }
    }
}
