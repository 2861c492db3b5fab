package com.tencent.qlink.engine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.core.QlinkAutoDiscoverProcessor;
import com.tencent.qlink.core.QlinkCreateAPSendProcessor;
import com.tencent.qlink.core.QlinkLogicProcessor;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.core.QlinkNormalSendProcessor;
import com.tencent.qlink.core.QlinkRecvFromAndroidProcessor;
import com.tencent.qlink.core.QlinkRecvFromIphoneProcessor;
import com.tencent.qlink.core.QlinkWifiSupplicant;
import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Timer;

import cooperation.qlink.QlAndQQInterface;
import unnamed.AutoDiscoverRunnable;
import unnamed.CancelAllFilesRunnable;
import unnamed.CancelFileRunnable;
import unnamed.ConnectByIdRunnable;
import unnamed.ConnectRunnable;
import unnamed.EngineBootRunnable;
import unnamed.NetworkRestoreTimerTask;
import unnamed.PreScanTimerCancelRunnable;
import unnamed.PreScanTimerStartRunnable;
import unnamed.ProcessorDelayRunnable;
import unnamed.ProcessorResetRunnable;
import unnamed.ProcessorStopRunnable;
import unnamed.RestartSendRunnable;
import unnamed.SendFilesRunnable;
import unnamed.StartPairRunnable;
import unnamed.StartRunnable;

/**
 * The logic engine. Public calls hand their work to the engine thread through the runnables in
 * package unnamed; each work mode has its processor. Listeners (QlinkLogicEngineListenser) hear
 * the events on the main thread. The engine also keeps the messages of the current work.
 */
public class QlinkLogicEngine extends Observable {
    private static final String TAG = "QlinkLogicEngine";

    /** Tries without an answer before a kept connection counts as lost. */
    public static final int MAX_KEEP_COUNT = 3;
    /** Scan sends after joining the sender's network before giving up (plus one). */
    public static final int MAX_SCAN_TRIES = 10;
    /** Timer ticks (one a second) without progress before a transfer counts as failed. */
    public static final int MAX_TIMEOUT_COUNT = 30;
    /** Milliseconds between scan sends. */
    public static final long SCAN_INTERVAL = 500L;

    private static HandlerThread engineThread;
    private static Handler engineHandler;

    private final QlinkAppInterface app;
    private QlinkLogicProcessor processor;
    private long selfUin;
    private QlinkJniProxy transport;

    private final List<QlinkMessage> messages = new ArrayList<QlinkMessage>();
    private final Map<Long, String> peerNicks = new HashMap<Long, String>();
    private long workStartTime;

    private boolean origWifiEnabled;
    private boolean origMobileDataEnabled;
    private boolean wifiEnabled;
    private String wifiSsid;
    private boolean enableWifiSuc;
    private boolean restoring;
    private Timer restoreTimer;
    private Timer preScanTimer;

    public QlinkLogicEngine(QlinkAppInterface app) {
        this.app = app;
        postTask(new EngineBootRunnable(this));
    }

    public QlinkAppInterface getApp() {
        return app;
    }

    /**
     * The engine thread, started on first use and again if a task killed it.
     */
    private static synchronized Handler getEngineHandler() {
        if (null == engineHandler || !engineThread.isAlive()) {
            engineThread = new HandlerThread(TAG);
            engineThread.start();
            engineHandler = new Handler(engineThread.getLooper());
        }
        return engineHandler;
    }

    /**
     * Queues the work on the engine thread. True if it was queued.
     */
    public static boolean postTask(Runnable r) {
        return getEngineHandler().post(r);
    }

    /**
     * Drops the work if it has not run yet.
     */
    public static void finishTask(Runnable r) {
        getEngineHandler().removeCallbacks(r);
    }

    public static QlinkLogicProcessor getProcessor(QlinkLogicEngine engine) {
        return engine.processor;
    }

    /**
     * Sets the engine up for the account: its uin and its transport. Runs on the engine thread.
     */
    public void boot() {
        String account = app.getAccountName();
        selfUin = (null == account) ? 0L : Long.parseLong(account);
        if (null == transport) {
            transport = new QlinkJniProxy();
        }
        Log.info(TAG, Log.LEVEL_NORMAL, "boot, selfUin[" + selfUin + "]");
    }

    /**
     * Another account signed in: boot again for it.
     */
    public void onLogin() {
        postTask(new EngineBootRunnable(this));
    }

    public int getSelfUin() {
        return (int) selfUin;
    }

    public QlinkJniProxy getTransport() {
        return transport;
    }

    // ---- events

    /**
     * Hands the event to every listener; each gets it on the main thread.
     */
    public void notifyEvent(int event, Object... args) {
        setChanged();
        notifyObservers(new Object[]{event, args});
    }

    public void notifyFailed(int errCode) {
        Log.warn(TAG, Log.LEVEL_NORMAL, "notifyFailed, errCode[" + errCode + "]");
        notifyEvent(QlinkLogicEngineListenser.EVT_CONNECT_FAILED, errCode);
    }

    // ---- work

    public void prepareSend(int pairKey, String ssid) {
        Log.info(TAG, Log.LEVEL_NORMAL, "prepareSend, pairKey[" + pairKey + "], ssid[" + ssid + "]");
        disposeConnectedPeer(pairKey);
        beginWork(new QlinkCreateAPSendProcessor(this));
        postTask(new StartPairRunnable(this, pairKey, ssid, null));
    }

    /**
     * Prepares the send again: the hotspot processor is kept (and reset) if it runs, else a new one
     * is made; then it restarts with the new pair key.
     */
    public void rePrepareSend(int pairKey, String target) {
        Log.info(TAG, Log.LEVEL_NORMAL, "rePrepareSend, pairKey[" + pairKey + "], target[" + target + "]");
        if (processor instanceof QlinkCreateAPSendProcessor) {
            postTask(new ProcessorResetRunnable(this, processor));
        } else {
            disposeConnectedPeer(pairKey);
            beginWork(new QlinkCreateAPSendProcessor(this));
        }
        postTask(new RestartSendRunnable(this, pairKey, target));
    }

    /**
     * A send prepared while connected to a peer found nearby: that peer gets the send's pair key,
     * before the discovery processor stops, and starts receiving.
     */
    private void disposeConnectedPeer(int pairKey) {
        if (processor instanceof QlinkAutoDiscoverProcessor) {
            ((QlinkAutoDiscoverProcessor) processor).sendDisposeUser(pairKey);
        }
    }

    /**
     * Sends to the given peer: through the hotspot processor if one runs, else through a normal
     * send processor.
     */
    public void startSend(long uin) {
        Log.info(TAG, Log.LEVEL_NORMAL, "startSend, uin[" + uin + "]");
        if (null == processor) {
            beginWork(new QlinkNormalSendProcessor(this));
        }
        postTask(new ConnectByIdRunnable(this, uin));
    }

    public void startRecv(int pairKey, String ssid) {
        Log.info(TAG, Log.LEVEL_NORMAL, "startRecv, pairKey[" + pairKey + "], ssid[" + ssid + "]");
        beginWork(new QlinkRecvFromAndroidProcessor(this));
        postTask(new StartRunnable(this, pairKey, ssid));
    }

    public void startRecvForIphone(int pairKey, String ssid) {
        Log.info(TAG, Log.LEVEL_NORMAL, "startRecvForIphone, pairKey[" + pairKey + "], ssid[" + ssid + "]");
        beginWork(new QlinkRecvFromIphoneProcessor(this));
        postTask(new StartRunnable(this, pairKey, ssid));
    }

    public void startForAutoDiscover() {
        Log.info(TAG, Log.LEVEL_NORMAL, "startForAutoDiscover");
        beginWork(new QlinkAutoDiscoverProcessor(this));
        postTask(new PreScanTimerStartRunnable(this));
        postTask(new AutoDiscoverRunnable(this));
    }

    public void connect(long uin, String address) {
        postTask(new ConnectRunnable(this, uin, address));
    }

    public void connectById(long uin) {
        postTask(new ConnectByIdRunnable(this, uin));
    }

    public void sendFiles(QlAndQQInterface.SendFileInfos fileInfos) {
        postTask(new SendFilesRunnable(this, fileInfos));
    }

    public void cancelFile(long msgId) {
        postTask(new CancelFileRunnable(this, msgId));
    }

    public void cancelAllFiles() {
        postTask(new CancelAllFilesRunnable(this));
    }

    /**
     * Calls the current processor's runDelayed(delayMillis) on the engine thread after that delay.
     */
    public void runDelayed(long delayMillis) {
        getEngineHandler().postDelayed(new ProcessorDelayRunnable(this, processor, delayMillis), delayMillis);
    }

    /**
     * Ends the current work: its processor stops on the engine thread and the saved network is
     * restored.
     */
    public void stopWork() {
        Log.info(TAG, Log.LEVEL_NORMAL, "stopWork, working[" + isWorking() + "]");
        postTask(new PreScanTimerCancelRunnable(this));
        if (null != processor) {
            postTask(new ProcessorStopRunnable(this, processor));
            processor = null;
            restoreNetwork();
        }
    }

    public void stop() {
        stopWork();
    }

    public boolean isWorking() {
        return null != processor;
    }

    /**
     * 0 while idle, else the processor's state (5 connected, 7 transferring ...).
     */
    public int getTransState() {
        QlinkLogicProcessor p = processor;
        return (null == p) ? 0 : p.state;
    }

    private void beginWork(QlinkLogicProcessor newProcessor) {
        if (null != processor) {
            postTask(new ProcessorStopRunnable(this, processor));
        } else {
            storeNetworkBeforeWork();
        }
        synchronized (messages) {
            messages.clear();
        }
        workStartTime = System.currentTimeMillis();
        processor = newProcessor;
    }

    // ---- network state

    private void storeNetworkBeforeWork() {
        if (null != restoreTimer) {
            setRestoring(this, false);
        }
        origWifiEnabled = QlinkWifiSupplicant.isWifiEnabled();
        TelephonyManager tm = (TelephonyManager) app.getBaseApp().getSystemService(Context.TELEPHONY_SERVICE);
        origMobileDataEnabled = (null != tm) && tm.isDataEnabled();
        storeCurNetworkInfo(this);
        Log.info(TAG, Log.LEVEL_NORMAL, "work begins, origWifiEnabled[" + origWifiEnabled
                + "], origMobileDataEnabled[" + origMobileDataEnabled + "], wifiSsid[" + wifiSsid + "]");
    }

    /**
     * Wi-Fi goes back off if it was off; else NetworkRestoreTimerTask joins the saved network again
     * and ends restoring.
     */
    private synchronized void restoreNetwork() {
        if (!origWifiEnabled) {
            QlinkWifiSupplicant.disableWifi();
        }
        restoring = true;
        enableWifiSuc = false;
        if (null == restoreTimer) {
            restoreTimer = new Timer();
            restoreTimer.schedule(new NetworkRestoreTimerTask(this), 1000L, 1000L);
        }
    }

    public boolean isOrigWifiEnabled() {
        return origWifiEnabled;
    }

    public boolean isOrigMobileDataEnabled() {
        return origMobileDataEnabled;
    }

    public static boolean isWifiEnabled(QlinkLogicEngine engine) {
        return engine.wifiEnabled;
    }

    public static String getWifiSsid(QlinkLogicEngine engine) {
        return engine.wifiSsid;
    }

    public static boolean isEnableWifiSuc(QlinkLogicEngine engine) {
        return engine.enableWifiSuc;
    }

    public static void setEnableWifiSuc(QlinkLogicEngine engine, boolean suc) {
        engine.enableWifiSuc = suc;
    }

    /**
     * Keeps whether Wi-Fi is on and which network it is joined to.
     */
    public static void storeCurNetworkInfo(QlinkLogicEngine engine) {
        engine.wifiEnabled = QlinkWifiSupplicant.isWifiEnabled();
        engine.wifiSsid = QlinkWifiSupplicant.isWifiConnected() ? QlinkWifiSupplicant.getConnectedSsid() : null;
    }

    /**
     * Restoring ends (false) cancels the restore timer.
     */
    public static void setRestoring(QlinkLogicEngine engine, boolean restoring) {
        synchronized (engine) {
            engine.restoring = restoring;
            if (!restoring && null != engine.restoreTimer) {
                engine.restoreTimer.cancel();
                engine.restoreTimer = null;
            }
        }
    }

    public static Timer getPreScanTimer(QlinkLogicEngine engine) {
        return engine.preScanTimer;
    }

    public static void setPreScanTimer(QlinkLogicEngine engine, Timer timer) {
        engine.preScanTimer = timer;
    }

    public static void reportConnectWifi(String selfUin, String peerUin, boolean success, int errCode,
                                         int timeUsed, boolean origMobileDataEnabled, boolean origWifiEnabled) {
        Log.info(TAG, Log.LEVEL_NORMAL, "reportConnectWifi, selfUin[" + selfUin + "], peerUin[" + peerUin
                + "], success[" + success + "], errCode[" + errCode + "], timeUsed[" + timeUsed + "]");
        QlinkProxyForQQ.getInstance().reportEvent(success ? "connect_wifi_success" : "connect_wifi_failed", timeUsed);
    }

    // ---- message store

    /**
     * Adds the messages of a transfer and tells the listeners (true: messages were added).
     */
    public void addMessages(List<QlinkMessage> msgs) {
        synchronized (messages) {
            messages.addAll(msgs);
        }
        notifyEvent(QlinkLogicEngineListenser.EVT_MSG_STORE_CHANGED, true, new ArrayList<QlinkMessage>(msgs));
    }

    public QlinkMessage getMessage(long msgId) {
        synchronized (messages) {
            for (QlinkMessage msg : messages) {
                if (msg.getMsgId() == msgId) {
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * A message's status or progress changed (false: none was added).
     */
    public void updateMessage(QlinkMessage msg) {
        notifyEvent(QlinkLogicEngineListenser.EVT_MSG_STORE_CHANGED, false, new ArrayList<QlinkMessage>());
    }

    public List<QlinkMessage> getTransferMessages() {
        synchronized (messages) {
            return new ArrayList<QlinkMessage>(messages);
        }
    }

    public List<QlinkMessage> getMessages() {
        return getTransferMessages();
    }

    /**
     * Drops the messages received from the given uin.
     */
    public void clearUin(long uin) {
        synchronized (messages) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getSenderUin() == uin) {
                    messages.remove(i);
                }
            }
        }
    }

    private int countStatus(int... statuses) {
        int count = 0;
        synchronized (messages) {
            for (QlinkMessage msg : messages) {
                for (int status : statuses) {
                    if (msg.getStatus() == status) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /** All messages of the current work. */
    public int getTransferCount() {
        synchronized (messages) {
            return messages.size();
        }
    }

    /** Messages not ended yet: waiting, checking, sending or receiving. */
    public int getTransferingCount() {
        return countStatus(103, 105, 111, 112);
    }

    /** Messages that ended well. */
    public int getFinishedCount() {
        return countStatus(122);
    }

    /** Messages waiting to start. */
    public int getPendingCount() {
        return countStatus(103);
    }

    /** Messages moving now: checking, sending or receiving. */
    public int getActiveTaskCount() {
        return countStatus(105, 111, 112);
    }

    /** Bytes of the messages that ended well. */
    public long getTotalSize() {
        long total = 0;
        synchronized (messages) {
            for (QlinkMessage msg : messages) {
                if (122 == msg.getStatus() && null != msg.getFileSendInfo()) {
                    total += msg.getFileSendInfo().getSize();
                }
            }
        }
        return total;
    }

    /** Bytes a second since the work began. */
    public long getAverageSpeed() {
        long seconds = (System.currentTimeMillis() - workStartTime) / 1000;
        return getTotalSize() / Math.max(1, seconds);
    }

    public void setPeerNick(long uin, String nick) {
        synchronized (peerNicks) {
            peerNicks.put(uin, nick);
        }
        notifyEvent(QlinkLogicEngineListenser.EVT_PEER_NICK, uin);
    }

    public String getNickName(long uin) {
        synchronized (peerNicks) {
            return peerNicks.get(uin);
        }
    }

    /**
     * Peers send no picture in this protocol, so there is no head path to give.
     */
    public String getHeadPath(long uin) {
        return null;
    }
}
