package com.tencent.qlink.core;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.util.QlinkAppUtil.Log;
import com.tencent.qphone.base.util.BaseApplication;

import java.util.List;

/**
 * Joins the sender's Wi-Fi network for a receive processor through QlinkWifiSupplicant. The result
 * goes back to the processor on the engine thread, after the main thread's current work (so the
 * hub has recorded the peer it receives from): onWifiJoined(gateway) or onConnectFailed(err).
 */
public class QlinkWifiConnector implements QlinkWifiSupplicant.WifiCallback {
    private static final String TAG = "QlinkWifiConnector";
    /** Seconds the supplicant waits for the association. */
    private static final int CONNECT_TIMEOUT = 30;

    private final QlinkRecvProcessor processor;
    private final QlinkWifiSupplicant supplicant;
    private int gateway;

    public QlinkWifiConnector(QlinkRecvProcessor processor) {
        this.processor = processor;
        this.supplicant = new QlinkWifiSupplicant(BaseApplication.getContext(), this);
    }

    public void connect(String ssid) {
        Log.info(TAG, Log.LEVEL_NORMAL, "connect ssid[" + ssid + "]");
        processor.getLogicEngine().notifyEvent(QlinkLogicEngineListenser.EVT_CONNECTING);
        supplicant.connect(ssid, null, CONNECT_TIMEOUT);
    }

    /**
     * The gateway of the joined network: the peer that opened the hotspot.
     */
    public int getPeerIp() {
        return (0 != gateway) ? gateway : supplicant.getGateway();
    }

    public void cancel() {
        supplicant.stopSupplicant();
    }

    @Override
    public void onScanResults(List<ScanResult> results) {
    }

    @Override
    public void onConnectStart(String ssid) {
        Log.info(TAG, Log.LEVEL_NORMAL, "onConnectStart ssid[" + ssid + "]");
    }

    @Override
    public void onConnectError(final int errorCode) {
        Log.warn(TAG, Log.LEVEL_NORMAL, "onConnectError errorCode[" + errorCode + "]");
        report(new Runnable() {
            @Override
            public void run() {
                processor.onConnectFailed(errorCode);
            }
        });
    }

    @Override
    public void onGatewayObtained(final int gw) {
        Log.info(TAG, Log.LEVEL_NORMAL, "onGatewayObtained gateway[" + QlinkNetworkUtil.intToIp(gw) + "]");
        gateway = gw;
        report(new Runnable() {
            @Override
            public void run() {
                processor.onWifiJoined(gw);
            }
        });
    }

    private void report(final Runnable result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                QlinkLogicEngine.postTask(result);
            }
        });
    }
}
