/*
 * Queued task that first removes itself from the supplicant's pending tasks and then fetches the
 * latest scan results through the supplicant.
 */
package unnamed;

import com.tencent.qlink.core.QlinkWifiSupplicant;

class ScanResultRunnable implements Runnable {
    final ScanResultReceiver receiver;

    ScanResultRunnable(ScanResultReceiver scanResultReceiver) {
        this.receiver = scanResultReceiver;
    }

    public void run() {
        QlinkWifiSupplicant.callRemovePendingTask(this.receiver.supplicant, this);

        QlinkWifiSupplicant.callFetchScanResults(this.receiver.supplicant);
    }
}
