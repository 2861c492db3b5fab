package com.tencent.qlink.core;

import com.tencent.qlink.util.QlinkAppUtil.Log;

import java.util.Timer;

import unnamed.NetworkTimerTask;

/**
 * The send side's network: this phone's address, on which the transport serves the files, and
 * the time the receiver has to connect. If it does not connect in time, NetworkTimerTask cancels
 * the connect through the connector and reports state -100.
 */
public class QlinkNetworkMgr {
    private static final String TAG = "QlinkNetworkMgr";

    /**
     * What a connect that takes too long is cancelled through.
     */
    public interface Connector {
        void cancel();
    }

    private final QlinkSendProcessor processor;
    private Connector connector;
    private Timer timeoutTimer;

    public QlinkNetworkMgr(QlinkSendProcessor processor) {
        this.processor = processor;
    }

    public static Connector getConnector(QlinkNetworkMgr mgr) {
        return mgr.connector;
    }

    /**
     * This phone's address as int, as the transport is bound to it.
     */
    public int getLocalIp() {
        return processor.getTransport().getLocalIp();
    }

    /**
     * A timer already running is kept; only the connector is taken.
     */
    public synchronized void startTimeoutTimer(Connector connector, long timeoutMillis) {
        this.connector = connector;
        if (null == timeoutTimer) {
            Log.debug(TAG, Log.LEVEL_NORMAL, "startTimeoutTimer, timeout[" + timeoutMillis + "]");
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new NetworkTimerTask(this), timeoutMillis);
        }
    }

    public synchronized void stopTimeoutTimer() {
        if (null != timeoutTimer) {
            Log.debug(TAG, Log.LEVEL_NORMAL, "stopTimeoutTimer");
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * The only state reported is the connect timeout (-100): the send fails with it.
     */
    public void notifyState(int state) {
        Log.warn(TAG, Log.LEVEL_NORMAL, "notifyState[" + state + "]");
        processor.onFailed(state);
    }
}
