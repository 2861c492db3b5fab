/*
 * Task that removes itself from the supplicant's pending tasks and then fetches scan results
 * again, the same two steps the scan-result tasks take.
 */
package unnamed;

import com.tencent.qlink.core.QlinkWifiSupplicant;

public class SupplicantRetryRunnable implements Runnable {
    final QlinkWifiSupplicant supplicant;

    public SupplicantRetryRunnable(QlinkWifiSupplicant qlinkWifiSupplicant) {
        this.supplicant = qlinkWifiSupplicant;
    }

    public void run() {
        QlinkWifiSupplicant.callRemovePendingTask(this.supplicant, this);

        QlinkWifiSupplicant.callFetchScanResults(this.supplicant);
    }
}
