package com.tencent.qlink.core;

import android.content.Context;

import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.util.QlinkAppUtil.Log;
import com.tencent.qlink.util.QlinkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.RecvRunnable;
import unnamed.RecvTimerTask;

/**
 * Receive side, once this phone and the sender share a network. The sender's file list
 * (onRecvNearbyInfo) becomes messages waiting to be received (103); RecvRunnable downloads them
 * in order on a thread of its own (112 and the percentage), checks each against its md5 (105) and
 * ends it received (122) or failed (104), telling the sender through the file-sync command. The
 * timeout timer (RecvTimerTask) fails the work when the sender goes quiet.
 */
public class QlinkRecvProcessor extends QlinkLogicProcessor {
    private static final String TAG = "QlinkRecvProcessor";

    /** File-sync ops: receiver to sender. */
    static final int FILE_SYNC_STARTED = 1;
    static final int FILE_SYNC_DONE = 2;
    static final int FILE_SYNC_FAILED = 3;
    static final int FILE_SYNC_CANCELLED = 4;

    private static final AtomicLong nextMsgId = new AtomicLong(System.currentTimeMillis());

    /** Timer ticks since the sender was last heard from. */
    public int mTimeoutCount;

    private Timer timeoutTimer;
    private QlinkWifiConnector wifiConnector;
    private Thread recvThread;
    private int senderIp;
    private short senderPort;
    private final List<QlinkMessage> recvMessages = new ArrayList<QlinkMessage>();
    private final Set<Long> cancelledMsgIds = new HashSet<Long>();

    public QlinkRecvProcessor(QlinkLogicEngine engine) {
        super(engine);
    }

    public int getProtocolId() {
        return 0;
    }

    protected String getTargetAddress() {
        return null;
    }

    public void setTargetAddress(String address) {
    }

    public void startDiscovery() {
    }

    public void onConnectSuccess(int peerIP) {
    }

    public void onConnectFailed(int errCode) {
    }

    /**
     * StartRunnable: the Wi-Fi name is where to find the sender.
     */
    @Override
    public void start() {
        setTargetAddress(ssid);
        startDiscovery();
    }

    public synchronized QlinkWifiConnector getWifiConnector() {
        if (null == wifiConnector) {
            wifiConnector = new QlinkWifiConnector(this);
        }
        return wifiConnector;
    }

    /**
     * The Wi-Fi connector joined the sender's network. The sender is the peer the hub is working
     * with. The listeners hear the state the join led to (scanning, or failed).
     */
    void onWifiJoined(int gateway) {
        String peerUin = engine.getApp().getLoyalObs().getWorkState().mPeerUin;
        if (null != peerUin) {
            connectUin = Long.parseLong(peerUin);
        }
        onConnectSuccess(gateway);
        engine.notifyEvent(QlinkLogicEngineListenser.EVT_STATE_CHANGED, state);
    }

    /**
     * Anything the sender sends counts as a sign of life for the timeout timer.
     */
    @Override
    protected void onPeerHeard(int fromIP) {
        mTimeoutCount = 0;
    }

    /**
     * The sender's heartbeat (HeartbeatTimerTask): answered, so the sender hears this side while
     * no file traffic flows.
     */
    @Override
    public void onRecvAutoDiscoverInfoRsp(int fromIP, short fromPort, long fromUin, int domain, String processId, short opType, int pairKey, long cookie) {
        getProtocolProcessor().sendConnectContactInfoRsp(fromIP, fromPort, fromUin, getSelfMobile(), 0, getMobileType(), this.pairKey, 0L);
    }

    protected synchronized void startTimeoutTimer() {
        if (null == timeoutTimer) {
            mTimeoutCount = 0;
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new RecvTimerTask(this), 1000L, 1000L);
        }
    }

    public synchronized void stopTimeoutTimer() {
        if (null != timeoutTimer) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * The sender's file list: one message each, waiting to be received. The first list connects
     * the transfer (state 7) and starts the download thread and the timeout timer.
     */
    @Override
    public void onRecvNearbyInfo(int fromIP, short fromPort, long fromUin, ArrayList<QlinkMessage.NBFileSendInfo> files, long cookie) {
        Log.info(TAG, Log.LEVEL_NORMAL, "onRecvNearbyInfo, mState[" + state + "], fromUin[" + fromUin
                + "], files[" + files.size() + "]");
        if (fromUin != connectUin) {
            Log.warn(TAG, Log.LEVEL_NORMAL, "onRecvNearbyInfo from[" + fromUin + "] but connectUin[" + connectUin + "]");
            return;
        }
        senderIp = fromIP;
        senderPort = fromPort;
        ArrayList<QlinkMessage> msgs = new ArrayList<QlinkMessage>();
        for (QlinkMessage.NBFileSendInfo info : files) {
            info.setFilePath(new File(getRecvDir(), info.getName()).getAbsolutePath());
            msgs.add(new QlinkMessage(nextMsgId.incrementAndGet(), 0, fromUin, info));
        }
        engine.addMessages(msgs);
        boolean first;
        synchronized (this) {
            first = recvMessages.isEmpty();
            recvMessages.addAll(msgs);
            state = 7;
            if (null == recvThread) {
                recvThread = new Thread(new RecvRunnable(this), TAG);
                recvThread.start();
            }
        }
        if (first) {
            engine.notifyEvent(QlinkLogicEngineListenser.EVT_CONNECTED, fromUin);
            engine.notifyEvent(QlinkLogicEngineListenser.EVT_CONNECTED_SUCCESS);
        }
        startTimeoutTimer();
    }

    /**
     * RecvRunnable: takes the waiting messages in order and receives each, until none waits.
     */
    public void waitForRecvChannel() {
        while (true) {
            QlinkMessage msg;
            boolean finished = false;
            synchronized (this) {
                msg = nextWaiting();
                if (null == msg) {
                    recvThread = null;
                    if (7 == state) {
                        state = 5;
                        finished = true;
                    }
                }
            }
            if (null != msg) {
                recvFile(msg);
            } else {
                if (finished) {
                    Log.info(TAG, Log.LEVEL_NORMAL, "all files received, finished[" + engine.getFinishedCount() + "]");
                    engine.notifyEvent(QlinkLogicEngineListenser.EVT_RECV_FINISHED);
                }
                return;
            }
        }
    }

    private QlinkMessage nextWaiting() {
        if (7 != state) {
            return null;
        }
        for (QlinkMessage msg : recvMessages) {
            if (103 == msg.getStatus()) {
                return msg;
            }
        }
        return null;
    }

    private void recvFile(final QlinkMessage msg) {
        final QlinkMessage.NBFileSendInfo info = msg.getFileSendInfo();
        msg.setStatus(112);
        msg.setProgress(0);
        engine.updateMessage(msg);
        getProtocolProcessor().sendFileSyncCmd(senderIp, senderPort, getSelfUin(), info.sessionId, FILE_SYNC_STARTED, 0, 0L);

        boolean ok = getTransport().download(info.getUrl(), info.getFilePath(), new QlinkJniProxy.ProgressListener() {
            @Override
            public void onProgress(long done, long total) {
                mTimeoutCount = 0;
                int percent = (total > 0) ? (int) (done * 100 / total) : 0;
                if (percent != msg.getProgress() && 112 == msg.getStatus()) {
                    msg.setProgress(percent);
                    engine.updateMessage(msg);
                }
            }
        });
        if (isCancelled(msg)) {
            return;
        }
        if (!ok) {
            Log.warn(TAG, Log.LEVEL_NORMAL, "[" + msg.getMsgId() + "] download failed, url[" + info.getUrl() + "]");
            endFile(msg, 104, FILE_SYNC_FAILED, 1);
            return;
        }
        msg.setStatus(105);
        engine.updateMessage(msg);
        byte[] md5 = FileManagerUtil.calcMd5(info.getFilePath());
        if (null == md5 || !QlinkUtil.bytesToHex(md5).equalsIgnoreCase(info.getMd5())) {
            Log.warn(TAG, Log.LEVEL_NORMAL, "[" + msg.getMsgId() + "] md5 differs, expected[" + info.getMd5() + "]");
            endFile(msg, 104, FILE_SYNC_FAILED, 2);
            return;
        }
        msg.setProgress(100);
        endFile(msg, 122, FILE_SYNC_DONE, 0);
    }

    private void endFile(QlinkMessage msg, int status, int op, int errorCode) {
        msg.setStatus(status);
        engine.updateMessage(msg);
        getProtocolProcessor().sendFileSyncCmd(senderIp, senderPort, getSelfUin(), msg.getFileSendInfo().sessionId, op, errorCode, 0L);
    }

    private boolean isCancelled(QlinkMessage msg) {
        synchronized (cancelledMsgIds) {
            return cancelledMsgIds.contains(msg.getMsgId());
        }
    }

    /**
     * The sender cancelled a file (op 4): it ends as cancelled by the peer.
     */
    @Override
    public void onRecvFileSyncCmd(int fromIP, short fromPort, long fromUin, long sessionId, int opType, int errorCode) {
        Log.info(TAG, Log.LEVEL_NORMAL, "onRecvFileSyncCmd, session[" + sessionId + "], op[" + opType + "]");
        if (FILE_SYNC_CANCELLED != opType) {
            return;
        }
        for (QlinkMessage msg : getRecvMessages()) {
            if (msg.getFileSendInfo().sessionId == sessionId) {
                cancel(msg, 123);
            }
        }
    }

    @Override
    public void cancelFile(long msgId) {
        for (QlinkMessage msg : getRecvMessages()) {
            if (msg.getMsgId() == msgId) {
                cancel(msg, 116);
                getProtocolProcessor().sendFileSyncCmd(senderIp, senderPort, getSelfUin(), msg.getFileSendInfo().sessionId, FILE_SYNC_CANCELLED, 0, 0L);
            }
        }
    }

    @Override
    public void cancelAllFiles() {
        for (QlinkMessage msg : getRecvMessages()) {
            if (103 == msg.getStatus() || 112 == msg.getStatus()) {
                cancelFile(msg.getMsgId());
            }
        }
    }

    private void cancel(QlinkMessage msg, int status) {
        if (103 != msg.getStatus() && 112 != msg.getStatus() && 105 != msg.getStatus()) {
            return;
        }
        synchronized (cancelledMsgIds) {
            cancelledMsgIds.add(msg.getMsgId());
        }
        msg.setStatus(status);
        engine.updateMessage(msg);
    }

    private synchronized List<QlinkMessage> getRecvMessages() {
        return new ArrayList<QlinkMessage>(recvMessages);
    }

    /**
     * The sender ended the work: what is left is cancelled by the peer, and the work ends.
     */
    @Override
    public void onRecvExitCmd(int fromIP, short fromPort, long fromUin, int opType) {
        Log.info(TAG, Log.LEVEL_NORMAL, "onRecvExitCmd, fromUin[" + fromUin + "], type[" + opType + "]");
        if (fromUin != connectUin) {
            return;
        }
        for (QlinkMessage msg : getRecvMessages()) {
            cancel(msg, 123);
        }
        state = 0;
        stopTimeoutTimer();
        if (EXIT_BUSY == opType) {
            engine.notifyEvent(QlinkLogicEngineListenser.EVT_PEER_BUSY);
        } else {
            engine.notifyEvent(QlinkLogicEngineListenser.EVT_DISCONNECTED, fromUin);
        }
        engine.stopWork();
    }

    /**
     * The sender is lost (RecvTimerTask) or the transfer failed: what is left fails.
     */
    @Override
    public void onFailed(int reason) {
        for (QlinkMessage msg : getRecvMessages()) {
            if (103 == msg.getStatus() || 112 == msg.getStatus()) {
                msg.setStatus(104);
                engine.updateMessage(msg);
            }
        }
        super.onFailed(reason);
    }

    @Override
    public void stop() {
        stopTimeoutTimer();
        if (null != wifiConnector) {
            wifiConnector.cancel();
        }
        super.stop();
    }

    @Override
    public void reset() {
        stopTimeoutTimer();
        super.reset();
    }

    private File getRecvDir() {
        Context context = engine.getApp().getBaseApp();
        File base = context.getExternalFilesDir(null);
        if (null == base) {
            base = context.getFilesDir();
        }
        File dir = new File(base, "qlink");
        dir.mkdirs();
        return dir;
    }
}
