package com.tencent.qlink.core;

import android.net.Uri;
import android.os.Bundle;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.util.QlinkAppUtil.Log;

import java.util.Random;
import java.util.Timer;

import unnamed.ConnKeepTimerTask;
import unnamed.ValidateTimerTask;

/**
 * Finds the users nearby and connects to one. Each phone advertises (sendConnectContactInfo) to
 * the phones nearby and answers their adverts (sendConnectContactInfoRsp); QlinkContactMgr keeps
 * who was heard. Loopback has no broadcast, so the phones nearby are the addresses in the setting
 * qlink.nearby.peers (comma-separated, default none).
 * A connect validates (state 4): the validate command (sendAutoDiscoverInfo, mode 0) goes to the
 * peer, which answers with the same mode and token (sendAutoDiscoverInfoRsp); ValidateTimerTask
 * repeats it and gives up with state 0. Connected (state 5), ConnKeepTimerTask sends mode 3 the
 * same way, and the connected peer's dispose command reaches the listeners in onDisposeUser.
 */
public class QlinkAutoDiscoverProcessor extends QlinkLogicProcessor {
    private static final String TAG = "QlinkAutoDiscoverProcessor";

    private static final int MODE_VALIDATE = 0;
    private static final int MODE_KEEP = 3;
    private static final long VALIDATE_INTERVAL = 500L;
    private static final long CONN_KEEP_INTERVAL = 1000L;

    private final QlinkContactMgr contactMgr = new QlinkContactMgr(this);
    private Timer validateTimer;
    private Timer connKeepTimer;
    private int validateTryCount;
    private int connKeepCount;

    public QlinkAutoDiscoverProcessor(QlinkLogicEngine engine) {
        super(engine);
    }

    public static int getValidateTryCount(QlinkAutoDiscoverProcessor processor) {
        return processor.validateTryCount;
    }

    public static void incrementValidateTryCount(QlinkAutoDiscoverProcessor processor) {
        processor.validateTryCount++;
    }

    public static int getConnKeepCount(QlinkAutoDiscoverProcessor processor) {
        return processor.connKeepCount;
    }

    public static void incrementConnKeepCount(QlinkAutoDiscoverProcessor processor) {
        processor.connKeepCount++;
    }

    /**
     * Every change reaches the listeners in onStateChanged; validating that ends in 0 is a failed
     * connect.
     */
    public void setState(int newState) {
        Log.info(TAG, Log.LEVEL_NORMAL, "setState, mState[" + state + "] -> [" + newState + "]");
        int oldState = state;
        state = newState;
        engine.notifyEvent(QlinkLogicEngineListenser.EVT_STATE_CHANGED, newState);
        if (4 == oldState && 0 == newState) {
            engine.notifyFailed(0);
        }
    }

    /**
     * AutoDiscoverRunnable: the transport listens and the contact manager's ticks advertise.
     */
    @Override
    public void startPair() {
        Log.info(TAG, Log.LEVEL_NORMAL, "startPair");
        randomId = Math.abs(new Random().nextInt());
        getTransport().start(getSelfUin(), (short) 9000, (short) 9001, getTransportListener());
        getProtocolProcessor().start();
        state = 1;
        contactMgr.start();
    }

    /**
     * An advert to each phone in qlink.nearby.peers.
     */
    void sendAdverts() {
        for (String peer : System.getProperty("qlink.nearby.peers", "").split(",")) {
            if (peer.trim().length() > 0) {
                getProtocolProcessor().sendConnectContactInfo(QlinkNetworkUtil.ipToInt(peer.trim()), (short) 0, 0L,
                        getSelfMobile(), 0, getMobileType(), pairKey, 0L);
            }
        }
    }

    /**
     * A phone's advert: its user is seen, and the advert answered.
     */
    @Override
    public void onRecvAutoDiscoverInfoRsp(int fromIP, short fromPort, long fromUin, int domain, String processId, short opType, int pairKey, long cookie) {
        contactMgr.onUserSeen(fromUin, processId, fromIP);
        getProtocolProcessor().sendConnectContactInfoRsp(fromIP, fromPort, fromUin, getSelfMobile(), 0, getMobileType(), this.pairKey, 0L);
    }

    /**
     * The answer to this phone's advert.
     */
    @Override
    public void onRecvConnectContactInfo(int fromIP, short fromPort, long fromUin, int domain, String processId, short mobileType, int pairKey, long cookie) {
        contactMgr.onUserSeen(fromUin, processId, fromIP);
    }

    @Override
    public void connect(long uin, String address) {
        validate(uin, QlinkNetworkUtil.ipToInt(address));
    }

    @Override
    public void connectById(long uin) {
        validate(uin, contactMgr.getIp(uin));
    }

    /**
     * The timer's validates go to mPeerIp, which each tick sets from the engine; the first one
     * goes to the peer's address from here.
     */
    private void validate(long uin, int peerIP) {
        Log.info(TAG, Log.LEVEL_NORMAL, "connect, uin[" + uin + "], ip[" + QlinkNetworkUtil.ipToString(peerIP) + "]");
        stopConnKeepTimer();
        mPeerUin = uin;
        mToken = Math.abs(new Random().nextInt());
        validateTryCount = 0;
        engine.notifyEvent(QlinkLogicEngineListenser.EVT_CONNECTING);
        setState(4);
        getProtocolProcessor().sendAutoDiscoverInfo(peerIP, (short) 0, uin, generateTraceId(), mToken, MODE_VALIDATE, 0L);
        startValidateTimer();
    }

    /**
     * A peer's validate or keep: answered with the same mode and token.
     */
    @Override
    public void onRecvScanContactInfoRsp(int fromIP, short fromPort, long fromUin, String selfMobile, int selfDomain, int opType, int sysApp, long cookie) {
        getProtocolProcessor().sendAutoDiscoverInfoRsp(fromIP, fromPort, fromUin, getSelfMobile(), selfDomain, opType, 0L);
    }

    /**
     * The peer's answer, with its nick. To the validate it connects (state 5); to a keep it keeps
     * the link.
     */
    @Override
    public void onRecvAutoDiscoverInfo(int fromIP, short fromPort, long fromUin, int domain, String processId, int opType, long cookie) {
        Log.info(TAG, Log.LEVEL_NORMAL, "onRecvAutoDiscoverInfo, mState[" + state + "], fromUin[" + fromUin
                + "], mode[" + opType + "]");
        if (fromUin != mPeerUin || domain != mToken) {
            Log.warn(TAG, Log.LEVEL_NORMAL, "onRecvAutoDiscoverInfo but not the peer connected to. peerUin[" + mPeerUin + "]");
            return;
        }
        contactMgr.onUserSeen(fromUin, processId, fromIP);
        if (MODE_VALIDATE == opType && 4 == state) {
            stopValidateTimer();
            mPeerIp = fromIP;
            connKeepCount = 0;
            engine.notifyEvent(QlinkLogicEngineListenser.EVT_PEER_NAME, fromUin, processId);
            setState(5);
            engine.notifyEvent(QlinkLogicEngineListenser.EVT_CONNECTED, fromUin);
            startConnKeepTimer();
        } else if (MODE_KEEP == opType) {
            connKeepCount = 0;
        }
    }

    /**
     * The connected peer's scan data: its pair key and nick. The Wi-Fi name is the network the two
     * phones share, the one this phone is on, without the quotes WifiInfo adds.
     */
    @Override
    public void onRecvDisposeUserCmd(int fromIP, short fromPort, long fromUin, String mobile, int pairKey, int opType, int newPairKey, long cookie) {
        Log.info(TAG, Log.LEVEL_NORMAL, "onRecvDisposeUserCmd, mState[" + state + "], fromUin[" + fromUin
                + "], pairKey[" + newPairKey + "]");
        if (5 != state || fromUin != mPeerUin) {
            Log.warn(TAG, Log.LEVEL_NORMAL, "onRecvDisposeUserCmd but not connected to it. peerUin[" + mPeerUin + "]");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("_new_pair_key", newPairKey);
        String ssid = QlinkWifiSupplicant.getConnectedSsid();
        if (null != ssid && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        bundle.putString("_ssid_", ssid);
        bundle.putString("_nick_", mobile);
        engine.notifyEvent(QlinkLogicEngineListenser.EVT_DISPOSE_USER, fromUin, opType, bundle);
    }

    /**
     * Connected: hands the peer this phone's uin, nick and the given pair key as scan data, which
     * it reads back in onRecvDisposeUserCmd.
     */
    public void sendDisposeUser(int sendPairKey) {
        if (5 == state) {
            getProtocolProcessor().sendDisposeUserCmd(mPeerIp, (short) 0, mPeerUin, "uin=" + getSelfUin()
                    + "&pairKey=" + sendPairKey + "&nick=" + Uri.encode(getSelfMobile()), 0L);
        }
    }

    private synchronized void startValidateTimer() {
        if (null == validateTimer) {
            validateTimer = new Timer();
            validateTimer.schedule(new ValidateTimerTask(this), VALIDATE_INTERVAL, VALIDATE_INTERVAL);
        }
    }

    public synchronized void stopValidateTimer() {
        if (null != validateTimer) {
            Log.debug(TAG, Log.LEVEL_NORMAL, "stopValidateTimer");
            validateTimer.cancel();
            validateTimer = null;
        }
    }

    private synchronized void startConnKeepTimer() {
        if (null == connKeepTimer) {
            connKeepTimer = new Timer();
            connKeepTimer.schedule(new ConnKeepTimerTask(this), CONN_KEEP_INTERVAL, CONN_KEEP_INTERVAL);
        }
    }

    public synchronized void stopConnKeepTimer() {
        if (null != connKeepTimer) {
            Log.debug(TAG, Log.LEVEL_NORMAL, "stopConnKeepTimer");
            connKeepTimer.cancel();
            connKeepTimer = null;
        }
    }

    @Override
    public void stop() {
        stopValidateTimer();
        stopConnKeepTimer();
        contactMgr.stop();
        super.stop();
    }
}
