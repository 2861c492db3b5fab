/*
 * Runs a connect-then-scan discovery sequence against a peer. startDiscovery starts the transport
 * and asks the Wi-Fi connector to join targetAddress. onConnectSuccess starts the protocol
 * processor and a repeating scan timer, and each tick sends a scan request until a matching reply
 * arrives or the try limit is passed. state and discoverSubState are checked together at every
 * step, so late connector or timer events for a stage already left are ignored. Each failure path
 * sets state 8 with its own failReason and calls engine.notifyFailed.
 */
package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil.Log;

import java.util.Random;
import java.util.Timer;

import unnamed.RecvFromAndroidTask;

public class QlinkRecvFromAndroidProcessor extends QlinkRecvProcessor {
    private static final String TAG = "QlinkRecvFromAndroidProcessor";

    private static final int SUB_STATE_NONE = 0;
    private static final int SUB_STATE_CONNECTING = 2;
    private static final int SUB_STATE_SCANNING = 3;
    private static final int SUB_STATE_FAILED = 4;
    private static final int SUB_STATE_CONNECTED = 5;
    private static final int SUB_STATE_TIMEOUT = 6;

    private String targetAddress;
    private long connectStartTime;
    /**
     * Peer address from onConnectSuccess; if it is still 0 when a tick runs, the tick asks the
     * Wi-Fi connector for it.
     */
    private int peerIp;
    private Timer scanTimer;
    /**
     * Reset to 0 in startScanTimer and raised once per scan sent.
     */
    private int scanTryCount;
    /**
     * Tracks progress within state 1: CONNECTING until the Wi-Fi callback, SCANNING while the
     * timer runs, then CONNECTED, FAILED or TIMEOUT.
     */
    private int discoverSubState = SUB_STATE_NONE;

    public QlinkRecvFromAndroidProcessor(QlinkLogicEngine engine) {
        super(engine);
    }

    @Override
    public int getProtocolId() {
        return 27;
    }

    @Override
    protected String getTargetAddress() {
        return targetAddress;
    }

    @Override
    public void setTargetAddress(String address) {
        this.targetAddress = address;
    }

    @Override
    public void startDiscovery() {
        randomId = Math.abs(new Random().nextInt());

        // Without a target address discovery fails at once with notifyFailed(-101), and the
        // transport is never started.
        if (null == targetAddress) {
            engine.notifyFailed(-101);
            state = 8;
            failReason = 7;
            discoverSubState = SUB_STATE_FAILED;

            return;
        }

        // The transport is started before the connect request, and connectStartTime is taken so
        // reportConnectWifi can measure how long the connect took.
        getTransport().start(getSelfUin(), (short) 9000, (short) 9001, getTransportListener());
        state = 1;
        discoverSubState = SUB_STATE_CONNECTING;
        failReason = 0;
        connectStartTime = System.currentTimeMillis();
        getWifiConnector().connect(targetAddress);
    }

    @Override
    public void reset() {
        super.reset();
        discoverSubState = SUB_STATE_NONE;
        targetAddress = null;
    }

    @Override
    public void stop() {
        // Stops the timer before the parent's stop so no further scan ticks are scheduled.
        stopScanTimer();
        super.stop();
    }


    @Override
    public void onConnectSuccess(int peerIP) {
        Log.info(TAG, Log.LEVEL_NORMAL,
                "onConnectSuccess, mState[" + state + "], peerIp["
                        + QlinkNetworkUtil.ipToString(peerIP) + "], mDiscovringSubState[" + discoverSubState + "]");
        // Acts only while still connecting in state 1, so a success after a failure or a repeated
        // success is ignored.
        if (1 == state && SUB_STATE_CONNECTING == discoverSubState) {
            reportConnectWifi(true, 0);
            getProtocolProcessor().start();

            peerIp = peerIP;
            discoverSubState = SUB_STATE_SCANNING;
            startScanTimer();
        }
    }

    @Override
    public void onConnectFailed(int errCode) {
        Log.info(TAG, Log.LEVEL_NORMAL,
                "onConnectFailed, mState[" + state + "], errCode[" + errCode
                        + "], mDiscovringSubState[" + discoverSubState + "]");
        // Same stage check as onConnectSuccess, so a failure reported after connecting does not
        // overwrite the later state.
        if (1 == state && SUB_STATE_CONNECTING == discoverSubState) {
            reportConnectWifi(false, errCode);
            state = 8;
            failReason = 5;
            discoverSubState = SUB_STATE_FAILED;
            engine.notifyFailed(errCode);
        }
    }

    @Override
    public void onRecvConnectContactInfoRsp(int fromIP, short fromPort, long fromUin, int mode, String processId, short webPort, int peerPairKey, long cookie) {
        Log.info(TAG, Log.LEVEL_NORMAL,
                "onRecvConnectContactInfoRsp: mode[" + mode + "] mState[" + state + "], mConnectUin["
                        + connectUin + "], peerUin [" + fromUin + "], fromIp[" + QlinkNetworkUtil.ipToString(fromIP)
                        + "], fromPort[" + fromPort + "], pairKey[" + peerPairKey + "], mDiscovringSubState[" + discoverSubState + "]");
        // A reply is accepted only if both the pair key and the sender uin match; otherwise it is
        // logged and the timer keeps retrying.
        if (peerPairKey != pairKey) {
            Log.warn(TAG, Log.LEVEL_NORMAL, "onRecvConnectContactInfoRsp but pairKey is miss match. mPairKey=" + pairKey);
            return;
        }
        if (fromUin != connectUin) {
            Log.error(TAG, Log.LEVEL_DEVELOP, "onRecvConnectContactInfoRsp: peerUin["
                    + fromUin + "] not equels connect uin[" + connectUin + "]");
            return;
        }

        // state stays 1. Stopping the timer here ends the retries. A tick already running sees
        // SUB_STATE_CONNECTED and stops too; the lock keeps its timeout from overwriting it.
        synchronized (this) {
            discoverSubState = SUB_STATE_CONNECTED;
        }
        stopScanTimer();
    }

    @Override
    public void onRecvDisposeUserCmd(int fromIP, short fromPort, long fromUin, String processId, int opType, int businessId, int peerPairKey, long cookie) {
        Log.info(TAG, Log.LEVEL_NORMAL,
                "onRecvDisposeUserCmd:  mState[" + state + "], mConnectUin["
                        + connectUin + "], peerUin [" + fromUin + "], fromIp[" + QlinkNetworkUtil.ipToString(fromIP)
                        + "], fromPort[" + fromPort + "], pairKey[" + opType + "]");
        // Only logs here; neither a matching nor a mismatched command changes any state.
        if (peerPairKey != pairKey) {
            Log.warn(TAG, Log.LEVEL_NORMAL, "onRecvDisposeUserCmd but pairKey is miss match. mPairKey=" + pairKey);
        }
    }

    /**
     * Synchronized with stopScanTimer so starting and cancelling cannot interleave on scanTimer. A
     * call while a timer exists is refused, so retries never run on two timers.
     */
    protected synchronized void startScanTimer() {
        if (null != scanTimer) {
            Log.warn(TAG, Log.LEVEL_NORMAL,
                    "startValidateTimer, but mValidateTimer is not null");
            return;
        }

        Log.debug(TAG, Log.LEVEL_NORMAL, " startScanTimer");

        scanTryCount = 0;
        scanTimer = new Timer();
        // A delay of 0 makes the first tick immediate; later ticks follow every SCAN_INTERVAL
        // milliseconds.
        scanTimer.schedule(new RecvFromAndroidTask(this), 0L, QlinkLogicEngine.SCAN_INTERVAL);
    }

    protected synchronized void stopScanTimer() {
        if (null != scanTimer) {
            Log.debug(TAG, Log.LEVEL_NORMAL, "stopScanTimer");
            // A cancelled Timer cannot be rescheduled, so the field is nulled and startScanTimer
            // builds a new one.
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    public void onScanTimerTick() {
        // Any tick outside scanning in state 1, including after CONNECTED, stops the timer instead
        // of sending.
        if (!(1 == state
                && SUB_STATE_SCANNING == discoverSubState)) {
            Log.error(TAG, Log.LEVEL_NORMAL, " scan, but State[" + state + "] not connecting, so stop scanTimer");
            stopScanTimer();
            return;
        }

        String strMobile = getSelfMobile();
        if (0 == peerIp) {
            peerIp = getWifiConnector().getPeerIp();
        }

        // The check comes before the increment, so MAX_SCAN_TRIES + 1 scans are sent. With a limit
        // of 3, ticks 1 to 4 send with counts 0 to 3, and tick 5 sees 4 > 3 and times out.
        if (scanTryCount > QlinkLogicEngine.MAX_SCAN_TRIES) {
            Log.error(TAG, Log.LEVEL_NORMAL, "scan try[" + scanTryCount + "], but failed");
            onScanTimeout();
            return;
        }
        scanTryCount++;

        // Sent to port 0 with the expected connectUin and this side's pairKey, which the reply
        // must carry back to be accepted.
        getProtocolProcessor().sendScanContactInfo(peerIp, (short) 0, connectUin, strMobile, 0, getMobileType(), pairKey, 0L);
    }

    private synchronized void onScanTimeout() {
        Log.info(TAG, Log.LEVEL_NORMAL,
                "onScanContactTimerOut, mState[" + state + "], mDiscovringSubState[" + discoverSubState + "]");
        // Rechecked under the lock, since onRecvConnectContactInfoRsp may have set CONNECTED after
        // the tick's own check.
        if (1 == state
                && SUB_STATE_SCANNING == discoverSubState) {
            stopScanTimer();
            reportConnectWifi(false, 0);

            state = 8;
            failReason = 8;
            discoverSubState = SUB_STATE_TIMEOUT;
            engine.notifyFailed(0);
        }
    }

    private void reportConnectWifi(boolean success, int errCode) {
        // Whole seconds since startDiscovery, truncated by integer division: 4500 ms gives 4.
        int nTimeUsed = (int) ((System.currentTimeMillis() - connectStartTime) / 1000);

        Log.info(TAG, Log.LEVEL_NORMAL,
                "reportConnectWifi, selfUin[" + getSelfUin() + ", peerUIn[" + connectUin
                        + "], created[" + success + "], errCode[" + errCode + "], timeUsed["
                        + nTimeUsed + "], origMobiledataEnabled[" + engine.isOrigMobileDataEnabled()
                        + "], origWifiEnabled[" + engine.isOrigWifiEnabled() + "]");

        QlinkLogicEngine.reportConnectWifi(String.valueOf(getSelfUin()), String.valueOf(connectUin), success,
                errCode, nTimeUsed, engine.isOrigMobileDataEnabled(), engine.isOrigWifiEnabled());
    }

}
