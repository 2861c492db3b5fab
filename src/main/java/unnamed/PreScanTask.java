/*
 * Timer task run on each pre-scan tick: it starts an active Wi-Fi scan from the application
 * context, but only when the supplicant reports that scanning is allowed.
 */
package unnamed;

import com.tencent.qlink.core.QlinkWifiSupplicant;
import com.tencent.qphone.base.util.BaseApplication;

import java.util.TimerTask;

/**
 * The owner reference is kept for the starting runnable that schedules this task.
 */
class PreScanTask extends TimerTask {
    final PreScanTimerStartRunnable owner;

    PreScanTask(PreScanTimerStartRunnable preScanTimerStartRunnable) {
        this.owner = preScanTimerStartRunnable;
    }

    public void run() {
        if (QlinkWifiSupplicant.canScan()) {
            QlinkWifiSupplicant.startActiveScanFromContext(BaseApplication.getContext());
        }
    }
}
