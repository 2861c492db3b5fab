package com.tencent.qlink.core;

/**
 * Address and SSID helpers. An IP address as int keeps the first octet in its lowest byte, as
 * WifiInfo.getIpAddress and DhcpInfo.gateway hand it out.
 */
public class QlinkNetworkUtil {

    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
    }

    public static String ipToString(int ip) {
        return intToIp(ip);
    }

    public static int ipToInt(String ip) {
        String[] parts = ip.split("\\.");
        int ret = 0;
        for (int i = 3; i >= 0; i--) {
            ret = (ret << 8) | Integer.parseInt(parts[i]);
        }
        return ret;
    }

    /**
     * SSIDs compare equal with or without the surrounding quotes that WifiConfiguration and
     * WifiInfo add. A null SSID matches nothing.
     */
    public static boolean isSameSsid(String ssid1, String ssid2) {
        if (null == ssid1 || null == ssid2) {
            return false;
        }
        return unquote(ssid1).equals(unquote(ssid2));
    }

    private static String unquote(String ssid) {
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
