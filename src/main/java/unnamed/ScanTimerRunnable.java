/*
 * Task queued by a scan timer tick that unregisters itself from the supplicant's pending tasks,
 * then fetches scan results.
 */
package unnamed;

import com.tencent.qlink.core.QlinkWifiSupplicant;

class ScanTimerRunnable implements Runnable {
    final ScanTimerTask task;

    ScanTimerRunnable(ScanTimerTask scanTimerTask) {
        this.task = scanTimerTask;
    }

    public void run() {
        QlinkWifiSupplicant.callRemovePendingTask(this.task.supplicant, this);

        QlinkWifiSupplicant.callFetchScanResults(this.task.supplicant);
    }
}
