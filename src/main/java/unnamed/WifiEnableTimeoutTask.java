/*
 * Timer task run when enabling Wi-Fi times out: it logs a warning and then asks the supplicant to
 * connect to Wi-Fi anyway, without checking whether Wi-Fi came up.
 */
package unnamed;

import com.tencent.qlink.core.QlinkWifiSupplicant;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.TimerTask;

public class WifiEnableTimeoutTask extends TimerTask {
    final QlinkWifiSupplicant supplicant;

    public WifiEnableTimeoutTask(QlinkWifiSupplicant qlinkWifiSupplicant) {
        this.supplicant = qlinkWifiSupplicant;
    }

    public void run() {
        QlinkAppUtil.Log.warn("QlinkWifiSupplicant", QlinkAppUtil.Log.LEVEL_NORMAL,
                "WifiEnableTimeoutTimer runing...");

        QlinkWifiSupplicant.callConnectToWifi(this.supplicant);
    }
}
