/*
 * Drives the observer hub that a freshly created app interface exposes, under Robolectric, with a
 * recording host stub standing in for the host side. The tests cover several areas: how the hub
 * merges work state and forwards it to the host, how it hands send, receive and stop to the logic
 * engine, how it fans callbacks out to observers and dialog listeners, how it turns engine events
 * into state codes and dialogs, and how it shows finish dialogs. Before each test, setUp clears
 * the proxy singleton, installs the host stub, creates the interface and drains the main looper,
 * and only then fetches the engine and hub and registers the Recorder. Many steps call idle()
 * because the hub and engine post their work to the main looper, so an assertion made before
 * draining sees old state. tearDown cancels the live manager's release timer, which runs on its
 * own java.util.Timer thread and not on the looper.
 */
package com.tencent.qlink.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.mobileqq.app.QQAppInterface;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.mobileqq.pluginsdk.PluginInterface;
import com.tencent.mobileqq.pluginsdk.PluginInterfaceHelper;
import com.tencent.qlink.R;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;

import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.QlAndQQInterface.WorkState;
import cooperation.qlink.QlinkHelper;
import cooperation.qlink.QlinkStandardDialogActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

/** The observer hub, as the program creates it from QlinkAppInterface. */
@RunWith(RobolectricTestRunner.class)
public class QlinkLoyalObsTest {

    private BaseApplicationImpl app;
    private PluginInterface host;
    private QlinkAppInterface appInterface;
    private QlinkLogicEngine engine;
    private QlinkLoyalObs obs;
    /**
     * Shared by every Recorder callback; JUnit makes a new test instance per method, so each test
     * starts with an empty list.
     */
    private final List<String> got = new ArrayList<String>();

    /** Records what each Cb callback gets. */
    class Recorder extends QlinkLoyalObs.Cb {
        /**
         * Each callback appends its own numeric tag and one argument, so a test can assert both
         * which callbacks ran and their order from this one list.
         */
        public void onUserInfo(QlAndQQInterface.UserInfo i) { got.add("2 " + i.uin); }
        public void onDialogClick(QlAndQQInterface.DailogClickInfo i) { got.add("3 " + i.type); }
        public void onFileTransfer(QlAndQQInterface.InsertFMFileInfo i) { got.add("4 " + i.filePath); }
        public void onBooleanValue(boolean v) { got.add("5 " + v); }
        public void onBackground() { got.add("6"); }
        public void onForeground() { got.add("7"); }
        public void onStringPair(String k, String v) { got.add("8 " + k); }
        public void onBundle(Bundle b) { got.add("9 " + b.getString("k")); }
        public void onIntValue(int s) { got.add("10 " + s); }
    }

    @Before
    public void setUp() {
        app = (BaseApplicationImpl) RuntimeEnvironment.getApplication();
        // Clears the proxy singleton so that the interface created below builds a new proxy bound
        // to this test's host stub, not one left from an earlier test.
        ReflectionHelpers.setStaticField(QlinkProxyForQQ.class, "instance", null);
        host = new PluginInterface();
        // Installed before onCreate so the proxy created there can reach this stub.
        PluginInterfaceHelper.hostInterface = host;
        appInterface = new QlinkAppInterface(app, "10001");
        appInterface.onCreate(null);
        // Drains what onCreate posted, including the release-timer notice to the host, so
        // host.received and the engine start from a settled state.
        idle();
        engine = appInterface.getLogicEngine();
        obs = appInterface.getLoyalObs();
        // Registered after creation, so nothing sent during startup lands in got.
        obs.addObserver(new Recorder());
    }

    /**
     * The release timer's thread is outside the looper's control, so it must be cancelled here or
     * it outlives the test.
     */
    @After
    public void tearDown() {
        ((Timer) ReflectionHelpers.getField(appInterface.getLiveManager(), "releaseTimer")).cancel();
    }

    private void idle() {
        // Runs every task already queued on the main looper without moving the clock forward, so
        // delayed work such as the ten second stop stays pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WorkState ws() {
        return obs.getWorkState();
    }

    private void event(int code, Object... args) {
        // Listeners apply the resulting state on the main thread, so the looper is drained before
        // the caller reads the work state.
        engine.notifyEvent(code, args);
        idle();
    }

    /**
     * Builds a message with peer 20002 and the given status and size; tests only compare what the
     * hub does with status 111 or 122, e.g. one message of status 122 and size 100 gives one
     * recorded message and a total of 100 at stop.
     */
    private QlinkMessage message(long id, int status, long size) {
        QlinkMessage.NBFileSendInfo info = new QlinkMessage.NBFileSendInfo();
        info.setSize(size);
        QlinkMessage msg = new QlinkMessage(id, 0, 20002L, info);
        msg.setStatus(status);
        return msg;
    }

    private Intent startedDialog() {
        // Each call consumes one started activity from the shadow queue; with none pending the
        // intent is null and getComponent throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(QlinkStandardDialogActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String file(String path) throws Exception {
        // Creates the parent directories and an empty file so that the hub's existence checks on
        // this path succeed.
        File f = new File(path);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f.getPath();
    }

    @Test
    public void workStateMergesAndGoesToHostOnlyOnChange() {
        // A new state is forwarded at once as a sendWorkState line, which is the last entry the
        // host received.
        obs.updateWorkState(new WorkState(true, 21, "20002", "Bob", 1, 0, false));
        int sent = host.received.size();
        assertTrue(host.received.get(sent - 1).startsWith("sendWorkState WorkState[working=true state=21 peerUin=20002"));
        // Only the case of the nick differs, and the host receives nothing more, so that
        // difference does not count as a change.
        obs.updateWorkState(new WorkState(true, 21, "20002", "BOB", 1, 0, false));
        assertEquals(sent, host.received.size());
    }

    @Test
    public void sendRecvAndStopHandOnToEngineAndRecordOnStop() {
        obs.prepareSend(1234, "c1pherKey", "ssid", false);
        // the host's cipher key is never written to the log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg.contains("c1pherKey"));
        }
        assertTrue(engine.isWorking());
        // prepareSend puts the engine to work and sets mode 1; startRecv below sets mode 2.
        assertEquals(1, ws().mMode);
        obs.startSend(false, "20002", "Bob");
        assertEquals(21, ws().mState);
        obs.stopWork();
        // send mode: nothing recorded
        assertTrue(obs.getRecordInfoOnStop().recordedMsgs.isEmpty());
        assertFalse(engine.isWorking());
        // Stopping also tells the host transfer type 0 and work stopped 1.
        assertTrue(host.received.containsAll(Arrays.asList("setTransferType 0", "notifyWorkStopped 1")));

        obs.startRecv("20002", "Bob", false, 1234, "ssid");
        assertEquals(2, ws().mMode);
        assertTrue(ws().mWorking);
        event(QlinkLogicEngineListenser.EVT_CONNECTED_SUCCESS);
        assertEquals(22, ws().mState);
        // A message of status 122 and size 100 is in the store when receive mode stops, so one
        // message is recorded and totalSize is 100.
        engine.addMessages(Arrays.asList(message(1, 122, 100)));
        obs.stopWork();
        assertEquals(1, obs.getRecordInfoOnStop().recordedMsgs.size());
        assertEquals(100, obs.getRecordInfoOnStop().totalSize);
        assertFalse(ws().mWorking);
        // Stopping clears the peer as well as the working flag.
        assertNull(ws().mPeerUin);
    }

    @Test
    public void observersGetCodesOnMainThreadAndDlgListenersCodes1And2() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        obs.notifyBundle(bundle);
        obs.notifyIntValue(10);
        // Reaches the private background and foreground hooks by reflection; they must yield tags
        // 6 then 7.
        ReflectionHelpers.callInstanceMethod(appInterface, "onRunningBackground");
        assertTrue(appInterface.isInBackground());
        ReflectionHelpers.callInstanceMethod(appInterface, "onRunningForeground");
        // The hub is marked changed before each raw notify; the unknown code 99 and the null
        // argument both add nothing to got, so payloads the hub does not recognise are dropped.
        QlinkLoyalObs.markChanged(obs);
        obs.notifyObservers(new Object[] { 99, new Object[] {} });
        QlinkLoyalObs.markChanged(obs);
        obs.notifyObservers(null);
        assertEquals(Arrays.asList("9 v", "10 10", "6", "7"), got);

        // A notify from another thread is not delivered there: got still holds four entries after
        // join, and the fifth appears only once the main looper is drained.
        Thread other = new Thread(() -> obs.notifyIntValue(3));
        other.start();
        other.join();
        assertEquals(4, got.size());
        idle();
        assertEquals("10 3", got.get(4));

        final List<String> dlg = new ArrayList<String>();
        obs.addDlgListener(new QlinkLoyalObs.DlgListener() {
            public void onInt(int i) { dlg.add("int " + i); }
            public void onIntPair(int i, int j) { dlg.add("pair " + i + "," + j); }
        });
        // Code 1 with two ints goes to onIntPair, code 2 with one int goes to onInt, and another
        // code such as 7 reaches neither.
        obs.notifyDlgListeners(1, new Object[] { 3, 4 });
        obs.notifyDlgListeners(2, new Object[] { 5 });
        obs.notifyDlgListeners(7, new Object[] {});
        assertEquals(Arrays.asList("pair 3,4", "int 5"), dlg);
    }

    @Test
    public void hostCallsUserInfoDialogClicksFilesScreenAndFileSelect() throws Exception {
        QlAndQQInterface.UserInfo user = new QlAndQQInterface.UserInfo();
        user.uin = "20002";
        user.nick = "Bob";
        user.isFriend = true;
        // The user info is cached: a nick lookup returns it, and an unknown uin falls back to the
        // uin itself and is not a friend.
        obs.onUserInfoChanged(user);
        assertEquals("Bob", obs.getNickOf("20002"));
        assertTrue(obs.isMyFriend("20002"));
        assertFalse(obs.isMyFriend("30003"));
        assertEquals("30003", obs.getNickOf("30003"));

        QlAndQQInterface.DailogClickInfo click = new QlAndQQInterface.DailogClickInfo();
        // Receiving is restarted before each click; types 4 and 7 stop the work wherever the user
        // is.
        for (int type : new int[] { 4, 7, 8 }) {
            obs.startRecv("20002", "Bob", false, 1, "ssid");
            click.type = type;
            obs.onDialogClick(click);
            // type 8 stops only on the transfer page
            assertEquals(type == 8, ws().mWorking);
        }
        // The same type 8 click now stops work, because the transfer page flag is set.
        obs.setInTransPage(true);
        obs.onDialogClick(click);
        assertFalse(ws().mWorking);

        QlAndQQInterface.InsertFMFileInfo sent = new QlAndQQInterface.InsertFMFileInfo();
        sent.bSend = true;
        // A sent file does not set the account's unread flag.
        obs.onFileTransferSuccess(sent);
        assertFalse(QlinkHelper.isUnreadFileRecved("10001"));
        QlAndQQInterface.InsertFMFileInfo recv = new QlAndQQInterface.InsertFMFileInfo();
        // Each received file reaches observers and sets the unread flag, but only the image path
        // goes to the media scanner; the text file does not.
        recv.filePath = file(app.getFilesDir() + "/recv/a.jpg");
        obs.onFileTransferSuccess(recv);
        recv.filePath = file(app.getFilesDir() + "/recv/b.txt");
        obs.onFileTransferSuccess(recv);
        assertEquals(Arrays.asList(app.getFilesDir() + "/recv/a.jpg"), new ArrayList<String>(ShadowMediaScannerConnection.getSavedPaths()));
        assertTrue(QlinkHelper.isUnreadFileRecved("10001"));
        assertTrue(obs.hasUnreadFile());

        // Screen on and screen off reach observers as boolean true then false.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON), "com.qidian.permission");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF), "com.qidian.permission");
        // The file-select-over broadcast clears the pending save flag once the looper runs.
        obs.setHasPendingSave(true);
        app.sendBroadcast(new Intent("com.tencent.qlink.selectfileover"), "com.qidian.permission");
        idle();
        assertFalse(obs.hasPendingSave());
        // Of click types 4, 7 and 8, only type 4 reached observers.
        assertEquals(Arrays.asList("2 20002", "3 4", "4 " + app.getFilesDir() + "/recv/a.jpg",
                "4 " + app.getFilesDir() + "/recv/b.txt", "5 true", "5 false"), got);
    }

    @Test
    public void contactHeadsAvatarsAndDisplayName() throws Exception {
        // A face file that exists on disk wins; otherwise the head set through setHeadOf is used;
        // otherwise the result is null.
        String face = file(QQAppInterface.getFaceFilePath("20002"));
        assertEquals(face, obs.getContactHead("20002"));
        String cached = file(app.getFilesDir() + "/cache/30003.png");
        obs.setHeadOf("30003", cached);
        assertEquals(cached, obs.getContactHead("30003"));
        assertNull(obs.getContactHead("40004"));

        // The async fetch stores the found face as the head and notifies observers with a string
        // pair keyed by that uin; a uin with no face stores nothing and notifies no one.
        obs.fetchAvatarAsync("20002");
        obs.fetchAvatarAsync("40004");
        idle();
        assertEquals(face, obs.getHeadOf("20002"));
        assertNull(obs.getHeadOf("40004"));
        assertEquals(Arrays.asList("8 20002"), got);

        assertNull(obs.getPeerDisplayName());
        // The work state carries peer 20002 with no nick, so the hub's own nick table supplies the
        // name; once the engine has a nick for that peer, the engine's wins.
        obs.updateWorkState(new WorkState(true, 1, "20002", null, 2, 0, false));
        obs.setNickOf("20002", "Bob");
        assertEquals("Bob", obs.getPeerDisplayName());
        engine.setPeerNick(20002L, "Bobby");
        assertEquals("Bobby", obs.getPeerDisplayName());
    }

    @Test
    public void engineEventsSetWorkStateAndOpenDialogs() {
        obs.startRecv("20002", "Bob", false, 1, "ssid");
        // Before a connect succeeds, a disconnect only drops the working flag and opens no dialog.
        event(QlinkLogicEngineListenser.EVT_DISCONNECTED, 20002L);
        // state 1: only working drops
        assertEquals(1, ws().mState);
        assertNull(shadowOf(app).getNextStartedActivity());

        obs.startRecv("20002", "Bob", false, 1, "ssid");
        event(QlinkLogicEngineListenser.EVT_CONNECTED_SUCCESS);
        // After connect success, a disconnect opens dialog type 7 with the disconnected text and
        // tells the host going-on trans 0.
        event(QlinkLogicEngineListenser.EVT_DISCONNECTED, 20002L);
        Intent dialog = startedDialog();
        assertEquals(7, dialog.getIntExtra("str_type", 0));
        assertEquals(app.getString(R.string.qlink_disconnected), dialog.getStringExtra("_DLG_CONTENT_"));
        assertTrue(host.received.contains("notifyGoingonTransChanged 0"));

        obs.startRecv("20002", "Bob", false, 1, "ssid");
        // A connect failure off the transfer page opens dialog type 9; on the transfer page it
        // sets state 32 and opens nothing.
        event(QlinkLogicEngineListenser.EVT_CONNECT_FAILED, 3);
        assertEquals(9, startedDialog().getIntExtra("str_type", 0));
        obs.setInTransPage(true);
        event(QlinkLogicEngineListenser.EVT_CONNECT_FAILED, 3);
        assertEquals(32, ws().mState);
        assertNull(shadowOf(app).getNextStartedActivity());

        obs.updateWorkState(new WorkState(true, 31, "20002", "Bob", 2, 0, false));
        // The wait timeout changes state only from 22, to 32; state 31 is left alone.
        event(QlinkLogicEngineListenser.EVT_WAIT_COME_TIMEOUT, "t");
        assertEquals(31, ws().mState);
        obs.updateWorkState(new WorkState(true, 22, "20002", "Bob", 2, 0, false));
        event(QlinkLogicEngineListenser.EVT_WAIT_COME_TIMEOUT, "t");
        assertEquals(32, ws().mState);

        // Peer busy sets state 34 and reports a click event to the host.
        event(QlinkLogicEngineListenser.EVT_PEER_BUSY);
        assertEquals(34, ws().mState);
        assertTrue(host.received.contains("reportClickEvent 0X8004764 1"));
    }

    @Test
    public void transferEndFinishesWithDialogAndStopsTenSecondsLater() {
        obs.startRecv("20002", "Bob", false, 1, "ssid");
        event(QlinkLogicEngineListenser.EVT_CONNECTED_SUCCESS);
        // Once connected, a finished message moves state to 31 and opens dialog type 8 with count
        // 1 and flow 2048 / 1024 = 2.0KB, but work goes on.
        engine.addMessages(Arrays.asList(message(1, 122, 2048)));
        idle();
        assertEquals(31, ws().mState);
        Intent dialog = startedDialog();
        assertEquals(8, dialog.getIntExtra("str_type", 0));
        assertEquals(1, dialog.getIntExtra("param_transcount", 0));
        assertEquals("2.0KB", dialog.getStringExtra("param_jsliuliang"));
        assertTrue(dialog.getStringExtra("param_pjspeed").endsWith("B/s"));
        assertTrue(ws().mWorking);
        // Moving the clock ten seconds runs the delayed stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(ws().mWorking);
    }

    @Test
    public void stopTimerKeepsWorkWhileFilesMoveAndNoPeerMeansNoDialog() {
        // With no peer there is nothing to show, so the normal finish opens no dialog; with a
        // message of status 111 in the store, the stop timer fires after ten seconds but work
        // keeps running.
        obs.startRecv(null, null, false, 1, "ssid");
        engine.addMessages(Arrays.asList(message(1, 111, 2048)));
        QlinkLoyalObs.callNormalFinish(obs, false);
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(ws().mWorking);
        // once from the store change, once from the stop timer
        assertEquals(2, java.util.Collections.frequency(host.received, "notifyGoingonTransChanged 1"));
    }
    @Test
    public void finishDialogOneAtATimeAndFinishBroadcastsEndScreens() throws Exception {
        // A real activity gives the dialogs a window to attach to.
        QlinkBaseActivity activity = Robolectric.buildActivity(QlinkBaseActivity.class).create().get();
        obs.setNickOf("20002", "Bob");
        // Mode 1 with no nick in the state builds the send text around the nick stored through
        // setNickOf.
        obs.updateWorkState(new WorkState(false, 31, "20002", null, 1, 0, false));
        obs.showFinishDialog(activity, null, null, null, null);
        QQCustomDialog first = (QQCustomDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.qlink_finish_send_prefix) + "Bob" + app.getString(R.string.qlink_finish_send_suffix), first.getMessageView().getText().toString());
        // While one is showing, a second call reuses it and opens no new dialog.
        obs.showFinishDialog(activity, null, null, null, null);
        assertSame(first, ShadowDialog.getLatestDialog());
        // dialog click type 9 from another thread dismisses it on the main thread
        QlAndQQInterface.DailogClickInfo click = new QlAndQQInterface.DailogClickInfo();
        click.type = 9;
        Thread other = new Thread(() -> obs.onDialogClick(click));
        other.start();
        other.join();
        // The dismissal is posted to the main looper, so the dialog is still showing until it is
        // drained.
        assertTrue(first.isShowing());
        idle();
        assertFalse(first.isShowing());

        // Mode 2 builds the receive text from the nick and the receive suffix.
        obs.updateWorkState(new WorkState(false, 31, "20002", null, 2, 0, false));
        obs.showFinishDialog(activity, null, null, null, null);
        QQCustomDialog second = (QQCustomDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bob" + app.getString(R.string.qlink_finish_recv_suffix), second.getMessageView().getText().toString());
        obs.dismissDialog();
        assertFalse(second.isShowing());
        // Mode 0 with no peer shows no new finish dialog.
        obs.updateWorkState(new WorkState(false, 1, null, null, 0, 0, false));
        obs.showFinishDialog(activity, null, null, null, null);
        assertSame(second, ShadowDialog.getLatestDialog());

        // The finish-working broadcast finishes the open base activity, and the plain finish
        // broadcast finishes one created afterwards.
        obs.sendFinishWorkingBroadcast();
        idle();
        assertTrue(activity.isFinishing());
        QlinkBaseActivity other2 = Robolectric.buildActivity(QlinkBaseActivity.class).create().get();
        obs.sendFinishBroadcast();
        idle();
        assertTrue(other2.isFinishing());
    }
}
