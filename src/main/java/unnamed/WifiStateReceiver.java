/*
 * Broadcast receiver that turns Wi-Fi broadcasts into supplicant work. A Wi-Fi state change to
 * enabled and a network state change to connected each queue a task through the supplicant's
 * pending-task helper; the other Wi-Fi states are only logged. When queueing fails, the same
 * supplicant call runs directly on the receiver's thread, so the event is still handled. Other
 * actions are ignored.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.tencent.qlink.core.QlinkWifiSupplicant;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qphone.base.util.QLog;

public class WifiStateReceiver extends BroadcastReceiver {
    /**
     * Read directly by the queued tasks, which use it to unregister themselves and call back into
     * the supplicant.
     */
    final QlinkWifiSupplicant supplicant;

    public WifiStateReceiver(QlinkWifiSupplicant qlinkWifiSupplicant) {
        this.supplicant = qlinkWifiSupplicant;
    }

    public void onReceive(Context context,
            Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
            // A missing extra defaults to unknown and falls to default.
            int wifiState = intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN);
            // Only the enabled state leads to work; disabling, disabled and enabling are logged at
            // detail level and nothing more.
            switch (wifiState) {
            default:
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                QlinkAppUtil.Log
                        .debug("QlinkWifiSupplicant",
                                QlinkAppUtil.Log.LEVEL_DETAIL,
                                "networkChangedReceiver: WIFI_STATE_CHANGED_ACTION disabling");
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                QlinkAppUtil.Log
                        .debug("QlinkWifiSupplicant",
                                QlinkAppUtil.Log.LEVEL_DETAIL,
                                "networkChangedReceiver: WIFI_STATE_CHANGED_ACTION disabled");
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                QlinkAppUtil.Log
                        .debug("QlinkWifiSupplicant",
                                QlinkAppUtil.Log.LEVEL_DETAIL,
                                "networkChangedReceiver: WIFI_STATE_CHANGED_ACTION enabling");
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                QlinkAppUtil.Log
                        .debug("QlinkWifiSupplicant",
                                QlinkAppUtil.Log.LEVEL_DETAIL,
                                "networkChangedReceiver: WIFI_STATE_CHANGED_ACTION enabled");
                // Queueing is tried first so the handling runs on the engine thread, as the error
                // text says; a false return means the task was not queued.
                if (!QlinkWifiSupplicant.callAddPendingTask(this.supplicant,
                        new WifiEnabledRunnable(this))) {
                    QlinkAppUtil.Log.error("QlinkWifiSupplicant",
                            QlinkAppUtil.Log.LEVEL_NORMAL,
                            "WIFI_STATE_CHANGED_ACTION enabled. runOnQlinkEngineThread failed");

                    // Fallback: the enable handling runs here on the receiver's thread, so it
                    // still happens once even without the queue.
                    QlinkWifiSupplicant.callOnWifiEnable(this.supplicant);
                }
                break;
            }
        } else if (action.equals("android.net.wifi.STATE_CHANGE")) {
            NetworkInfo networkInfo = intent
                    .getParcelableExtra("networkInfo");
            // The state string is built only when color-level logging is on.
            if (QLog.isColorLevel()) {
                QlinkAppUtil.Log
                        .debug("QlinkWifiSupplicant",
                                QlinkAppUtil.Log.LEVEL_COLOR,
                                "networkChangedReceiver: state["
                                        + networkInfo.getState() + "]");
            }
            // Only CONNECTED triggers work; every other network state is just logged above.
            if (NetworkInfo.State.CONNECTED == networkInfo.getState()) {
                QlinkAppUtil.Log.debug("QlinkWifiSupplicant",
                        QlinkAppUtil.Log.LEVEL_NORMAL, "networkChangedReceiver: connected");

                // Same queue-then-fall-back pattern as the enabled case above.
                if (!QlinkWifiSupplicant.callAddPendingTask(this.supplicant,
                        new WifiConnectedRunnable(this))) {
                    QlinkAppUtil.Log.error("QlinkWifiSupplicant",
                            QlinkAppUtil.Log.LEVEL_NORMAL,
                            "networkChangedReceiver: connected. runOnQlinkEngineThread failed");

                    // Runs the connection check directly because queueing failed.
                    QlinkWifiSupplicant.callCheckWifiConnected(this.supplicant);
                }
            }
        }
    }
}
