/*
 * Exercises the app interface's process life: what onCreate registers, how account and exit
 * broadcasts schedule a delayed process kill, how keep locks stop and restart the live manager's
 * release timer, how nick names resolve, and how the host proxy queues its calls. Each test clears
 * the proxy singleton, installs a fresh recording host and pins the system clock. create() keeps
 * every interface it makes, so tearDown can cancel each real timer thread. Broadcasts are sent
 * with the permission string, and the main looper is drained after each one. The kill itself is
 * checked on the thread manager's looper, where it waits 900 ms. Exit tokens are built here from
 * the action, the current minute and the process list, and the receiver either accepts or rejects
 * them.
 */
package com.tencent.qlink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.format.Time;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.mobileqq.app.ThreadManager;
import com.tencent.mobileqq.pluginsdk.PluginInterface;
import com.tencent.mobileqq.pluginsdk.PluginInterfaceHelper;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qphone.base.util.MD5;

import cooperation.qlink.QlinkHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;

import mqq.app.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AccountChangeReceiver;
import unnamed.LiveExitTask;
import unnamed.ProcessExitReceiver;

/** Start, exit on the host's broadcasts, keep-alive, nick names and the host bridge. */
@RunWith(RobolectricTestRunner.class)
public class QlinkProcessLifeTest {

    private BaseApplicationImpl app;
    private PluginInterface host;
    private QlinkAppInterface appInterface;
    /**
     * Every interface made by create(), including several within one test, so tearDown can cancel
     * each release timer.
     */
    private final ArrayList<QlinkAppInterface> createdInterfaces = new ArrayList<QlinkAppInterface>();

    @Before
    public void setUp() {
        app = (BaseApplicationImpl) RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(QlinkProxyForQQ.class, "instance", null);
        host = new PluginInterface();
        PluginInterfaceHelper.hostInterface = host;
        // the clock stands 20 s into a minute, so the tokens and the broadcasts read the same minute
        SystemClock.setCurrentTimeMillis(1797417020000L);
    }

    @After
    public void tearDown() {
        // the live managers' 60 s release timers are real java.util.Timers
        for (QlinkAppInterface created : createdInterfaces) {
            Timer timer = ReflectionHelpers.getField(created.getLiveManager(), "releaseTimer");
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    private void create() {
        appInterface = new QlinkAppInterface(app, "10001");
        createdInterfaces.add(appInterface);
        appInterface.onCreate(null);
    }

    private boolean registered(Class<?> type) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // The shadow keeps wrappers, so the match is on the wrapped receiver's type.
            if (type.isInstance(w.getBroadcastReceiver())) {
                return true;
            }
        }
        return false;
    }

    private void broadcast(Intent intent) {
        // Drains the main looper so receivers have run before the caller asserts.
        app.sendBroadcast(intent, "com.qidian.permission");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The exit was scheduled: the kick receiver is gone and 900 ms later the process is killed. */
    private void assertExitScheduled(boolean scheduled) {
        ShadowProcess.clearKilledProcesses();
        // Scheduling unregisters the account receiver at once, so its absence marks a scheduled
        // exit.
        assertEquals(scheduled, !registered(AccountChangeReceiver.class));
        // Stepping 899 ms and then 1 ms proves the kill waits the full 900 ms and no less.
        shadowOf(ThreadManager.getHandler().getLooper()).idleFor(Duration.ofMillis(899));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(ThreadManager.getHandler().getLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(scheduled, ShadowProcess.wasKilled(Process.myPid()));
    }

    private static String token(ArrayList<String> list, int minutesAgo) {
        Time now = new Time();
        now.setToNow();
        // Time months count from 0, hence +1; the string is hashed, that hash is put in front of
        // the string, and the result is hashed again.
        String s = "com.tencent.process.exit" + now.year + (now.month + 1) + now.monthDay + now.hour
                + (now.minute - minutesAgo) + (list == null ? "null" : list.toString());
        return MD5.toMD5(MD5.toMD5(s) + s);
    }

    private Intent exitIntent(ArrayList<String> list, String verify) {
        Intent intent = new Intent("com.tencent.process.exit");
        intent.putStringArrayListExtra("procNameList", list);
        intent.putExtra("verify", verify);
        return intent;
    }

    @Test
    public void startRegistersReceiversAndStartsProxyAndLiveManager() {
        // Set before create so the hub picks the unread flag up at startup.
        QlinkHelper.setUnreadFileRecved("10001", true);
        create();
        assertSame(appInterface, QlinkAppInterface.instance);
        assertTrue(registered(AccountChangeReceiver.class));
        assertTrue(registered(ProcessExitReceiver.class));
        assertTrue(appInterface.getLoyalObs().hasUnreadFile());
        // the release timer started before the host interface arrived: it waited, then went out
        assertTrue(host.received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onReleaseTimerStarted"), host.received);

        int observers = appInterface.getLogicEngine().countObservers();
        // onDestroy removes exactly one engine observer and unregisters the screen and file-select
        // receivers.
        appInterface.onDestroy();
        assertEquals(observers - 1, appInterface.getLogicEngine().countObservers());
        assertFalse(registered(unnamed.ScreenStateReceiver.class));
        assertFalse(registered(unnamed.FileSelectReceiver.class));
    }

    @Test
    public void accountBroadcastsScheduleExit() {
        // The exit action is built from the package name; each pass destroys its interface so the
        // next create registers fresh receivers.
        String[] actions = { "mqq.qidian.intent.action.ACCOUNT_KICKED", "mqq.intent.action.EXIT_" + app.getPackageName(),
                "mqq.intent.action.ACCOUNT_CHANGED", "mqq.intent.action.ACCOUNT_EXPIRED", "mqq.intent.action.LOGOUT" };
        for (String action : actions) {
            create();
            broadcast(new Intent(action));
            assertExitScheduled(true);
            appInterface.onDestroy();
        }
    }

    @Test
    public void loginResumesEngineInsteadOfExiting() {
        create();
        broadcast(new Intent("mqq.intent.action.LOGIN"));
        // The engine handler is static with its own looper, which must be drained for the login to
        // reach the engine.
        Handler engineHandler = ReflectionHelpers.getStaticField(QlinkLogicEngine.class, "engineHandler");
        shadowOf(engineHandler.getLooper()).idle();
        assertEquals(10001, appInterface.getLogicEngine().getSelfUin());
        assertExitScheduled(false);
    }

    @Test
    public void validExitBroadcastSchedulesExit() {
        create();
        // A null list with a token for the current minute is accepted.
        broadcast(exitIntent(null, token(null, 0)));
        assertExitScheduled(true);
    }

    @Test
    public void exitBroadcastForThisProcessOrLastMinuteSchedulesExit() {
        create();
        ArrayList<String> list = new ArrayList<String>(Arrays.asList("other:proc", Application.getProcessName()));
        // A list naming this process, with a token one minute old, is still accepted.
        broadcast(exitIntent(list, token(list, 1)));
        assertExitScheduled(true);
    }

    @Test
    public void badStaleOrForeignExitBroadcastExitsNothing() {
        create();
        ArrayList<String> other = new ArrayList<String>(Arrays.asList("other:proc"));
        // Rejected: a non-token, an empty token, a token five minutes old, a list without this
        // process, and a token built from a different list than the one sent.
        broadcast(exitIntent(null, "not-a-token"));
        broadcast(exitIntent(null, ""));
        broadcast(exitIntent(null, token(null, 5)));
        broadcast(exitIntent(other, token(other, 0)));
        broadcast(exitIntent(other, token(null, 0)));
        assertExitScheduled(false);
    }

    @Test
    public void keepLocksStopTheReleaseTimerAndTheLastReleaseRestartsIt() {
        create();
        shadowOf(Looper.getMainLooper()).idle();
        QlinkLiveManager manager = appInterface.getLiveManager();
        QlinkLiveManager.KeepLock counted = manager.newLock("counted");
        // Counted: two acquires need two releases, and the timer stays null until the last release
        // creates it.
        counted.acquire();
        counted.acquire();
        assertNull(ReflectionHelpers.getField(manager, "releaseTimer"));
        counted.release();
        assertTrue(counted.isHeld());
        assertNull(ReflectionHelpers.getField(manager, "releaseTimer"));
        counted.release();
        assertFalse(counted.isHeld());
        Timer timer = ReflectionHelpers.getField(manager, "releaseTimer");
        assertTrue(timer != null);
        // released twice more: only logged, the timer stays the same
        counted.release();
        assertSame(timer, ReflectionHelpers.getField(manager, "releaseTimer"));

        QlinkLiveManager.KeepLock single = manager.newLock("single");
        // Not counted: one release frees the lock after any number of acquires.
        single.setRefCounted(false);
        single.acquire();
        single.acquire();
        single.release();
        assertFalse(single.isHeld());
        // The first start is the notice from create; every acquire of a free state stops the
        // timer, and every final release starts it again.
        assertEquals(Arrays.asList("onReleaseTimerStarted", "onReleaseTimerStopped", "onReleaseTimerStarted",
                "onReleaseTimerStopped", "onReleaseTimerStarted"), host.received);

        // what the timer runs once no lock is held
        new LiveExitTask(manager).run();
        assertExitScheduled(true);
    }

    @Test
    public void nickNameFromHostPropertiesElseAccount() {
        create();
        // The nick is read from the property key nickName plus uin; a uin with no property falls
        // back to itself, and null gives null.
        app.setProperty(Constants.PropertiesKey.nickName.toString() + "20002", "Bob");
        assertEquals("Bob", appInterface.getNickName("20002"));
        assertEquals("30003", appInterface.getNickName("30003"));
        assertNull(appInterface.getNickName(null));
    }

    @Test
    public void proxyQueuesRequestsUntilConnectedThenSendsInOrder() {
        create();
        QlinkProxyForQQ proxy = QlinkProxyForQQ.getInstance();
        // Calls made before the main looper drains are held; draining sends them after the
        // release-timer notice in call order, and later calls go straight out.
        proxy.setTransferType(0);
        proxy.reportEvent("0X8005CCB", 1);
        proxy.notifyWorkStopped(1);
        assertTrue(host.received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        proxy.reportClickEvent("0X8004750", 1);
        proxy.notifyGoingonTransChanged(3);
        assertEquals(Arrays.asList("onReleaseTimerStarted", "setTransferType 0", "reportEvent 0X8005CCB 1",
                "notifyWorkStopped 1", "reportClickEvent 0X8004750 1", "notifyGoingonTransChanged 3"), host.received);
        assertTrue(QlinkProxyForQQ.getPendingRequests(proxy).isEmpty());
    }

    @Test
    public void nullPluginInterfaceClearsPendingRequests() {
        // With no host interface, the queued requests, two here, are dropped when the looper
        // drains, and nothing reaches the stub.
        PluginInterfaceHelper.hostInterface = null;
        create();
        QlinkProxyForQQ proxy = QlinkProxyForQQ.getInstance();
        proxy.notifyGoingonTransChanged(2);
        assertEquals(2, QlinkProxyForQQ.getPendingRequests(proxy).size());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(QlinkProxyForQQ.getPendingRequests(proxy).isEmpty());
        assertTrue(host.received.isEmpty());
    }
}
