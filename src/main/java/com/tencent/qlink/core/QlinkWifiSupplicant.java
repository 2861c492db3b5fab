/*
 * Drives the Android WifiManager for two jobs: scanning for access points and reporting each
 * result list through WifiCallback, and joining one SSID (open, or WPA-PSK when the password has
 * at least 8 characters) and then reporting the DHCP gateway. Scanning runs from startWifiApScan
 * to stopWifiApScan: a scan-results receiver, an initial scan that is active when the hidden
 * method can be invoked, a repeating timer, and a retry runnable posted to QlinkLogicEngine and
 * tracked in pendingTasks. Connecting stores ssid, password and timeout, registers a network-state
 * receiver and moves connState from IDLE through WIFI_ENABLING and CONNECTING to CONNECTED,
 * guarded by one-shot timeout timers. checkWifiConnected ends a successful attempt through
 * stopSupplicant, which clears that state and finishes every pending task. The object monitor
 * guards the timers and pendingTasks, while scanLock guards only the scan receiver.
 */
package com.tencent.qlink.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qphone.base.util.BaseApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import unnamed.SupplicantRetryRunnable;
import unnamed.ScanResultReceiver;
import unnamed.ScanTimerTask;
import unnamed.WifiStateReceiver;
import unnamed.WifiEnableTimeoutTask;
import unnamed.ConnectTimeoutTask;

public class QlinkWifiSupplicant {
  private final static String TAG = "QlinkWifiSupplicant"; //$NON-NLS-1$

  /**
   * Receives scan lists, the SSID when an attempt begins, error codes (connectToWifi sends 10 when
   * the profile cannot be enabled) and the gateway int from DhcpInfo, which is 0 when DHCP info is
   * missing.
   */
  public interface WifiCallback {
    void onScanResults(List<ScanResult> results);

    void onConnectStart(String ssid);

    void onConnectError(int errorCode);

    void onGatewayObtained(int gateway);
  }

  /**
   * Set from startActiveScan's return value in startWifiApScan (true only for 2), and cleared by
   * stopSupplicant.
   */
  private boolean isActiveScan; // 是否 主动扫描模式
  private Timer scanTimer;
  private BroadcastReceiver scanReceiver;

  /**
   * Values of connState; onWifiEnable relies on CONNECTING and CONNECTED to skip a second connect
   * while one is in progress.
   */
  private final int STATE_IDLE = 0;
  private final int STATE_WIFI_ENABLING = 1;
  private final int STATE_CONNECTING = 2;
  private final int STATE_CONNECTED = 3;

  private BroadcastReceiver networkReceiver;
  private Timer wifiEnableTimeoutTimer;
  private Timer connectTimeoutTimer;
  private Timer retryGetIpTimer;

  private String ssid;
  private String password;
  private int connectTimeout;
  private WifiCallback callback;
  private Context context;

  /**
   * Starts true so the first startWifiApScan passes its guard; timer ticks read it through the
   * static accessor to stop work after stopWifiApScan.
   */
  private boolean isScanStopped = true;

  /**
   * Separate from the object monitor, so receiver registration does not contend with the
   * synchronized timer methods.
   */
  private Object scanLock = new Object();
  private int connState = STATE_IDLE;
  /**
   * Runnables posted to QlinkLogicEngine that are still outstanding; stopSupplicant hands each to
   * finishTask and empties the list.
   */
  private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();

  // Accessors used by the receivers and timer tasks in package unnamed.
  public static int callStartActiveScan(QlinkWifiSupplicant supplicant) {
    return supplicant.startActiveScan();
  }

  public static WifiCallback getCallback(QlinkWifiSupplicant supplicant) {
    return supplicant.callback;
  }

  public static void callFetchScanResults(QlinkWifiSupplicant supplicant) {
    supplicant.fetchScanResults();
  }

  public static void callRemovePendingTask(QlinkWifiSupplicant supplicant, Runnable run) {
    supplicant.removePendingTask(run);
  }

  public static boolean isScanStopped(QlinkWifiSupplicant supplicant) {
    return supplicant.isScanStopped;
  }

  public static boolean callAddPendingTask(QlinkWifiSupplicant supplicant, Runnable run) {
    return supplicant.addPendingTask(run);
  }

  public static void callOnWifiEnable(QlinkWifiSupplicant supplicant) {
    supplicant.onWifiEnable();
  }

  public static boolean isActiveScan(QlinkWifiSupplicant supplicant) {
    return supplicant.isActiveScan;
  }

  public static boolean callCheckWifiConnected(QlinkWifiSupplicant supplicant) {
    return supplicant.checkWifiConnected();
  }

  public static boolean callConnectToWifi(QlinkWifiSupplicant supplicant) {
    return supplicant.connectToWifi();
  }

  /**
   * The given context is used for service lookups and receiver registration; the static helpers
   * use BaseApplication's context instead.
   */
  public QlinkWifiSupplicant(Context context, WifiCallback callback) {
    this.context = context;
    this.callback = callback;
  }

  public static boolean isWifiEnabled() {
    WifiManager wifiMgr = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
    return wifiMgr.isWifiEnabled();
  }

  /**
   * Exceptions from the platform call are printed and swallowed, so callers cannot tell whether
   * the toggle was accepted.
   */
  public static void setWifiEnabled(boolean enabled) {
    WifiManager wifiMgr = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
    try {
      wifiMgr.setWifiEnabled(enabled);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void disableWifi() {
    QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "disableWifi");
    WifiManager wifiMgr = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);

    try {
      wifiMgr.setWifiEnabled(false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A network id of -1 means no configured network is active, so wifi can be on but still count as
   * not connected.
   */
  public static boolean isWifiConnected() {
    WifiManager wifiMgr = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo connInfo = wifiMgr.getConnectionInfo();

    return (connInfo != null && -1 != connInfo.getNetworkId());
  }

  /**
   * The platform may return the SSID wrapped in quotes, which is why callers compare it through
   * QlinkNetworkUtil.isSameSsid.
   */
  public static String getConnectedSsid() {
    WifiManager wifiMgr = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo connInfo = wifiMgr.getConnectionInfo();
    return connInfo != null ? connInfo.getSSID() : null;
  }

  public static DhcpInfo getDhcpInfo() {
    WifiManager wifiMgr = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
    return wifiMgr.getDhcpInfo();
  }

  /*
   * 当同一个ssid有多个配置时, 依次启用, 返回最后一个配置的enableNetwork结果.
   * ssid为空时返回true.
   */
  public static boolean enableWifiForSsid(final String ssid) {
    // Wifi is switched on before any SSID check, even when the SSID is empty; a null
    // configured-network list leaves the result false.
    WifiManager wifiMgr = (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);

    try {
      wifiMgr.setWifiEnabled(true);
    } catch (Exception e) {
      e.printStackTrace();
    }

    boolean enableWifiRet = false;

    if (ssid == null || ssid.length() == 0) {
      enableWifiRet = true;
    } else {
      List<WifiConfiguration> configNetworks = wifiMgr.getConfiguredNetworks();
      if (configNetworks == null) {
        QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "getConfiguredNetworks failed. enableWifi SSID[" + ssid + "] failed:");
      } else {
        for (WifiConfiguration config : configNetworks) {
          if (QlinkNetworkUtil.isSameSsid(ssid, config.SSID)) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "enableWifi networkId[" + config.networkId + "]");
            // enableNetwork is called with disableOthers set to true, so for several matching
            // configs the last one enabled is the one left active.
            enableWifiRet = wifiMgr.enableNetwork(config.networkId, true);
          }
        }
      }
    }

    QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "enableWifi SSID[" + ssid + "] result:" + enableWifiRet);
    return enableWifiRet;
  }

  /*
   * 开始扫描设备
   */
  public void startWifiApScan() {
    QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "startWifiApScan");
    // A second call while scanning returns early, so the receiver and timer are never duplicated.
    if (!isScanStopped) {
      QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "startWifiApScan but had start");
      return;
    }
    // Cleared before the receiver is registered and the timer started, because startScanTimer
    // schedules nothing while the flag is set.
    isScanStopped = false;

    registerScanWifiApReceiver();

    WifiManager wmgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    try {
      if (!wmgr.isWifiEnabled()) {
        wmgr.setWifiEnabled(true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Example: if the reflective active scan succeeds, the result is 2 and ticks run every 500 ms;
    // a fallback (1) or a missing WifiManager (-1) leaves 1000 ms.
    int activeScanRet = startActiveScan();
    long interval = 1000;
    if (2 == activeScanRet) {
      interval = 500;
      isActiveScan = true;
      QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "startWifiApScan use ActiveScan");
    } else {
      isActiveScan = false;
    }

    startScanTimer(interval);
    // The retry runnable is recorded in pendingTasks before posting; it is finished later by
    // stopSupplicant or removed through callRemovePendingTask.
    addPendingTask(new SupplicantRetryRunnable(this));
    return;
  }

  private  int startActiveScan() {
    WifiManager wmgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    return tryStartActiveScan(wmgr);
  }

  // Returns 2 for an active scan, 1 for a normal scan, -1 without a WifiManager.
  private static int tryStartActiveScan(WifiManager wmgr) {
    // ret stays 1 after the fallback even if startScan itself does nothing, so 1 means only that
    // no active scan was started.
    int ret = 1;
    boolean activeStarted = false;

    if (wmgr == null) {
      ret = -1;
    } else {

      // Any exception from lookup, access or invoke of the hidden method, such as a missing
      // method, drops to the plain startScan below.
      try {
        Method m = WifiManager.class.getDeclaredMethod("startScanActive");
        if (m != null) {
          m.setAccessible(true);
          m.invoke(wmgr);
          ret = 2;
          activeStarted = true;
        }
      } catch (Exception e) {
        // fall back to a normal scan
      }

      if (!activeStarted) {
        wmgr.startScan();
      }
    }

    return ret;
  }

  // Set by the engine's pre-scan timer (PreScanTimerStartRunnable); its ticks scan only while
  // pre-scanning is on and wifi is enabled.
  private static volatile boolean preScanning;

  public static void setPreScanning(boolean on) {
    preScanning = on;
  }

  public static boolean canScan() {
    return preScanning && isWifiEnabled();
  }

  /**
   * Lets callers trigger a scan without an instance; the scan-type result is discarded and a null
   * context does nothing.
   */
  public static void startActiveScanFromContext(Context ctx) {
    if (ctx == null) {
      return;
    }
    WifiManager wmgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

    tryStartActiveScan(wmgr);
  }

  public void stopWifiApScan() {
    QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "stopWifiApScan");
    // Set first so a fetchScanResults tick already running returns early; pending tasks and
    // isActiveScan are left untouched here.
    isScanStopped = true;
    stopScanTimer();
    unRegisterScanWifiApReceiver();
  }

  private void registerScanWifiApReceiver() {
    synchronized (scanLock) {
      if (scanReceiver == null) {
        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "registerScanWifiApReceiver : mbStopScan[" + isScanStopped + "]");
        scanReceiver = new ScanResultReceiver(this);
        // A broadcast permission restricts delivery to senders holding it; the null scheduler
        // means onReceive runs on the main thread.
        context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), "com.qidian.permission",
            null);
      }
    }
  }

  private void unRegisterScanWifiApReceiver() {
    synchronized (scanLock) {
      if (scanReceiver != null) {
        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "unRegisterScanWifiApReceiver : mbStopScan[" + isScanStopped + "]");
        context.unregisterReceiver(scanReceiver);
        scanReceiver = null;
      }
    }
  }

  /**
   * Shares the object monitor with stopScanTimer, so a start and a stop cannot interleave; the
   * first tick comes one interval after scheduling.
   */
  private synchronized void startScanTimer(long interval) {
    if (scanTimer != null) {
      QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "startScanTimer, but mScanTimer is not null");
    }

    if (!isScanStopped) {
      QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, " startScanTimer. interval:" + interval);

      scanTimer = new Timer();
      scanTimer.schedule(new ScanTimerTask(this), interval, interval);
    }
  }

  private synchronized void stopScanTimer() {
    if (scanTimer != null) {
      QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "stopScanTimer");
      scanTimer.cancel();
      scanTimer = null;
    }
  }

  /**
   * Reached from the timer or receiver through callFetchScanResults; the callback gets whatever
   * list the platform returns, including an empty one.
   */
  private void fetchScanResults() {
    if (isScanStopped) {
      QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "getScanResults but had stoped");
      return;
    }

    List<ScanResult> aps = null;

    // failures are ignored; this round of results is skipped
    try {
      WifiManager wmgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      aps = wmgr.getScanResults();
    } catch (Throwable e) {
    }

    if (aps != null) {
      callback.onScanResults(aps);
    }
  }

  /**
   * Only the first configuration whose SSID matches is removed, because of the break; a null or
   * empty SSID does nothing.
   */
  public void removeNetworkForSsid(String ssid) {
    if (ssid == null || ssid.length() == 0) {
      return;
    }
    WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    List<WifiConfiguration> configNetworks = wifiMgr.getConfiguredNetworks();
    if (configNetworks != null) {
      for (WifiConfiguration config : configNetworks) {
        if (QlinkNetworkUtil.isSameSsid(ssid, config.SSID)) {
          wifiMgr.removeNetwork(config.networkId);
          break;
        }
      }
    }
  }

  private void registerNetworkChangedReceiver() {
    if (networkReceiver != null) {
      QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "networkChangedReceiver has registered");
      return;
    }
    // Both actions are needed: network state changes reveal the connection, and wifi state changes
    // reveal wifi coming up during WIFI_ENABLING.
    IntentFilter networkFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    networkFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

    networkReceiver = new WifiStateReceiver(this);
    context.registerReceiver(networkReceiver, networkFilter, "com.qidian.permission", null);
  }

  private void unregisterNetworkChangedReceiver(Context context) {
    if (networkReceiver != null) {
      context.unregisterReceiver(networkReceiver);
    }

    networkReceiver = null;
  }

  /**
   * Reached through callOnWifiEnable; it cancels the 5-second enable timeout before any connect
   * begins.
   */
  private void onWifiEnable() {
    QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "WifiSupplicant-onWifiEnable. ssid:" + ssid);
    stopWifiEnableTimeoutTimer();

    // Repeated wifi-enabled broadcasts therefore start at most one connectToWifi until
    // stopSupplicant returns the state to IDLE.
    if (STATE_CONNECTED != connState && STATE_CONNECTING != connState) {
      setConnState(STATE_CONNECTING);
      connectToWifi();
    }
  }

  // waits up to 5 seconds for wifi to be enabled
  private synchronized void startWifiEnableTimeoutTimer() {
    // One-shot; a call while the timer exists neither restarts nor extends it.
    if (wifiEnableTimeoutTimer == null) {
      QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, " startWifiEnableTimeoutTimer");
      wifiEnableTimeoutTimer = new Timer();
      wifiEnableTimeoutTimer.schedule(new WifiEnableTimeoutTask(this), 5 * 1000);
    }
  }

  private synchronized void stopWifiEnableTimeoutTimer() {
    if (wifiEnableTimeoutTimer != null) {
      QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, " stopWifiEnableTimeoutTimer");
      wifiEnableTimeoutTimer.cancel();
      wifiEnableTimeoutTimer = null;
    }
  }

  /**
   * Returns true once the platform accepts enableNetwork for the found or newly added profile; an
   * actual connection is confirmed later by checkWifiConnected.
   */
  private boolean enableNetwork(String ssid, String passwd) {
    WifiConfiguration wcgProfile = new WifiConfiguration();
    wcgProfile.SSID = "\"" + ssid + "\"";

    // Passwords under 8 characters are treated as an open network: "abc" gives KeyMgmt.NONE, while
    // "12345678" gives WPA_PSK with a quoted key.
    if (passwd == null || passwd.length() < 8) {
      wcgProfile.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    } else {
      wcgProfile.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
      wcgProfile.preSharedKey = "\"" + passwd + "\"";
    }

    WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    List<WifiConfiguration> configNetworks = wifiMgr.getConfiguredNetworks();

    int findNetId = -1;

    if (configNetworks != null) {
      // The last matching configuration wins, and a match is reused as stored, so the newly built
      // profile and password are not applied to it.
      for (WifiConfiguration config : configNetworks) {
        if (QlinkNetworkUtil.isSameSsid(wcgProfile.SSID, config.SSID)) {
          findNetId = config.networkId;
        }
      }
    }

    if (-1 == findNetId) {
      // addNetwork returns -1 when it fails; enableNetwork(-1) is then refused, so the method
      // returns false.
      findNetId = wifiMgr.addNetwork(wcgProfile);
    }

    QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "enableNetwork. netId[" + findNetId + "]. ssid:" + ssid);

    boolean ret = false;
    if (wifiMgr.enableNetwork(findNetId, true)) {
      boolean saveConfigRet = wifiMgr.saveConfiguration();
      QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "enableNetwork. connecting it.... ssid:" + ssid + " saveConfigRet:" + saveConfigRet + " wcgID:" + findNetId);

      ret = true;
    } else {
      QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "enableNetwork. connect failed. ssid:" + ssid);
    }

    return ret;
  }

  /**
   * Reads the stored ssid, password and connectTimeout, so connect or connectIfWifiEnabled must
   * have set them first.
   */
  private boolean connectToWifi() {
    if (enableNetwork(ssid, password)) {
      startConnectTimeoutTimer(connectTimeout);

      return true;
    } else {
      // stopSupplicant clears state and finishes pending tasks before the error callback, so the
      // callback sees an idle supplicant.
      stopSupplicant();
      if (callback != null) {
        // the network configuration could not be enabled
        callback.onConnectError(10);
      }
      return false;
    }
  }

  /**
   * Unlike connect, this never turns wifi on: it returns false without storing anything, and
   * enable failure sends no error callback.
   */
  public boolean connectIfWifiEnabled(String ssid, String supplicantPasswd, int timeout) {
    WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    if (!wifiMgr.isWifiEnabled()) {
      QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "wifi is not enable. first enable wifi" + this.ssid);
      return false;
    }

    this.ssid = ssid;
    this.password = supplicantPasswd;
    this.connectTimeout = timeout;

    boolean ret = false;

    // When already on the target SSID, checkWifiConnected reports the gateway and the method
    // returns true without registering the receiver.
    if (checkWifiConnected()) {
      ret = true;
    } else {
      if (enableNetwork(ssid, supplicantPasswd)) {
        ret = true;
        if (callback != null) {
          callback.onConnectStart(this.ssid);
        }

        setConnState(STATE_CONNECTING);
        registerNetworkChangedReceiver();
        // Stop before start because startConnectTimeoutTimer does nothing while a timer exists;
        // this way the timeout counts from now.
        stopConnectTimeoutTimer();
        startConnectTimeoutTimer(this.connectTimeout);
      } else {
        ret = false;
      }
    }
    return ret;
  }

  public boolean connect(String ssid, String password, int timeout) {
    this.ssid = ssid;
    this.password = password;
    this.connectTimeout = timeout;

    // onConnectStart fires before the already-connected check, so callers get it even when the
    // connection exists.
    if (callback != null) {
      callback.onConnectStart(this.ssid);
    }

    if (checkWifiConnected()) {
      return true;
    }

    // Cancels any earlier attempt's timeout so it cannot end this new attempt.
    stopConnectTimeoutTimer();

    registerNetworkChangedReceiver();

    WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    // When wifi is off, connecting is deferred: the registered receiver is expected to drive
    // onWifiEnable, bounded by the 5-second timeout.
    if (!wifiMgr.isWifiEnabled()) {
      QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "wifi is not enable. first enable wifi" + ssid);

      try {
        wifiMgr.setWifiEnabled(true);
      } catch (Exception e) {
        e.printStackTrace();
      }

      setConnState(STATE_WIFI_ENABLING);
      startWifiEnableTimeoutTimer();
      return true;
    } else {
      QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "wifi is enable. start connect ssid:" + ssid);
      setConnState(STATE_CONNECTING);
      // The result is ignored; a failure is reported through onConnectError and connect still
      // returns true.
      connectToWifi();
    }

    return true;
  }

  // interval is in seconds
  private synchronized void startConnectTimeoutTimer(int interval) {
    // Example: a timeout of 15 schedules one task after 15000 ms, and 0 fires immediately; a call
    // while the timer exists does nothing.
    if (connectTimeoutTimer == null) {
      QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, " startConnectTimeoutTimer");
      connectTimeoutTimer = new Timer();
      connectTimeoutTimer.schedule(new ConnectTimeoutTask(this), interval * 1000);
    }
  }

  private synchronized void stopConnectTimeoutTimer() {
    if (connectTimeoutTimer != null) {
      QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, " stopConnectTimeoutTimer");
      connectTimeoutTimer.cancel();
      connectTimeoutTimer = null;
    }
  }

  /**
   * Only a connection to the stored SSID counts; another network gives false and leaves state
   * unchanged.
   */
  private boolean checkWifiConnected() {
    boolean ret = false;

    if (isWifiConnected()) {
      String connectedSsid = getConnectedSsid();
      QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "checkWifiConnected. wifi is connected ssid:" + connectedSsid);

      // The comparison must run before stopSupplicant, which nulls ssid; the state then goes IDLE
      // to CONNECTED.
      if (QlinkNetworkUtil.isSameSsid(this.ssid, connectedSsid)) {
        ret = true;
        stopSupplicant();
        setConnState(STATE_CONNECTED);

        // The gateway stays 0 when DhcpInfo is unavailable, and the callback is still invoked with
        // that 0.
        int gw = 0;
        if (getDhcpInfo() != null) {
          gw = getDhcpInfo().gateway;
        }

        if (callback != null) {
          callback.onGatewayObtained(gw);
        }
      }

    }

    return ret;
  }

  private void stopRetryGetIpTimer() {
    if (retryGetIpTimer != null) {
      QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, " stopConectedReTryGetIPTimer");
      retryGetIpTimer.cancel();
      retryGetIpTimer = null;
    }
  }

  /**
   * Returns the gateway as the int stored in DhcpInfo, or 0 when the platform gives no DHCP info.
   */
  public int getGateway() {
    DhcpInfo dhcpInfo = getDhcpInfo();
    if (dhcpInfo != null) {
      return dhcpInfo.gateway;
    }
    return 0;
  }

  /**
   * Ends the current connection attempt but not the scan receiver or timer; those stay until
   * stopWifiApScan.
   */
  public void stopSupplicant() {
    QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "WifiSupplicant stop ssid:" + ssid);
    unregisterNetworkChangedReceiver(context);

    stopWifiEnableTimeoutTimer();
    stopConnectTimeoutTimer();
    stopRetryGetIpTimer();

    setConnState(STATE_IDLE);

    ssid = null;
    password = null;
    connectTimeout = 0;

    isActiveScan = false;

    runPendingTasks();
  }

  /**
   * Not synchronized; each transition is logged with old and new values, which makes state traces
   * readable.
   */
  private void setConnState(int connState) {
    QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.DEFAULT_FLAG, "setConnSate mConnState:" + this.connState + "->" + connState);
    this.connState = connState;
  }

  private boolean addPendingTask(Runnable run) {
    boolean added = false;

    if (run != null) {
      // Added before posting, so a task that runs at once and removes itself finds its entry and
      // does not leave a stale one.
      synchronized (this) {
        pendingTasks.add(run);
      }
      // The return value is the engine's post result; a null runnable is neither stored nor posted
      // and yields false.
      added = QlinkLogicEngine.postTask(run);
    }

    return added;
  }

  private void runPendingTasks() {
    ArrayList<Runnable> runs = new ArrayList<Runnable>();

    // Snapshot and clear under the monitor, then call finishTask outside it, so engine work never
    // runs while the timer methods' lock is held.
    synchronized (this) {
      if (pendingTasks.size() > 0) {
        runs.addAll(pendingTasks);
        pendingTasks.clear();
      }
    }

    for (Runnable run : runs) {
      QlinkLogicEngine.finishTask(run);
    }

    return;
  }

  /**
   * Called by tasks through callRemovePendingTask once they finish; only the first equal entry is
   * removed and null is ignored.
   */
  private void removePendingTask(Runnable run) {
    if (run != null) {
      synchronized (this) {
        pendingTasks.remove(run);
      }
    }

    return;
  }
}
