package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.util.QlinkAppUtil.Log;
import com.tencent.qphone.base.util.BaseApplication;

/**
 * Receiving from an iPhone: this phone opens its own hotspot and waits. The sender joins, scans
 * with the pair key, gets the answer, and sends its file list; the files then arrive as from an
 * Android sender.
 */
public class QlinkRecvFromIphoneProcessor extends QlinkRecvProcessor implements QlinkWifiAP.WifiApCallback {
    private static final String TAG = "QlinkRecvFromIphoneProcessor";

    private QlinkWifiAP wifiAp;

    public QlinkRecvFromIphoneProcessor(QlinkLogicEngine engine) {
        super(engine);
    }

    /**
     * StartRunnable: the transport listens, then the hotspot named ssid opens (station Wi-Fi goes
     * off for it).
     */
    @Override
    public void start() {
        getTransport().start(getSelfUin(), (short) 9000, (short) 9001, getTransportListener());
        getProtocolProcessor().start();
        state = 1;
        failReason = 0;
        wifiAp = new QlinkWifiAP(BaseApplication.getContext(), this);
        wifiAp.createWifiAp(ssid, peerKey);
        engine.notifyEvent(QlinkLogicEngineListenser.EVT_WIFI_ENABLE_RESULT, !QlinkWifiSupplicant.isWifiEnabled());
    }

    @Override
    public void onResult(boolean result, String ssid, int errorCode) {
        Log.info(TAG, Log.LEVEL_NORMAL, "create hotspot[" + ssid + "] result[" + result + "], errorCode[" + errorCode + "]");
        if (result) {
            engine.notifyEvent(QlinkLogicEngineListenser.EVT_CREATE_AP_SUCCESS, ssid);
        } else {
            state = 8;
            failReason = errorCode;
            engine.notifyEvent(QlinkLogicEngineListenser.EVT_CREATE_AP_FAILED, errorCode);
        }
    }

    @Override
    public void onError(String ssid, int errorCode) {
        Log.warn(TAG, Log.LEVEL_NORMAL, "hotspot[" + ssid + "] closed, errorCode[" + errorCode + "]");
        engine.notifyEvent(QlinkLogicEngineListenser.EVT_CLOSED, String.valueOf(connectUin), errorCode);
    }

    /**
     * The sender's scan (an advert: the channel hands on its mode, nick, web port, pair key and
     * app in the interface's places): with this work's pair key it becomes the peer and gets the
     * answer.
     */
    @Override
    public void onRecvScanContactInfo(int fromIP, short fromPort, long fromUin, int mode, String processId, short webPort, int pairKey, int sysApp, long cookie) {
        Log.info(TAG, Log.LEVEL_NORMAL, "onRecvScanContactInfo, mState[" + state + "], fromUin[" + fromUin
                + "], pairKey[" + pairKey + "]");
        if (pairKey != this.pairKey) {
            Log.warn(TAG, Log.LEVEL_NORMAL, "onRecvScanContactInfo but pairKey is miss match. mPairKey=" + this.pairKey);
            return;
        }
        connectUin = fromUin;
        engine.setPeerNick(fromUin, processId);
        getProtocolProcessor().sendAcceptCmd(fromIP, fromPort);
    }

    @Override
    public void stop() {
        if (null != wifiAp) {
            wifiAp.closeWifiAp();
        }
        super.stop();
    }
}
