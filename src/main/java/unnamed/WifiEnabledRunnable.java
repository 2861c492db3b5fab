/*
 * Queued task that removes itself from the supplicant's pending tasks and then runs the
 * supplicant's Wi-Fi-enabled handling.
 */
package unnamed;

import com.tencent.qlink.core.QlinkWifiSupplicant;

class WifiEnabledRunnable implements Runnable {
    final WifiStateReceiver receiver;

    WifiEnabledRunnable(WifiStateReceiver wifiStateReceiver) {
        this.receiver = wifiStateReceiver;
    }

    public void run() {
        QlinkWifiSupplicant.callRemovePendingTask(this.receiver.supplicant, this);

        QlinkWifiSupplicant.callOnWifiEnable(this.receiver.supplicant);
    }
}
