/*
 * Timer task that checks whether the hotspot set up by this object is still running. A tick counts
 * it closed when the AP is off, has no configuration, has a configuration without an SSID, or
 * reports an SSID that differs from the last SSID recorded. On closing, it stops the hotspot state
 * timer and, if a callback is set, passes it the last SSID and a reason code.
 */
package unnamed;

import android.net.wifi.WifiConfiguration;

import com.tencent.qlink.core.QlinkNetworkUtil;
import com.tencent.qlink.core.QlinkWifiAP;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.TimerTask;

public class WifiApStateCheckTask extends TimerTask {
    final QlinkWifiAP wifiAp;

    public WifiApStateCheckTask(QlinkWifiAP qlinkWifiAP) {
        this.wifiAp = qlinkWifiAP;
    }

    public void run() {
        // close reasons: 13 AP not enabled, 15 no AP config, 16 AP config without SSID, 17 AP SSID changed
        int closedReason = 0;
        boolean isAPClosed = false;
        // Checks run from outer to inner, so the reason is the first check that fails; for
        // example, an enabled AP whose configuration is null gives 15 and never reaches the SSID
        // comparison.
        if (QlinkWifiAP.queryWifiApEnabled()) {
            WifiConfiguration apConfig = QlinkWifiAP.getWifiApConfiguration();
            if (apConfig != null) {
                if (apConfig.SSID != null) {
                    // Compares through isSameSsid rather than equals, so the match follows that
                    // helper's SSID rules.
                    if (!QlinkNetworkUtil.isSameSsid(QlinkWifiAP.getLastSsid(wifiAp), apConfig.SSID)) {
                        QlinkAppUtil.Log.info("QlinkWifiAP", QlinkAppUtil.Log.LEVEL_NORMAL,
                                "look up the state of wifiap. it be closed and current wifi:"
                                        + apConfig.SSID);
                        isAPClosed = true;
                        closedReason = 17;
                    }
                } else {
                    QlinkAppUtil.Log.info("QlinkWifiAP", QlinkAppUtil.Log.LEVEL_NORMAL,
                            "look up the state of wifiap. apconfig ssid err. it be closed");
                    isAPClosed = true;
                    closedReason = 16;
                }
            } else {
                QlinkAppUtil.Log.info("QlinkWifiAP", QlinkAppUtil.Log.LEVEL_NORMAL,
                        "look up the state of wifiap. apconfig err. it be closed");
                isAPClosed = true;
                closedReason = 15;
            }
        } else {
            isAPClosed = true;
            closedReason = 13;
            QlinkAppUtil.Log.info("QlinkWifiAP", QlinkAppUtil.Log.LEVEL_NORMAL,
                    "look up the state of wifiap. it be closed");
        }
        if (isAPClosed) {
            // The state timer is stopped before the callback fires.
            QlinkWifiAP.callStopHotspotStateTimer(wifiAp);
            if (QlinkWifiAP.getCallback(wifiAp) != null) {
                QlinkWifiAP.getCallback(wifiAp).onError(QlinkWifiAP.getLastSsid(wifiAp),
                        closedReason);
            }
        }
    }
}
