/*
 * Keeps the process in use while any KeepLock is held, and starts a 60-second timer that runs
 * LiveExitTask once none are held. start() arms that timer right away. Acquiring a lock cancels
 * it, and releasing the last held lock arms it again. The proxy is notified each time the timer
 * starts, and when an existing timer is stopped. By default each lock counts its acquires and
 * needs as many releases; without reference counting one release frees it.
 */
package com.tencent.qlink.app;

import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import unnamed.LiveExitTask;

public class QlinkLiveManager {
    static final String TAG = "QlinkLiveManager";

    /**
     * 60 × 1000 = 60000 ms before the release task runs.
     */
    private static final int RELEASE_DELAY_MS = 60 * 1000;
    private QlinkAppInterface appInterface;
    /**
     * Locks whose count is above zero, each held at most once.
     */
    private List<KeepLock> locks = new ArrayList<KeepLock>();
    private Timer releaseTimer;

    public QlinkLiveManager(QlinkAppInterface app) {
        this.appInterface = app;
    }

    public void start() {
        startReleaseTimer();
    }

    public KeepLock newLock(String tag) {
        return new KeepLock(tag);
    }

    private void addLock(KeepLock lock) {
        // Repeat acquires of a lock already in the list leave the list and the timer untouched.
        if (!locks.contains(lock)) {
            locks.add(lock);
            stopReleaseTimer();
        }
    }

    private void removeLock(KeepLock lock) {
        // The lock leaves only when its count has reached zero, and the timer restarts only when
        // no other lock remains; with two locks held, releasing one keeps the timer stopped.
        if (!lock.isHeld()) {
            locks.remove(lock);
            if (locks.isEmpty()) {
                startReleaseTimer();
            }
        }
    }

    private void startReleaseTimer() {
        // A cancelled java.util.Timer cannot schedule again, so the old one is cancelled and a new
        // Timer is made, leaving at most one pending task.
        if (releaseTimer != null) {
            releaseTimer.cancel();
        }
        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.LEVEL,
                "startReleaseTimer, will exit process after "
                        + RELEASE_DELAY_MS / 1000 + " seconds");
        QlinkProxyForQQ.getInstance().onReleaseTimerStarted();

        releaseTimer = new Timer();
        releaseTimer.schedule(new LiveExitTask(this), RELEASE_DELAY_MS);


    }

    private void stopReleaseTimer() {
        // The proxy hears of a stop only if a timer existed.
        if (releaseTimer != null) {
            releaseTimer.cancel();
            QlinkProxyForQQ.getInstance().onReleaseTimerStopped();
        }
        releaseTimer = null;
        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.LEVEL,
                "stopReleaseTimer, is keep lived");
    }

    public static QlinkAppInterface getAppInterface(QlinkLiveManager liveMgr) {
        return liveMgr.appInterface;
    }

    public class KeepLock {
        private String name;
        private int count;
        /**
         * True by default, so acquires stack.
         */
        private boolean refCounted = true;

        private KeepLock(String tag) {
            name = tag;
            QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.LEVEL, "lock[" + name + "] is created");
        }

        /**
         * When reference counted, two acquires give count 2 and need two releases; otherwise the
         * count stays at 1 however often it is acquired.
         */
        public void acquire() {
            if (refCounted) {
                count++;
            } else {
                count = 1;
            }

            QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.LEVEL, "lock[" + name + "] is acquire, KeepCount[" + count + "]");
            addLock(this);
        }

        public boolean isHeld() {
            return count != 0;
        }

        public void release() {
            // Releasing an unheld lock only logs, so the count never goes below zero.
            if (count == 0) {
                QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.LEVEL, "lock[" + name + "] is unacquired, can not release");
            } else {
                if (refCounted) {
                    count--;
                } else {
                    count = 0;
                }
                QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.LEVEL, "lock[" + name + "] is released, KeepCount[" + count + "]");
                removeLock(this);
            }
        }

        /**
         * Switching modes keeps the current count: with count 3, turning counting off makes the
         * next release drop it to 0.
         */
        public void setRefCounted(boolean isRefCounted) {
            this.refCounted = isRefCounted;
            QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.LEVEL, "lock[" + name + "] is RefCounted[" + this.refCounted + "]");
        }
    }
}
