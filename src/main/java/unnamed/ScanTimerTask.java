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
     * scanning is unfinished.
     */
    public void run() {
        QlinkWifiSupplicant.onScanTimer(this.supplicant);

        if (!QlinkWifiSupplicant.isScanDone(this.supplicant)) {
            QlinkWifiSupplicant.runOnQlinkEngineThread(this.supplicant,
                    new ScanTimerRunnable(this));
        }
    }
}
