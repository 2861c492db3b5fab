// Stand-in for the phone's Wi-Fi radio (the platform's WifiManager and the chip behind it).
// Robolectric's own WifiManager has none of the hotspot calls that QlinkWifiAP reaches by reflection
// and never completes an association, so BaseApplicationImpl hands out one of these for WIFI_SERVICE.
// It keeps station Wi-Fi on/off, the hotspot's on/off state and configuration, the configured
// networks, scans, and completes an association, sending the platform's Wi-Fi broadcasts itself.
// Station Wi-Fi and the hotspot share the radio: turning one on turns the other off. It starts with
// Wi-Fi on and joined to nothing, and the hotspot off, configured as Build.MODEL.
// Settings (Java system properties):
//   qlink.wifi.nearby  [empty]      comma-separated SSIDs of the hotspots in range: what a scan
//                                   finds, and the only networks an association can reach.
//   qlink.wifi.gateway [127.0.0.1]  the DHCP gateway (the peer that opened the hotspot) reported
//                                   once associated.
package com.tencent.common.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.IWifiManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.ServiceManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RadioWifiManager extends WifiManager {
    private final Context context;
    private boolean wifiEnabled = true;
    private boolean wifiApEnabled;
    private WifiConfiguration wifiApConfig = new WifiConfiguration();
    private final List<WifiConfiguration> networks = new ArrayList<WifiConfiguration>();
    private int nextNetworkId;
    private WifiConfiguration associated;
    private List<ScanResult> scanResults = new ArrayList<ScanResult>();

    public RadioWifiManager(Context context) {
        // The platform constructor asks its service binder for the verbose-logging level; the
        // binder registered for WIFI_SERVICE answers that. Every call the plug-in makes is served here.
        super(context, IWifiManager.Stub.asInterface(ServiceManager.getService(Context.WIFI_SERVICE)), Looper.getMainLooper());
        this.context = context;
        wifiApConfig.SSID = Build.MODEL;
    }

    @Override
    public synchronized boolean isWifiEnabled() {
        return wifiEnabled;
    }

    @Override
    public synchronized boolean setWifiEnabled(boolean enabled) {
        if (enabled != wifiEnabled) {
            wifiEnabled = enabled;
            if (enabled) {
                wifiApEnabled = false;
            } else {
                associated = null;
            }
            Intent intent = new Intent(WIFI_STATE_CHANGED_ACTION);
            intent.putExtra(EXTRA_WIFI_STATE, enabled ? WIFI_STATE_ENABLED : WIFI_STATE_DISABLED);
            intent.putExtra(EXTRA_PREVIOUS_WIFI_STATE, enabled ? WIFI_STATE_DISABLED : WIFI_STATE_ENABLED);
            context.sendBroadcast(intent);
        }
        return true;
    }

    // Hotspot calls, reached by reflection. A null configuration keeps the saved one; an SSID the
    // radio cannot carry (empty or over 32 bytes) makes the start fail.
    public synchronized boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        if (enabled) {
            if (config != null) {
                if (!isValidSsid(config.SSID)) {
                    return false;
                }
                wifiApConfig = config;
            }
            setWifiEnabled(false);
        }
        wifiApEnabled = enabled;
        return true;
    }

    @Override
    public synchronized boolean isWifiApEnabled() {
        return wifiApEnabled;
    }

    @Override
    public synchronized WifiConfiguration getWifiApConfiguration() {
        return wifiApConfig;
    }

    @Override
    public synchronized boolean setWifiApConfiguration(WifiConfiguration config) {
        wifiApConfig = config;
        return true;
    }

    @Override
    public synchronized List<WifiConfiguration> getConfiguredNetworks() {
        return new ArrayList<WifiConfiguration>(networks);
    }

    @Override
    public synchronized int addNetwork(WifiConfiguration config) {
        if (!isValidSsid(config.SSID)) {
            return -1;
        }
        config.networkId = nextNetworkId++;
        networks.add(config);
        return config.networkId;
    }

    @Override
    public synchronized boolean removeNetwork(int netId) {
        WifiConfiguration config = findNetwork(netId);
        if (config == null) {
            return false;
        }
        networks.remove(config);
        if (associated == config) {
            associated = null;
        }
        return true;
    }

    /**
     * Associates with the network when Wi-Fi is on and its SSID is nearby. The CONNECTED broadcast
     * goes out 100 ms later from a thread of its own, as the platform's comes after the caller has
     * moved on (and registered its receiver). Otherwise the network stays enabled and nothing more
     * happens.
     */
    @Override
    public synchronized boolean enableNetwork(int netId, boolean attemptConnect) {
        WifiConfiguration config = findNetwork(netId);
        if (config == null) {
            return false;
        }
        if (attemptConnect && wifiEnabled && nearbySsids().contains(unquote(config.SSID))) {
            associated = config;
            final Intent intent = new Intent(NETWORK_STATE_CHANGED_ACTION);
            intent.putExtra(EXTRA_NETWORK_INFO, new ConnectedNetworkInfo());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    context.sendBroadcast(intent);
                }
            }, "RadioWifiManager").start();
        }
        return true;
    }

    @Override
    public boolean saveConfiguration() {
        return true;
    }

    @Override
    public synchronized WifiInfo getConnectionInfo() {
        WifiInfo.Builder builder = new WifiInfo.Builder().setNetworkId(-1);
        if (associated != null) {
            builder.setSsid(unquote(associated.SSID).getBytes(StandardCharsets.UTF_8)).setNetworkId(associated.networkId);
        }
        return builder.build();
    }

    @Override
    public synchronized DhcpInfo getDhcpInfo() {
        DhcpInfo info = new DhcpInfo();
        if (associated != null) {
            info.gateway = ipToInt(System.getProperty("qlink.wifi.gateway", "127.0.0.1"));
        }
        return info;
    }

    /**
     * Finds the nearby hotspots and sends the scan-results broadcast; fails while Wi-Fi is off.
     */
    @Override
    public synchronized boolean startScan() {
        if (!wifiEnabled) {
            return false;
        }
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String ssid : nearbySsids()) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            result.BSSID = String.format("02:00:00:00:00:%02x", results.size() + 1);
            result.capabilities = "[ESS]";
            result.level = -50;
            result.frequency = 2437;
            results.add(result);
        }
        scanResults = results;
        Intent intent = new Intent(SCAN_RESULTS_AVAILABLE_ACTION);
        intent.putExtra(EXTRA_RESULTS_UPDATED, true);
        context.sendBroadcast(intent);
        return true;
    }

    @Override
    public synchronized List<ScanResult> getScanResults() {
        return new ArrayList<ScanResult>(scanResults);
    }

    // The network info the CONNECTED broadcast carries. The platform's state setter (which its
    // constructor calls) maps through a state table that Robolectric leaves empty, so this one
    // skips it and reports CONNECTED.
    private static class ConnectedNetworkInfo extends NetworkInfo {
        ConnectedNetworkInfo() {
            super(ConnectivityManager.TYPE_WIFI, 0, "WIFI", "");
        }

        @Override
        public void setDetailedState(DetailedState detailedState, String reason, String extraInfo) {
        }

        @Override
        public State getState() {
            return State.CONNECTED;
        }
    }

    private WifiConfiguration findNetwork(int netId) {
        for (WifiConfiguration config : networks) {
            if (config.networkId == netId) {
                return config;
            }
        }
        return null;
    }

    private static List<String> nearbySsids() {
        List<String> ssids = new ArrayList<String>();
        for (String ssid : System.getProperty("qlink.wifi.nearby", "").split(",")) {
            if (ssid.trim().length() > 0) {
                ssids.add(ssid.trim());
            }
        }
        return ssids;
    }

    // Station configurations carry the SSID in double quotes, hotspot configurations without.
    private static String unquote(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    private static boolean isValidSsid(String ssid) {
        String name = unquote(ssid);
        return name != null && name.length() > 0 && name.getBytes(StandardCharsets.UTF_8).length <= 32;
    }

    // Android's byte order: the first octet in the lowest byte.
    private static int ipToInt(String address) {
        try {
            byte[] b = InetAddress.getByName(address).getAddress();
            return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
        } catch (UnknownHostException e) {
            return 0;
        }
    }
}
