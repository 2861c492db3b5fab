package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.util.QlinkAppUtil.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import unnamed.ContactMgrTask;

/**
 * The users nearby that discovery has heard, with their nicks and addresses. A user heard for the
 * first time reaches the listeners in onUserCome, and its nick goes to the engine. ContactMgrTask
 * ticks once a second: a user not heard for more than USER_GONE_TICKS ticks is dropped and reaches
 * the listeners in onUserGone, then the processor advertises again.
 */
public class QlinkContactMgr {
    private static final String TAG = "QlinkContactMgr";

    private static final long TICK_INTERVAL = 1000L;
    private static final int USER_GONE_TICKS = 3;

    private static class Contact {
        String nick;
        int ip;
        int silentTicks;
    }

    private final QlinkAutoDiscoverProcessor processor;
    private final Map<Long, Contact> contacts = new HashMap<Long, Contact>();
    private Timer timer;

    public QlinkContactMgr(QlinkAutoDiscoverProcessor processor) {
        this.processor = processor;
    }

    public static void onTimerTick(QlinkContactMgr mgr) {
        mgr.onTick();
    }

    /**
     * The first tick, and so the first adverts, at once.
     */
    public synchronized void start() {
        if (null == timer) {
            timer = new Timer();
            timer.schedule(new ContactMgrTask(this), 0L, TICK_INTERVAL);
        }
    }

    public synchronized void stop() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        contacts.clear();
    }

    private void onTick() {
        Set<Long> gone = new HashSet<Long>();
        synchronized (this) {
            Iterator<Map.Entry<Long, Contact>> it = contacts.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Contact> entry = it.next();
                if (++entry.getValue().silentTicks > USER_GONE_TICKS) {
                    it.remove();
                    gone.add(entry.getKey());
                }
            }
        }
        if (!gone.isEmpty()) {
            Log.info(TAG, Log.LEVEL_NORMAL, "onUserGone " + gone);
            processor.getLogicEngine().notifyEvent(QlinkLogicEngineListenser.EVT_USER_GONE, gone);
        }
        processor.sendAdverts();
    }

    /**
     * A user was heard from ip: a new one comes, a known one is kept; a new nick goes to the engine.
     */
    public void onUserSeen(long uin, String nick, int ip) {
        boolean come;
        boolean newNick;
        synchronized (this) {
            Contact contact = contacts.get(uin);
            come = (null == contact);
            if (come) {
                contact = new Contact();
                contacts.put(uin, contact);
            }
            newNick = !nick.equals(contact.nick);
            contact.nick = nick;
            contact.ip = ip;
            contact.silentTicks = 0;
        }
        if (newNick) {
            processor.getLogicEngine().setPeerNick(uin, nick);
        }
        if (come) {
            Log.info(TAG, Log.LEVEL_NORMAL, "onUserCome " + uin);
            Set<Long> uins = new HashSet<Long>();
            uins.add(uin);
            processor.getLogicEngine().notifyEvent(QlinkLogicEngineListenser.EVT_USER_COME, uins);
        }
    }

    /**
     * The address the user was last heard from; 0 for a user not heard.
     */
    public synchronized int getIp(long uin) {
        Contact contact = contacts.get(uin);
        return (null == contact) ? 0 : contact.ip;
    }
}
