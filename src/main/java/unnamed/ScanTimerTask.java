package unnamed;

import com.tencent.qlink.core.QlinkWifiSupplicant;

import java.util.TimerTask;

public class ScanTimerTask extends TimerTask {
    final QlinkWifiSupplicant supplicant;

    public ScanTimerTask(QlinkWifiSupplicant qlinkWifiSupplicant) {
        this.supplicant = qlinkWifiSupplicant;
    }

    /**
     * The tick is handled on the timer thread. Results are checked on the engine thread only while
     * the scan is not an active one; an active scan's results come with the scan-results broadcast.
     */
    public void run() {
        QlinkWifiSupplicant.callStartActiveScan(this.supplicant);

        if (!QlinkWifiSupplicant.isActiveScan(this.supplicant)) {
            QlinkWifiSupplicant.callAddPendingTask(this.supplicant,
                    new ScanTimerRunnable(this));
        }
    }
}
