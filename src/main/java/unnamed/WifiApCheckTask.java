/*
 * Periodic check while a Wi-Fi hotspot is being created. If the hotspot is enabled with the last
 * requested SSID, it stops the creation timer, logs the local address, starts the hotspot state
 * timer and reports success. An enabled hotspot with another SSID fails with code 7 once the
 * create counter read on such a tick exceeds 10. While the hotspot stays disabled, waitTicks
 * counts up: creation fails with code 2 at tick 100, or earlier with code 8 past tick 40 if
 * ordinary Wi-Fi is on.
 */
package unnamed;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tencent.qlink.core.QlinkNetworkUtil;
import com.tencent.qlink.core.QlinkWifiAP;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.TimerTask;

public class WifiApCheckTask extends TimerTask
{
    final QlinkWifiAP wifiAp;
    
    /**
     * Counts only ticks on which the hotspot is disabled; ticks with it enabled leave this value
     * unchanged.
     */
    int waitTicks = 0;
    
    public WifiApCheckTask(QlinkWifiAP wifiAp)
    {
        this.wifiAp = wifiAp;
    }
    
    @Override
    public void run() {
        QlinkAppUtil.Log.info("QlinkWifiAP", QlinkAppUtil.Log.DEFAULT_LEVEL, "create wifiap check the state of wifiap");

        WifiManager wifiManager = (WifiManager)QlinkWifiAP.getContext(wifiAp).getSystemService("wifi");
        if (QlinkWifiAP.queryWifiApEnabled()) {
            boolean ok = false;
            WifiConfiguration apConfig = QlinkWifiAP.getWifiApConfiguration();
            if (null != apConfig) {
                // A null hotspot configuration counts as an SSID mismatch.
                ok = QlinkNetworkUtil.isSameSsid(QlinkWifiAP.getLastSsid(wifiAp), apConfig.SSID);
            }

            if (ok) {
                QlinkWifiAP.callStopCreateApTimer(wifiAp);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                // Without connection info, the IP and MAC are logged as empty strings.
                String localIP = wifiInfo != null ? QlinkNetworkUtil.intToIp(wifiInfo.getIpAddress()) : "";
                String localMac = wifiInfo != null ? wifiInfo.getMacAddress() : "";
                QlinkAppUtil.Log.info("QlinkWifiAP", QlinkAppUtil.Log.DEFAULT_LEVEL, "create wifiap check the state of wifiap. create sucess." + "SSID:[" + apConfig.SSID + "] localIP:[" + localIP + "] localMac:[" + localMac + "]");
                QlinkWifiAP.callStartHotspotStateTimer(wifiAp);
                // The creation timer was already stopped above, so a missing callback only skips
                // the report.
                if (QlinkWifiAP.getCallback(wifiAp) != null)
                    QlinkWifiAP.getCallback(wifiAp).onResult(true, QlinkWifiAP.getLastSsid(wifiAp), 0);
            }
            else if (QlinkWifiAP.getCreateCountAndIncrement(wifiAp) > 10)
            {
                QlinkAppUtil.Log.info("QlinkWifiAP", QlinkAppUtil.Log.DEFAULT_LEVEL, "create wifiap check the state of wifiap. ap is enabled but ssid error and create failed");
                QlinkWifiAP.callStopCreateApTimer(wifiAp);
                if (QlinkWifiAP.getCallback(wifiAp) != null)
                    QlinkWifiAP.getCallback(wifiAp).onResult(false, QlinkWifiAP.getLastSsid(wifiAp), 7);
            }
        }
        else {
            waitTicks += 1;
            // Example: with Wi-Fi on, tick 41 fails with code 8. With Wi-Fi off through ticks 41
            // to 99, the equality test fails with code 2 exactly at tick 100.
            if (waitTicks == 100) {
                QlinkAppUtil.Log.info("QlinkWifiAP", QlinkAppUtil.Log.DEFAULT_LEVEL, "create wifiap check the state of wifiap time out and create failed");
                QlinkWifiAP.callStopCreateApTimer(wifiAp);

                if (QlinkWifiAP.getCallback(wifiAp) != null)
                    QlinkWifiAP.getCallback(wifiAp).onResult(false, QlinkWifiAP.getLastSsid(wifiAp), 2);
            } else if ((waitTicks > 40) && 
                    (wifiManager.isWifiEnabled())) 
            {
                QlinkAppUtil.Log.info("QlinkWifiAP", QlinkAppUtil.Log.DEFAULT_LEVEL, "create wifiap check the state of wifiap. wifi is enabled and create failed");
                QlinkWifiAP.callStopCreateApTimer(wifiAp);
                if (QlinkWifiAP.getCallback(wifiAp) != null)
                    QlinkWifiAP.getCallback(wifiAp).onResult(false, QlinkWifiAP.getLastSsid(wifiAp), 8);
            }
        }
    }
}
