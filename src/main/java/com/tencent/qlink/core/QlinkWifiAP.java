/*
 * Turns the device's Wi-Fi hotspot on and off through hidden WifiManager methods reached by
 * reflection, and reads back the hotspot's stored configuration. createWifiAp checks the key,
 * shuts down a running hotspot or else client Wi-Fi, builds a WifiConfiguration, copies it into a
 * nested mWifiApProfile object when the framework has one, and then asks setWifiApEnabled to
 * start. On success it starts a 500 ms poll timer whose task is given this instance. Failures
 * reach the caller as WifiApCallback error codes rather than exceptions. Both timers are created
 * and cancelled under the instance lock, and the public static accessors hand private state and
 * timer control to the task classes.
 */
package com.tencent.qlink.core;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qphone.base.util.BaseApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;

import unnamed.WifiApCheckTask;
import unnamed.WifiApStateCheckTask;

public class QlinkWifiAP {
    private static final String TAG = "QlinkWifiAP";

    /**
     * Used for getSystemService in createWifiAp and closeWifiAp; the static queries use
     * BaseApplication's context instead, so they work without an instance.
     */
    private Context context;
    /**
     * Set by every createWifiAp call that gets past the key and device checks, whether the start
     * succeeded, failed or threw.
     */
    private String lastSsid;
    /**
     * Non-null only while the post-start poll is scheduled; null is the "not running" marker that
     * the start and stop methods test.
     */
    private Timer createApTimer;
    private Timer hotspotStateTimer;
    /**
     * Reset to 0 each time a new createApTimer is started, so the count covers only the current
     * poll run.
     */
    private int createCount;
    /**
     * Both timers first fire 500 ms after scheduling and then every 500 ms.
     */
    private final int pollInterval = 500;
    /**
     * May be null; every use below is null-checked.
     */
    private WifiApCallback callback;

    public interface WifiApCallback {
        /**
         *
         * @param result    true 创建成功
         * @param errorCode result为false时有效，创建失败的原因
         */
        public void onResult(boolean result, String ssid, int errorCode);

        public void onError(String ssid, int errorCode);
    }

    // Accessors used by the timer tasks
    public static int getCreateCountAndIncrement(QlinkWifiAP ap) {
        // Post-increment returns the value before the bump, so successive calls after a start give
        // 0, 1, 2 and so on.
        return ap.createCount++;
    }

    public static Context getContext(QlinkWifiAP ap) {
        return ap.context;
    }

    public static WifiConfiguration getWifiApConfiguration() {
        // Delegates to the private reader, so it returns null when reflection fails or the
        // framework has no stored config.
        return readWifiApConfiguration();
    }

    public static WifiApCallback getCallback(QlinkWifiAP ap) {
        return ap.callback;
    }

    public static String getLastSsid(QlinkWifiAP ap) {
        return ap.lastSsid;
    }

    public static void callStopCreateApTimer(QlinkWifiAP ap) {
        // Stop, start and stop below all go through synchronized methods, so calls from a timer
        // thread and from callers take the same lock on the timer fields.
        ap.stopCreateApTimer();
    }

    public static void callStartHotspotStateTimer(QlinkWifiAP ap) {
        ap.startHotspotStateTimer();
    }

    public static void callStopHotspotStateTimer(QlinkWifiAP ap) {
        ap.stopHotspotStateTimer();
    }

    /**
     * Nothing is started here; the radio is touched only from createWifiAp or closeWifiAp.
     */
    public QlinkWifiAP(Context context, WifiApCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Returns true only when setWifiApEnabled reports success; a poll timer then follows the
     * start. Failures are reported at once through the callback, which may be null: 9 when
     * setWifiApEnabled returns false or the key is under 8 characters, 6 when reflection throws,
     * 22 for isExceptionalPhone.
     */
    public boolean createWifiAp(String ssid, String key) {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL_NORMAL, "create wifiap ssid:" + ssid);
        boolean ret = false;
        // WPA-PSK passphrases need at least 8 characters: a shorter key is refused rather than
        // dropped for an open hotspot.
        if (key != null && key.length() > 0 && key.length() < 8) {
            // A key of 1 to 7 characters, such as "1234567", ends here with code 9 before any
            // radio change; null and "" fall through and give an open hotspot.
            if (callback != null) {
                callback.onResult(false, ssid, 9);
            }
            return false;
        }
        if (!isExceptionalPhone()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Clears the current mode first: a running hotspot is closed, which also stops both
            // timers, otherwise client Wi-Fi is switched off and any exception from that is only
            // printed.
            if (queryWifiApEnabled()) {
                closeWifiAp();
            }
            else {
                try {
                    wifiManager.setWifiEnabled(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = ssid;
            // A null or empty key gives an open hotspot.
            if (key != null && key.length() >= 8) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.preSharedKey = key;
            }
            // Returns the same object, and fills its nested profile only when that field exists;
            // elsewhere the reflection error is printed and config is unchanged.
            config = writeHtcProfile(config);

            try {
                // The method is hidden and looked up by name, so a missing method or any
                // invocation error ends in the catch below with code 6.
                Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                method.setAccessible(true);
                ret = (Boolean)method.invoke(wifiManager, config, true);
                if (ret) {
                    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL_NORMAL, "create wifiap. SSID:" + ssid);
                    // The poll runs only after a reported success; failures have already told the
                    // callback.
                    startCreateApTimer();
                }
                else {
                    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL_NORMAL, "failure to create wifiap. SSID:" + ssid + " setWifiApEnabled failed");
                    if (callback != null) {
                        callback.onResult(false, ssid, 9);
                    }
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onResult(false, ssid, 6);
                }
                e.printStackTrace();
            }
            lastSsid = ssid;
        }
        else {
            ret = false;
            if (callback != null) {
                callback.onResult(false, ssid, 22);
            }
        }
        return ret;
    }

    /**
     * Timers are stopped before the radio call so no further scheduled polls run; Timer.cancel
     * lets a task that is already running finish.
     */
    public void closeWifiAp() {
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.LEVEL_NORMAL, "close WifiAp");
        stopCreateApTimer();
        stopHotspotStateTimer();
        if (!isExceptionalPhone()) {
            WifiConfiguration config = new WifiConfiguration();
            // After disabling, the stored hotspot config is replaced with one named after
            // Build.MODEL and no key, which writeHtcProfile marks "open".
            config.SSID = Build.MODEL;
            config = writeHtcProfile(config);

            WifiManager wifiManager;
            try {
                wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                Method setWifiApEnabled = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                setWifiApEnabled.setAccessible(true);
                // A null config with false turns the hotspot off.
                setWifiApEnabled.invoke(wifiManager, null, false);

                Method setWifiApConfiguration = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
                setWifiApConfiguration.setAccessible(true);
                // This shares one try with the disable call, so if disabling throws the config is
                // not written.
                setWifiApConfiguration.invoke(wifiManager, config);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     *
     * @return 热点是否已开启
     */
    public static boolean queryWifiApEnabled() {
        try {
            WifiManager wifiManager = (WifiManager)BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
            // Any lookup or invocation failure returns false, so false means either off or
            // unknown.
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean)method.invoke(wifiManager);
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The SSID may come from the nested profile when the framework's own SSID was empty.
     */
    public static String getWifiApSsid() {
        WifiConfiguration config = readWifiApConfiguration();
        if (config != null) {
            return config.SSID;
        }
        return null;
    }

    /**
     * The null check makes repeated starts keep the existing timer and count; the task runs on the
     * Timer's own thread.
     */
    private synchronized void startCreateApTimer() {
        if (createApTimer == null) {
            this.createApTimer = new Timer();
            createCount = 0;
            createApTimer.schedule(new WifiApCheckTask(this), pollInterval, pollInterval);
        }
    }

    private synchronized void stopCreateApTimer() {
        if (createApTimer != null) {
            QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.LEVEL_NORMAL, "QuickT, stopCreateWifiApTimer");
            createApTimer.cancel();
            createApTimer = null;
        }
    }


    /**
     * Reached only through callStartHotspotStateTimer.
     */
    private synchronized void startHotspotStateTimer() {
        if (hotspotStateTimer == null) {
            QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.LEVEL_NORMAL, " startHotspotStateCheckTimer");
            hotspotStateTimer = new Timer();
            hotspotStateTimer.schedule(new WifiApStateCheckTask(this), pollInterval, pollInterval);
        }
    }

    private synchronized void stopHotspotStateTimer() {
        if (hotspotStateTimer != null) {
            QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.LEVEL_NORMAL, "stopWifiApStateTimer");
            hotspotStateTimer.cancel();
            hotspotStateTimer = null;
        }
    }

    private static WifiConfiguration readWifiApConfiguration() {
        WifiManager wifiManager = (WifiManager)BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = null;
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            method.setAccessible(true);
            config = (WifiConfiguration)method.invoke(wifiManager);

            // Example: a config with SSID "" is handed to fillFromHtcProfile, which copies SSID,
            // BSSID and key from mWifiApProfile; a non-empty SSID is returned as is.
            if (config != null && (config.SSID == null || (config.SSID != null && config.SSID.length() == 0))) {
                config = fillFromHtcProfile(config);
            }
            else if( config == null) {
                QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.LEVEL_NORMAL, "getWifiApConfiguration config=null");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a failure inside the fill step's caller path, yields null
            // rather than a partial object.
            config = null;
        }
        return config;
    }

    /**
     * Copies SSID, BSSID and key from the nested mWifiApProfile into the outer config; fields are
     * read in that order, so if BSSID is missing the SSID is already overwritten while BSSID and
     * key keep their old values, and the exception is only printed.
     */
    private static WifiConfiguration fillFromHtcProfile(WifiConfiguration config) {
        if (config != null) {
            try {
                Field mWifiApProfileField = config.getClass().getDeclaredField("mWifiApProfile");
                mWifiApProfileField.setAccessible(true);

                Object mWifiApProfile = mWifiApProfileField.get(config);
                if (mWifiApProfile != null) {
                    Field ssidField = mWifiApProfile.getClass().getDeclaredField("SSID");
                    ssidField.setAccessible(true);
                    config.SSID = (String)ssidField.get(mWifiApProfile);
                    ssidField.setAccessible(false);

                    Field bssidField = mWifiApProfile.getClass().getDeclaredField("BSSID");
                    bssidField.setAccessible(true);
                    config.BSSID = (String)bssidField.get(mWifiApProfile);
                    bssidField.setAccessible(false);

                    Field preSharedKeyField = mWifiApProfile.getClass().getDeclaredField("key");
                    preSharedKeyField.setAccessible(true);
                    config.preSharedKey = (String)preSharedKeyField.get(mWifiApProfile);
                    preSharedKeyField.setAccessible(false);
                }
                mWifiApProfileField.setAccessible(false);

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.LEVEL_NORMAL, "getHtcWifiApConfiguration standard=null");
            // A null input gives null, without reflection.
            config = null;
        }
        return config;
    }

    /**
     * Mirrors SSID, BSSID and key into the nested mWifiApProfile and always returns the same
     * config, so an error part-way leaves the profile partly written but the outer config intact.
     */
    private static WifiConfiguration writeHtcProfile(WifiConfiguration config) {
        if (config != null) {
            try {
                Field mWifiApProfileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
                mWifiApProfileField.setAccessible(true);

                Object mWifiApProfile = mWifiApProfileField.get(config);
                mWifiApProfileField.setAccessible(false);
                if (mWifiApProfile != null) {
                    Field ssidField = mWifiApProfile.getClass().getDeclaredField("SSID");
                    ssidField.set(mWifiApProfile, config.SSID);

                    Field bssidField = mWifiApProfile.getClass().getDeclaredField("BSSID");
                    bssidField.setAccessible(true);
                    bssidField.set(mWifiApProfile, config.BSSID);
                    bssidField.setAccessible(false);

                    // createWifiAp sets preSharedKey only for keys of 8 or more characters, so a
                    // null or empty key lands on "open" here.
                    if (config.preSharedKey == null) {
                        Field secureTypeField = mWifiApProfile.getClass().getDeclaredField("secureType");
                        secureTypeField.set(mWifiApProfile, "open");
                    }
                    else {
                        Field secureTypeField = mWifiApProfile.getClass().getDeclaredField("secureType");
                        secureTypeField.set(mWifiApProfile, "wpa2-psk");

                        Field keyField = mWifiApProfile.getClass().getDeclaredField("key");
                        keyField.set(mWifiApProfile, config.preSharedKey);
                    }
                    Field dhcpEnableField = mWifiApProfile.getClass().getDeclaredField("dhcpEnable");
                    // Set to 1 whatever the security type.
                    dhcpEnableField.setInt(mWifiApProfile, 1);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.LEVEL_NORMAL, "setHtcWifiApConfiguration standard=null");
            config = null;
        }
        return config;
    }

    /**
     * True only for one manufacturer-model string, compared ignoring case, on API level
     * ICE_CREAM_SANDWICH_MR1; both createWifiAp and closeWifiAp skip all reflection when it holds.
     */
    private boolean isExceptionalPhone() {
        int apiLevel = Build.VERSION.SDK_INT;
        boolean ret = false;

        // Built as MANUFACTURER, a dash, then MODEL, which is the form the comparison string uses.
        String manufacturerModel = Build.MANUFACTURER + "-" + Build.MODEL;
        if ( manufacturerModel != null && manufacturerModel.equalsIgnoreCase("motorola-XT910") && apiLevel == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            ret = true;
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.LEVEL_NORMAL, "isWifiApApiExcepPhone:" + manufacturerModel + " api-level:" + apiLevel);
        }
        return ret;
    }

    /**
     * Plain holder with package-private fields and no accessors, so only code in this package can
     * set or read them.
     */
    public static class WifiApIpAddrInfo {
        int ipAddress;
        String netmask;
    }
}
