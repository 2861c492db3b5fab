package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.util.QlinkAppUtil.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicLong;

import cooperation.qlink.QlAndQQInterface;
import unnamed.HeartbeatTimerTask;
import unnamed.SendTimerTask;

/**
 * Send side, shared by the hotspot and the normal send processors. The receiver's scan tells
 * where it is. Once it is connected (state 5) the heartbeat timer keeps the link, the send timer
 * hands the files waiting to QlinkMessageSender, and the receiver's file-sync commands move each
 * file to sending (111), sent (122), failed (104) or cancelled by the peer (123).
 */
public class QlinkSendProcessor extends QlinkLogicProcessor implements QlinkNetworkMgr.Connector {
    private static final String TAG = "QlinkSendProcessor";

    /** File-sync ops: receiver to sender; 4 also sender to receiver. */
    static final int FILE_SYNC_STARTED = 1;
    static final int FILE_SYNC_DONE = 2;
    static final int FILE_SYNC_FAILED = 3;
    static final int FILE_SYNC_CANCELLED = 4;

    private static final long HEARTBEAT_INTERVAL = 1000L;
    private static final long SEND_TIMER_INTERVAL = 500L;
    /** How long the receiver has to connect once the send waits for it. */
    private static final long CONNECT_TIMEOUT = 60000L;

    private static final AtomicLong nextMsgId = new AtomicLong(System.currentTimeMillis());

    /** The peer's port. */
    public short mPeerPort;
    /** Heartbeats sent since the receiver was last heard from. */
    public int mHeartbeatCount;

    protected final QlinkNetworkMgr networkMgr = new QlinkNetworkMgr(this);
    private final QlinkMessageSender messageSender = new QlinkMessageSender(this, networkMgr);
    private Timer heartbeatTimer;
    private Timer sendTimer;
    private final List<QlinkMessage> sendMessages = new ArrayList<QlinkMessage>();
    private final List<QlinkMessage> waitingMessages = new ArrayList<QlinkMessage>();

    public QlinkSendProcessor(QlinkLogicEngine engine) {
        super(engine);
    }

    /**
     * Sent with the heartbeat: 1 through a hotspot, 2 on a shared network.
     */
    public short getSendType() {
        return 0;
    }

    /**
     * Starts taking the receiver's scans: the transport and the protocol processor run, state 1,
     * the send timer ticks and the receiver has CONNECT_TIMEOUT to connect.
     */
    protected void startWork() {
        randomId = Math.abs(new Random().nextInt());
        getTransport().start(getSelfUin(), (short) 9000, (short) 9001, getTransportListener());
        getProtocolProcessor().start();
        state = 1;
        failReason = 0;
        startSendTimer();
        networkMgr.startTimeoutTimer(this, CONNECT_TIMEOUT);
    }

    /**
     * The receiver at peerIP and peerPort is connected: the heartbeat starts and the files waiting
     * go out on the next send timer tick.
     */
    protected void onPeerConnected(int peerIP, short peerPort, long peerUin) {
        Log.info(TAG, Log.LEVEL_NORMAL, "onPeerConnected, peerUin[" + peerUin + "], peer["
                + QlinkNetworkUtil.ipToString(peerIP) + ":" + peerPort + "]");
        networkMgr.stopTimeoutTimer();
        mPeerIp = peerIP;
        mPeerPort = peerPort;
        mPeerUin = peerUin;
        mToken = pairKey;
        connectUin = peerUin;
        state = 5;
        startHeartbeatTimer();
        engine.notifyEvent(QlinkLogicEngineListenser.EVT_CONNECTED_SUCCESS);
    }

    /**
     * NetworkTimerTask: the receiver did not connect in time, so scans are no longer taken.
     */
    @Override
    public void cancel() {
        Log.warn(TAG, Log.LEVEL_NORMAL, "connect cancelled, mState[" + state + "]");
        getProtocolProcessor().stop();
    }

    /**
     * Anything the receiver sends answers the heartbeat.
     */
    @Override
    protected void onPeerHeard(int fromIP) {
        if (fromIP == mPeerIp) {
            mHeartbeatCount = 0;
        }
    }

    protected synchronized void startHeartbeatTimer() {
        if (null == heartbeatTimer) {
            Log.debug(TAG, Log.LEVEL_NORMAL, "startHeartbeatTimer");
            mHeartbeatCount = 0;
            heartbeatTimer = new Timer();
            heartbeatTimer.schedule(new HeartbeatTimerTask(this), HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL);
        }
    }

    public synchronized void stopHeartbeatTimer() {
        if (null != heartbeatTimer) {
            Log.debug(TAG, Log.LEVEL_NORMAL, "stopHeartbeatTimer");
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    private synchronized void startSendTimer() {
        if (null == sendTimer) {
            sendTimer = new Timer();
            sendTimer.schedule(new SendTimerTask(this), SEND_TIMER_INTERVAL, SEND_TIMER_INTERVAL);
        }
    }

    private synchronized void stopSendTimer() {
        if (null != sendTimer) {
            sendTimer.cancel();
            sendTimer = null;
        }
    }

    /**
     * SendTimerTask: while the receiver is connected, the files waiting since the last tick go to
     * the message sender.
     */
    public void onSendTimerTick() {
        List<QlinkMessage> msgs;
        synchronized (this) {
            if (5 != state || waitingMessages.isEmpty()) {
                return;
            }
            msgs = new ArrayList<QlinkMessage>(waitingMessages);
            waitingMessages.clear();
        }
        messageSender.sendFileInfos(msgs, mPeerIp, mPeerPort);
    }

    /**
     * One message a file, waiting (103) until the send timer offers it; a file that cannot be read
     * fails before it starts (101). The session id is the message id.
     */
    @Override
    public void sendFiles(QlAndQQInterface.SendFileInfos fileInfos) {
        ArrayList<QlinkMessage> msgs = new ArrayList<QlinkMessage>();
        for (String path : fileInfos.filePaths) {
            File file = new File(path);
            long msgId = nextMsgId.incrementAndGet();
            QlinkMessage.NBFileSendInfo info = new QlinkMessage.NBFileSendInfo();
            info.setSessionId(msgId);
            info.setName(file.getName());
            info.setSize(file.length());
            info.setFilePath(path);
            QlinkMessage msg = new QlinkMessage(msgId, 0, getSelfUin(), info);
            if (!file.canRead()) {
                Log.warn(TAG, Log.LEVEL_NORMAL, "[" + msgId + "] sendFiles, can not read " + path);
                msg.setStatus(101);
            }
            msgs.add(msg);
        }
        engine.addMessages(msgs);
        synchronized (this) {
            sendMessages.addAll(msgs);
            for (QlinkMessage msg : msgs) {
                if (103 == msg.getStatus()) {
                    waitingMessages.add(msg);
                }
            }
        }
    }

    private synchronized List<QlinkMessage> getSendMessages() {
        return new ArrayList<QlinkMessage>(sendMessages);
    }

    private QlinkMessage findMessage(long msgId) {
        for (QlinkMessage msg : getSendMessages()) {
            if (msg.getMsgId() == msgId) {
                return msg;
            }
        }
        return null;
    }

    /**
     * The receiver's word on a file still waiting or sending.
     */
    @Override
    public void onRecvFileSyncCmd(int fromIP, short fromPort, long fromUin, long sessionId, int opType, int errorCode) {
        Log.info(TAG, Log.LEVEL_NORMAL, "onRecvFileSyncCmd, session[" + sessionId + "], op[" + opType
                + "], errorCode[" + errorCode + "]");
        QlinkMessage msg = findMessage(sessionId);
        if (null == msg || (103 != msg.getStatus() && 111 != msg.getStatus())) {
            return;
        }
        switch (opType) {
            case FILE_SYNC_STARTED:
                msg.setStatus(111);
                msg.setProgress(0);
                break;
            case FILE_SYNC_DONE:
                msg.setStatus(122);
                msg.setProgress(100);
                messageSender.unshareFile(msg);
                break;
            case FILE_SYNC_FAILED:
                msg.setStatus(104);
                messageSender.unshareFile(msg);
                break;
            case FILE_SYNC_CANCELLED:
                msg.setStatus(123);
                messageSender.unshareFile(msg);
                break;
            default:
                return;
        }
        engine.updateMessage(msg);
    }

    /**
     * A file still waiting or sending is cancelled here (116): it is no longer served, and a
     * connected receiver is told.
     */
    @Override
    public void cancelFile(long msgId) {
        QlinkMessage msg = findMessage(msgId);
        if (null == msg || (103 != msg.getStatus() && 111 != msg.getStatus())) {
            return;
        }
        synchronized (this) {
            waitingMessages.remove(msg);
        }
        msg.setStatus(116);
        engine.updateMessage(msg);
        messageSender.unshareFile(msg);
        if (5 == state) {
            getProtocolProcessor().sendFileSyncCmd(mPeerIp, mPeerPort, getSelfUin(), msgId, FILE_SYNC_CANCELLED, 0, 0L);
        }
    }

    @Override
    public void cancelAllFiles() {
        for (QlinkMessage msg : getSendMessages()) {
            cancelFile(msg.getMsgId());
        }
    }

    /**
     * The link is lost (HeartbeatTimerTask) or the send cannot go on: what is left fails.
     */
    @Override
    public void onFailed(int reason) {
        for (QlinkMessage msg : getSendMessages()) {
            if (103 == msg.getStatus() || 111 == msg.getStatus()) {
                msg.setStatus(104);
                messageSender.unshareFile(msg);
                engine.updateMessage(msg);
            }
        }
        super.onFailed(reason);
    }

    /**
     * A connected receiver is told that the send ends.
     */
    @Override
    public void stop() {
        if (5 == state) {
            getProtocolProcessor().sendExitCmd(mPeerIp, mPeerPort, 0, 0L);
        }
        stopHeartbeatTimer();
        stopSendTimer();
        networkMgr.stopTimeoutTimer();
        for (QlinkMessage msg : getSendMessages()) {
            messageSender.unshareFile(msg);
        }
        super.stop();
    }

    @Override
    public void reset() {
        stopHeartbeatTimer();
        networkMgr.stopTimeoutTimer();
        super.reset();
    }
}
