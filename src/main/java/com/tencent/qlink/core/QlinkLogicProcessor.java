package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.util.QlinkAppUtil.Log;

import cooperation.qlink.QlAndQQInterface;

/**
 * Base of the processors. The engine runs one processor at a time, on its own thread, through
 * the runnables in package unnamed. Every command from the peer arrives here through the
 * protocol processor; commands a processor does not take fall into DefaultOnReceiveCallback's
 * empty bodies, and the calls it does not support are logged and dropped.
 */
public class QlinkLogicProcessor extends QlinkProtocolProcessor.DefaultOnReceiveCallback {
    private static final String TAG = "QlinkLogicProcessor";

    /** Exit command type: the sender is already sending to another phone. */
    protected static final int EXIT_BUSY = 1;

    /**
     * The one state of the processor: 1 discovering (waiting), 4 validating, 5 connected, 7
     * transferring, 8 failed.
     */
    public int state;
    /** The peer's IP as int. */
    public int mPeerIp;
    /** The peer's uin. */
    public long mPeerUin;
    /** The pair key as sent. */
    public int mToken;

    protected QlinkLogicEngine engine;
    protected int pairKey;
    protected long connectUin;
    protected int failReason;
    protected int randomId;
    protected String ssid;
    protected String peerKey;

    private QlinkProtocolProcessor protocolProcessor;

    public QlinkLogicProcessor(QlinkLogicEngine engine) {
        this.engine = engine;
    }

    /**
     * The account uin. The engine keeps it as int; a uin is unsigned, so it is widened without the
     * sign.
     */
    public long getSelfUin() {
        return engine.getSelfUin() & 0xFFFFFFFFL;
    }

    /**
     * This phone's nick, as the host saved it for the account.
     */
    public String getSelfMobile() {
        return engine.getApp().getNickName(engine.getApp().getAccountName());
    }

    /**
     * This phone runs Android.
     */
    public short getMobileType() {
        return 1;
    }

    public int getPairKey() {
        return pairKey;
    }

    public QlinkLogicEngine getLogicEngine() {
        return engine;
    }

    public QlinkJniProxy getTransport() {
        return engine.getTransport();
    }

    /**
     * One protocol processor for the life of this processor, on the engine's transport.
     */
    public synchronized QlinkProtocolProcessor getProtocolProcessor() {
        if (null == protocolProcessor) {
            protocolProcessor = new QlinkProtocolProcessor(this, getTransport());
        }
        return protocolProcessor;
    }

    /**
     * What the transport hands on: commands go to this processor's protocol processor.
     */
    public QlinkJniProxy.Listener getTransportListener() {
        return new QlinkJniProxy.Listener() {
            @Override
            public void onC2cData(int fromIP, short fromPort, int cmd, byte[] data, long cookie) {
                onPeerHeard(fromIP);
                getProtocolProcessor().onC2cData(fromIP, fromPort, cmd, data, cookie);
            }
        };
    }

    /**
     * A datagram came from fromIP, before it is handed on; the timers that wait for the peer
     * count it as a sign of life.
     */
    protected void onPeerHeard(int fromIP) {
    }

    public String generateTraceId() {
        return getSelfUin() + "_" + randomId + "_" + System.currentTimeMillis();
    }

    /**
     * Ends the work with the given reason: state 8, and the listeners hear onConnectFailed.
     */
    public void onFailed(int reason) {
        Log.warn(TAG, Log.LEVEL_NORMAL, "onFailed, mState[" + state + "], reason[" + reason + "]");
        state = 8;
        failReason = reason;
        engine.notifyFailed(reason);
    }

    public void setPairKey(int pairKey) {
        this.pairKey = pairKey;
    }

    public void setPeerKey(String peerKey) {
        this.peerKey = peerKey;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void start() {
        Log.warn(TAG, Log.LEVEL_NORMAL, "start not supported");
    }

    public void startPair() {
        Log.warn(TAG, Log.LEVEL_NORMAL, "startPair not supported");
    }

    /**
     * Stops the protocol processor and the transport, so the next processor starts the transport
     * with its own listener.
     */
    public void stop() {
        Log.info(TAG, Log.LEVEL_NORMAL, "stop, mState[" + state + "]");
        if (null != protocolProcessor) {
            protocolProcessor.stop();
        }
        if (null != getTransport()) {
            getTransport().stop();
        }
    }

    public void reset() {
        state = 0;
        failReason = 0;
        connectUin = 0;
    }

    public void runDelayed(long delayMillis) {
        Log.warn(TAG, Log.LEVEL_NORMAL, "runDelayed not supported");
    }

    public void sendFiles(QlAndQQInterface.SendFileInfos fileInfos) {
        Log.warn(TAG, Log.LEVEL_NORMAL, "sendFiles not supported");
    }

    public void cancelFile(long msgId) {
        Log.warn(TAG, Log.LEVEL_NORMAL, "cancelFile not supported");
    }

    public void cancelAllFiles() {
        Log.warn(TAG, Log.LEVEL_NORMAL, "cancelAllFiles not supported");
    }

    public void connect(long uin, String address) {
        Log.warn(TAG, Log.LEVEL_NORMAL, "connect not supported");
    }

    public void connectById(long uin) {
        Log.warn(TAG, Log.LEVEL_NORMAL, "connectById not supported");
    }
}
