package unnamed;

import com.tencent.qlink.core.QlinkWifiSupplicant;

class WifiEnabledRunnable implements Runnable {
    final WifiStateReceiver receiver;

    WifiEnabledRunnable(WifiStateReceiver wifiStateReceiver) {
        this.receiver = wifiStateReceiver;
    }

    /**
     * Removes itself from pending work, then delivers the enabled event on the engine thread.
     */
    public void run() {
        QlinkWifiSupplicant.removeRunnable(this.receiver.supplicant, this);

        QlinkWifiSupplicant.onWifiEnabled(this.receiver.supplicant);
    }
}
