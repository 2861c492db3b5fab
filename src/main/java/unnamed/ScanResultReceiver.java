/*
 * Broadcast receiver for Wi-Fi scan-results broadcasts. While the supplicant's scan is not
 * stopped, each broadcast queues a task through the supplicant's pending-task helper, and that
 * task later fetches the scan results. Other actions, and broadcasts that arrive after a stop, are
 * ignored.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.qlink.core.QlinkWifiSupplicant;
import com.tencent.qlink.util.QlinkAppUtil;

public class ScanResultReceiver extends BroadcastReceiver {
    final QlinkWifiSupplicant supplicant;

    public ScanResultReceiver(QlinkWifiSupplicant qlinkWifiSupplicant) {
        this.supplicant = qlinkWifiSupplicant;
    }

    public void onReceive(Context context,
            Intent intent) {
        if (intent.getAction().equals(
                "android.net.wifi.SCAN_RESULTS")) {
            QlinkAppUtil.Log.debug(
                    "QlinkWifiSupplicant",
                    QlinkAppUtil.Log.LEVEL_NORMAL,
                    "onReceive scan result: mbStopScan["
                            + QlinkWifiSupplicant.isScanStopped(this.supplicant) + "]");
            if (!QlinkWifiSupplicant.isScanStopped(this.supplicant)) {
                // The receiver passes itself so the queued task can reach the supplicant through
                // it.
                QlinkWifiSupplicant.callAddPendingTask(this.supplicant,
                        new ScanResultRunnable(this));
            }
        }
    }
}
