/*
 * Queued task that removes itself from the supplicant's pending tasks and then has the supplicant
 * check whether Wi-Fi is connected.
 */
package unnamed;

import com.tencent.qlink.core.QlinkWifiSupplicant;

class WifiConnectedRunnable implements Runnable {
    final WifiStateReceiver receiver;

    WifiConnectedRunnable(WifiStateReceiver wifiStateReceiver) {
        this.receiver = wifiStateReceiver;
    }

    public void run() {
        QlinkWifiSupplicant.callRemovePendingTask(this.receiver.supplicant, this);

        QlinkWifiSupplicant.callCheckWifiConnected(this.receiver.supplicant);
    }
}
