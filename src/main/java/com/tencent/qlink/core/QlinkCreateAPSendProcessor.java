package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil.Log;
import com.tencent.qphone.base.util.BaseApplication;

import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.CreateApSendRunnable;
import unnamed.HelloTimeoutTask;
import unnamed.WaitComeRunnable;

/**
 * Send through this phone's own hotspot. prepareSend (startPair) and rePrepareSend (start) open
 * it with the Wi-Fi name; receivers that joined it scan this phone (hellos). A hello with this
 * work's pair key is answered with the accept command and kept per uin (TryHello). Once the hello
 * of the receiver that the host named (startSend: connectById) is here, the transfer is ready and
 * WaitComeRunnable connects it; HelloTimeoutTask drops the hellos the host does not follow up.
 */
public class QlinkCreateAPSendProcessor extends QlinkSendProcessor {
    private static final String TAG = "QlinkCreateAPSendProcessor";

    private static final long HELLO_TIMER_INTERVAL = 1000L;

    /**
     * What becomes of the hellos: one dropped, or the named receiver's, ready for the transfer.
     */
    public interface Listener {
        void onHelloTimeout(long uin, short port);

        void onWaitComeReady(TryHello hello);
    }

    /**
     * A receiver's hello: its uin, address and port, and the hello timer's ticks since.
     */
    public static class TryHello {
        public long uin;
        public int ip;
        public short port;
        public int tryCount;

        TryHello(long uin, int ip, short port) {
            this.uin = uin;
            this.ip = ip;
            this.port = port;
        }
    }

    /**
     * Hands a figure of the send to the host's statistics.
     */
    public static class Reporter {
        public void report(int code) {
            Log.info(TAG, Log.LEVEL_NORMAL, "report[" + code + "]");
            QlinkProxyForQQ.getInstance().reportEvent("send_state", code);
        }
    }

    public Listener mListener = new Listener() {
        @Override
        public void onHelloTimeout(long uin, short port) {
            engine.notifyEvent(QlinkLogicEngineListenser.EVT_WAIT_COME_TIMEOUT, String.valueOf(uin));
        }

        @Override
        public void onWaitComeReady(TryHello hello) {
            onPeerConnected(hello.ip, hello.port, hello.uin);
        }
    };

    private final Map<Long, TryHello> tryHellos = new ConcurrentHashMap<Long, TryHello>();
    private boolean mReadyTransfer;
    private TryHello waitComeInfo;
    private Timer helloTimer;
    private QlinkWifiAP wifiAp;
    private final Reporter reporter = new Reporter();

    private final QlinkWifiAP.WifiApCallback apCallback = new QlinkWifiAP.WifiApCallback() {
        @Override
        public void onResult(boolean result, String ssid, int errorCode) {
            Log.info(TAG, Log.LEVEL_NORMAL, "create hotspot[" + ssid + "] result[" + result + "], errorCode[" + errorCode + "]");
            if (result) {
                engine.notifyEvent(QlinkLogicEngineListenser.EVT_CREATE_AP_SUCCESS, ssid);
            } else {
                networkMgr.stopTimeoutTimer();
                state = 8;
                failReason = errorCode;
                engine.notifyEvent(QlinkLogicEngineListenser.EVT_CREATE_AP_FAILED, errorCode);
            }
        }

        /**
         * The hotspot went away: the send cannot go on.
         */
        @Override
        public void onError(String ssid, int errorCode) {
            Log.warn(TAG, Log.LEVEL_NORMAL, "hotspot[" + ssid + "] closed, errorCode[" + errorCode + "]");
            onFailed(errorCode);
        }
    };

    public QlinkCreateAPSendProcessor(QlinkLogicEngine engine) {
        super(engine);
    }

    public static Map<Long, TryHello> getTryHellos(QlinkCreateAPSendProcessor processor) {
        return processor.tryHellos;
    }

    public static void clearTryHellos(QlinkCreateAPSendProcessor processor) {
        processor.tryHellos.clear();
    }

    public static TryHello removeTryHello(QlinkCreateAPSendProcessor processor, long uin) {
        return processor.tryHellos.remove(uin);
    }

    public static boolean isReadyTransfer(QlinkCreateAPSendProcessor processor) {
        return processor.mReadyTransfer;
    }

    public static TryHello getWaitComeInfo(QlinkCreateAPSendProcessor processor) {
        return processor.waitComeInfo;
    }

    public static void setWaitComeInfo(QlinkCreateAPSendProcessor processor, TryHello info) {
        processor.waitComeInfo = info;
    }

    public static void stopHelloTimer(QlinkCreateAPSendProcessor processor) {
        processor.stopHelloTimer();
    }

    public Reporter getReporter() {
        return reporter;
    }

    @Override
    public short getSendType() {
        return 1;
    }

    /**
     * prepareSend: opens the hotspot and waits for receivers.
     */
    @Override
    public void startPair() {
        prepare();
    }

    /**
     * rePrepareSend: the same again, with the new pair key.
     */
    @Override
    public void start() {
        prepare();
    }

    /**
     * The hotspot's key is the peer key; a null one gives an open network, a short one fails.
     */
    private void prepare() {
        Log.info(TAG, Log.LEVEL_NORMAL, "prepare, ssid[" + ssid + "], pairKey[" + pairKey + "]");
        synchronized (this) {
            mReadyTransfer = false;
            tryHellos.clear();
        }
        startWork();
        if (null == wifiAp) {
            wifiAp = new QlinkWifiAP(BaseApplication.getContext(), apCallback);
        }
        wifiAp.createWifiAp(ssid, peerKey);
    }

    /**
     * startSend: the host names the receiver. Its hello, here already or still to come, readies
     * the transfer.
     */
    @Override
    public void connectById(long uin) {
        Log.info(TAG, Log.LEVEL_NORMAL, "connectById, uin[" + uin + "], mState[" + state + "]");
        TryHello hello;
        synchronized (this) {
            connectUin = uin;
            hello = tryHellos.get(uin);
        }
        if (null != hello) {
            readyTransfer(hello);
        }
    }

    /**
     * A receiver's scan, with its pair key and app id. Every scan with this work's key is answered; while waiting (state 1) it is
     * kept, and the named receiver's readies the transfer.
     */
    @Override
    public void onRecvScanContactInfo(int fromIP, short fromPort, long fromUin, int domain, String processId, short mobileType, int pairKey, int sysApp, long cookie) {
        Log.info(TAG, Log.LEVEL_NORMAL, "onRecvScanContactInfo, mState[" + state + "], fromUin[" + fromUin
                + "], fromIp[" + QlinkNetworkUtil.ipToString(fromIP) + "], pairKey[" + pairKey + "]");
        if (pairKey != this.pairKey) {
            Log.warn(TAG, Log.LEVEL_NORMAL, "onRecvScanContactInfo but pairKey is miss match. mPairKey=" + this.pairKey);
            return;
        }
        if (1 != state && fromUin != connectUin) {
            // Already sending to another phone: this one hears that the sender is busy.
            getProtocolProcessor().sendExitCmd(fromIP, fromPort, EXIT_BUSY, 0L);
            return;
        }
        engine.setPeerNick(fromUin, processId);
        QlinkLogicEngine.postTask(new CreateApSendRunnable(this, fromIP, fromPort));
        if (1 != state) {
            return;
        }
        TryHello hello;
        boolean named;
        synchronized (this) {
            hello = tryHellos.get(fromUin);
            if (null == hello) {
                hello = new TryHello(fromUin, fromIP, fromPort);
                tryHellos.put(fromUin, hello);
            }
            named = (fromUin == connectUin);
        }
        startHelloTimer();
        if (named) {
            readyTransfer(hello);
        }
    }

    private void readyTransfer(TryHello hello) {
        synchronized (this) {
            if (mReadyTransfer) {
                return;
            }
            Log.info(TAG, Log.LEVEL_NORMAL, "readyTransfer, uin[" + hello.uin + "]");
            mReadyTransfer = true;
            waitComeInfo = hello;
        }
        QlinkLogicEngine.postTask(new WaitComeRunnable(this));
    }

    private synchronized void startHelloTimer() {
        if (null == helloTimer) {
            Log.debug(TAG, Log.LEVEL_NORMAL, "startHelloTimer");
            helloTimer = new Timer();
            helloTimer.schedule(new HelloTimeoutTask(this), HELLO_TIMER_INTERVAL, HELLO_TIMER_INTERVAL);
        }
    }

    private synchronized void stopHelloTimer() {
        if (null != helloTimer) {
            Log.debug(TAG, Log.LEVEL_NORMAL, "stopHelloTimer");
            helloTimer.cancel();
            helloTimer = null;
        }
    }

    /**
     * NetworkTimerTask: no receiver came in time, so the hotspot closes too.
     */
    @Override
    public void cancel() {
        super.cancel();
        wifiAp.closeWifiAp();
    }

    @Override
    public void reset() {
        stopHelloTimer();
        super.reset();
    }

    @Override
    public void stop() {
        stopHelloTimer();
        if (null != wifiAp) {
            wifiAp.closeWifiAp();
        }
        super.stop();
    }
}
