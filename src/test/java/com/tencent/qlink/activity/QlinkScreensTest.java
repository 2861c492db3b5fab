package com.tencent.qlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.mobileqq.app.FaceServer;
import com.tencent.mobileqq.app.QQAppInterface;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.R;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.data.QlinkSharedPref;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.util.QlinkUIUtil;

import cooperation.qlink.QlAndQQInterface;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the plug-in's screens under Robolectric against a real QlinkLogicEngine. Each test starts
 * from a fresh app interface and opens screens with Robolectric.buildActivity. It feeds the engine
 * fake peers and messages through notifyEvent and addMessages, then drains the main looper,
 * because listener callbacks arrive as main-looper posts. Clicks stand in for the user, and the
 * tests read results from view visibility, started intents, dialogs and the hub's stored state.
 * tearDown stops the engine and waits on its task queue before the next test.
 */
@RunWith(RobolectricTestRunner.class)
public class QlinkScreensTest {
    private QlinkAppInterface app;
    private QlinkLogicEngine engine;

    @Before
    public void setUp() {
        // This is set before the app interface exists, so anything that reads the property during
        // onCreate or later sees a fixed loopback address.
        System.setProperty("qlink.local.ip", "127.0.0.41");
        // As the host does: the app interface for the account, then onCreate.
        app = new QlinkAppInterface((BaseApplicationImpl) RuntimeEnvironment.getApplication(), "10001");
        app.onCreate(null);
        engine = app.getLogicEngine();
    }

    @After
    public void tearDown() throws Exception {
        // The latch opens once the engine has run a task posted after stopWork, so the test ends
        // only when the engine's queue has reached that point. If that takes more than 5 seconds,
        // the test fails.
        engine.stopWork();
        CountDownLatch done = new CountDownLatch(1);
        QlinkLogicEngine.postTask(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * Polls every 20 ms for up to 5 seconds, draining the main looper before each sleep so that
     * posted callbacks can change the condition. The final assert fails the test if the deadline
     * passed first.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Builds a received-file message of 2048 bytes under /sdcard from the given sender, set to
     * status 103, which the transfer screen shows with the waiting-to-receive text.
     */
    private static QlinkMessage waitingFile(long msgId, long sender, String name) {
        QlinkMessage.NBFileSendInfo info = new QlinkMessage.NBFileSendInfo();
        info.setName(name);
        info.setSize(2048);
        info.setFilePath("/sdcard/" + name);
        QlinkMessage msg = new QlinkMessage(msgId, 0, sender, info);
        msg.setStatus(103);
        return msg;
    }

    private QlinkRecvDefaultActivity openFirstScreen() {
        QlinkRecvDefaultActivity a = Robolectric.buildActivity(QlinkRecvDefaultActivity.class).setup().get();
        // The scan panel's runnable starts the search 200 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return a;
    }

    @Test
    public void firstScreenSearchesAndSwitchesBetweenReceiveAndSend() {
        QlinkRecvDefaultActivity a = openFirstScreen();
        assertTrue(engine.isWorking());
        assertTrue(QlinkRecvDefaultActivity.isQrShown(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.qlink_qr_panel).getVisibility());

        // Send mode hides the scan panel behind the QR code, makes its own button unclickable so a
        // second tap does nothing, and switches the root to the second background colour.
        a.findViewById(R.id.qlink_send_mode_btn).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.qlink_qr_code).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.qlink_qr_panel).getVisibility());
        assertFalse(a.findViewById(R.id.qlink_send_mode_btn).isClickable());
        assertEquals(a.getColor(R.color.body_back_color_2),
                ((ColorDrawable) a.findViewById(R.id.qlink_root).getBackground()).getColor());
        // In send mode a phone the search finds is listed, not joined.
        engine.notifyEvent(QlinkLogicEngineListenser.EVT_USER_COME, new HashSet<Long>(Collections.singleton(20002L)));
        idle();
        // getConnUin stays 0, so no phone was taken as the peer.
        assertEquals(0, QlinkRecvDefaultActivity.getConnUin(a));

        a.findViewById(R.id.qlink_back_to_recv).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.qlink_qr_code).getVisibility());
        assertTrue(a.findViewById(R.id.qlink_send_mode_btn).isClickable());
        assertEquals(a.getColor(R.color.body_back_color),
                ((ColorDrawable) a.findViewById(R.id.qlink_root).getBackground()).getColor());

        // The file record opens the host's record screen and clears the unread tip.
        app.getLoyalObs().setHasUnreadFile(true);
        // With the unread flag set beforehand, the click must both start the host's FILE_RECORD
        // action and clear the flag and its tip.
        a.findViewById(R.id.qlink_file_record).performClick();
        assertEquals(QlinkUIUtil.ACTION_FILE_RECORD, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(app.getLoyalObs().hasUnreadFile());
        assertEquals(View.GONE, a.findViewById(R.id.qlink_file_record_tip).getVisibility());
    }

    @Test
    public void aPhoneTappedInTheListLeadsToTheTransferScreenWhereStopEndsTheWork() {
        QlinkRecvDefaultActivity a = openFirstScreen();
        // The first phone found is joined on its own; a second one is listed.
        engine.notifyEvent(QlinkLogicEngineListenser.EVT_USER_COME, new HashSet<Long>(Arrays.asList(20002L)));
        idle();
        assertEquals(20002L, QlinkRecvDefaultActivity.getConnUin(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.qlink_connecting_panel).getVisibility());
        engine.notifyEvent(QlinkLogicEngineListenser.EVT_USER_COME, new HashSet<Long>(Arrays.asList(20003L)));
        // The name arrives as an EVT_PEER_NAME event with the uin and the name, so the listed row
        // can show Bob.
        engine.notifyEvent(QlinkLogicEngineListenser.EVT_PEER_NAME, 20003L, "Bob");
        idle();

        a.findViewById(R.id.qlink_switch_to_list).performClick();
        // Only 20003 is listed, since 20002 is the joined peer, so the first row is Bob's.
        View row = ((ViewGroup) a.findViewById(R.id.qlink_contact_list)).getChildAt(0);
        assertEquals("Bob", text(row, R.id.qlink_contact_name));
        // Tapping the row switches the peer to 20003 and shows the connecting panel again.
        row.performClick();
        assertEquals(20003L, QlinkRecvDefaultActivity.getConnUin(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.qlink_connecting_panel).getVisibility());

        // The files come: the transfer screen takes over.
        engine.addMessages(Arrays.asList(waitingFile(1, 20003L, "photo.jpg")));
        idle();
        // The transfer screen's intent carries the peer as a String along with the media flag, and
        // the first screen finishes behind it.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(QlinkTransferActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("20003", intent.getStringExtra("_UIN_"));
        assertTrue(intent.getBooleanExtra("_RECV_MEDIAFILE_", false));
        assertTrue(a.isFinishing());

        QlinkTransferActivity t = Robolectric.buildActivity(QlinkTransferActivity.class, intent).setup().get();
        ListView list = t.findViewById(R.id.qlink_transfer_list);
        // There are two items for one file; the file is read at position 1, so position 0 holds
        // another row.
        assertEquals(2, list.getAdapter().getCount());
        View fileRow = list.getAdapter().getView(1, null, list);
        assertEquals("photo.jpg", text(fileRow, R.id.qlink_transfer_files_name));
        assertEquals(t.getString(R.string.strWaitingToReceive), text(fileRow, R.id.qlink_transfer_files_status));
        // the row bound again for a status with no text (105 when receiving) keeps no stale text
        ((QlinkMessage) list.getAdapter().getItem(1)).setStatus(105);
        assertEquals("", text(list.getAdapter().getView(1, fileRow, list), R.id.qlink_transfer_files_status));
        ((QlinkMessage) list.getAdapter().getItem(1)).setStatus(103);

        // A photo came, so the save dialog asks first; the answer is kept.
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        // The box is ticked before the positive button is pressed, so the stored choice is
        // selected. As in QlinkUtil.applySaveSetting, the album prompt becomes the negation of
        // that choice: selected true gives isNeedPromptSaveToAlbum false.
        t.saveCheckBox.setChecked(true);
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(QlinkSharedPref.getInstance().isSaveDialogShown());
        assertTrue(QlinkSharedPref.getInstance().isSaveSelected());
        assertFalse(app.getLoyalObs().isNeedPromptSaveToAlbum());

        // A file still waits, so Stop asks first; confirming stops the engine and leaves.
        t.findViewById(R.id.qlink_transfer_stop).performClick();
        QQCustomDialog stop = (QQCustomDialog) ShadowDialog.getLatestDialog();
        // The right button confirms: the engine stops, the screen finishes, and the hub records
        // that it is no longer on the transfer page.
        stop.getRightButton().performClick();
        assertFalse(engine.isWorking());
        assertTrue(t.isFinishing());
        assertFalse(app.getLoyalObs().isInTransPage());
    }

    @Test
    public void leavingWhileConnectingAsksAndStayKeepsTheScreen() {
        QlinkRecvDefaultActivity a = openFirstScreen();
        engine.notifyEvent(QlinkLogicEngineListenser.EVT_USER_COME, new HashSet<Long>(Arrays.asList(20002L)));
        idle();
        a.onBackPressed();
        QQCustomDialog exit = (QQCustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The left button closes the dialog and the screen stays.
        exit.getLeftButton().performClick();
        idle();
        assertFalse(exit.isShowing());
        assertFalse(a.isFinishing());

        // The second back press brings up the dialog again, and its right button leaves the screen
        // and stops the engine.
        a.onBackPressed();
        ((QQCustomDialog) ShadowDialog.getLatestDialog()).getRightButton().performClick();
        assertTrue(a.isFinishing());
        assertFalse(engine.isWorking());
    }

    @Test
    public void receivingFromAnIphoneShowsTheHotspotAndCancelCloses() throws Exception {
        QlinkRecvDefaultActivity a = openFirstScreen();
        // The iPhone button starts the prepare screen instead of changing this one.
        a.findViewById(R.id.qlink_recv_iphone).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(QlinkRecvPrepareActivity.class.getName(), intent.getComponent().getClassName());

        QlinkRecvPrepareActivity p = Robolectric.buildActivity(QlinkRecvPrepareActivity.class, intent).setup().get();
        // The hotspot name shows asynchronously, so the test polls with await instead of a single
        // idle.
        await(() -> p.wifiNameText.getVisibility() == View.VISIBLE);
        assertTrue(p.wifiNameText.getText().toString().startsWith(QlinkRecvPrepareActivity.SSID_PREFIX));
        assertTrue(app.getLoyalObs().getWorkState().mForIphone);

        p.findViewById(R.id.qlink_prepare_cancel).performClick();
        assertTrue(p.isFinishing());
        assertFalse(engine.isWorking());
    }

    @Test
    public void headsAndTheHostsNamesComeFromTheHub() throws Exception {
        // A face file exists for 20002 before the screen opens but none for 20003, so at first
        // only the joined peer gets a bitmap avatar.
        File face = new File(QQAppInterface.getFaceFilePath("20002"));
        face.getParentFile().mkdirs();
        face.createNewFile();
        QlinkRecvDefaultActivity a = openFirstScreen();
        engine.notifyEvent(QlinkLogicEngineListenser.EVT_USER_COME, new HashSet<Long>(Arrays.asList(20002L)));
        engine.notifyEvent(QlinkLogicEngineListenser.EVT_USER_COME, new HashSet<Long>(Arrays.asList(20003L)));
        idle();
        assertTrue(a.findViewById(R.id.qlink_peer_avatar).getBackground() instanceof BitmapDrawable);
        View row = ((ViewGroup) a.findViewById(R.id.qlink_contact_list)).getChildAt(0);
        assertFalse(row.findViewById(R.id.qlink_contact_avatar).getBackground() instanceof BitmapDrawable);

        // The host's face service answers later; the name the host sends shows too.
        new File(QQAppInterface.getFaceFilePath("20003")).createNewFile();
        // This is called directly, standing in for the host's face service answering, after the
        // face file for 20003 exists; the row then switches to a bitmap.
        FaceServer.requestFaces(a, new ArrayList<String>(Arrays.asList("20003")));
        QlAndQQInterface.UserInfo info = new QlAndQQInterface.UserInfo();
        info.uin = "20003";
        info.nick = "Carol";
        // The nick the host sends for 20003 replaces the uin shown as the row's name.
        app.getLoyalObs().onUserInfoChanged(info);
        idle();
        assertTrue(row.findViewById(R.id.qlink_contact_avatar).getBackground() instanceof BitmapDrawable);
        assertEquals("Carol", text(row, R.id.qlink_contact_name));
    }

    @Test
    public void backToReceivingShowsTheScanPanelAgain() {
        QlinkRecvDefaultActivity a = openFirstScreen();
        a.findViewById(R.id.qlink_send_mode_btn).performClick();
        a.findViewById(R.id.qlink_back_to_recv).performClick();
        // After the round trip through send mode, the scan panel that send mode hid is visible
        // again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.qlink_qr_panel).getVisibility());
    }

    @Test
    public void thePhoneJoinedFirstIsListedAgainWhenAnotherIsTapped() {
        QlinkRecvDefaultActivity a = openFirstScreen();
        engine.notifyEvent(QlinkLogicEngineListenser.EVT_USER_COME, new HashSet<Long>(Arrays.asList(20002L)));
        engine.notifyEvent(QlinkLogicEngineListenser.EVT_USER_COME, new HashSet<Long>(Arrays.asList(20003L)));
        idle();
        ViewGroup list = a.findViewById(R.id.qlink_contact_list);
        // Tapping 20003 makes it the peer and moves 20002 back into the list as the second row,
        // named by its uin because no name was sent for it.
        list.getChildAt(0).performClick();
        assertEquals(20003L, QlinkRecvDefaultActivity.getConnUin(a));
        assertEquals("20002", text(list.getChildAt(1), R.id.qlink_contact_name));
    }

    @Test
    public void theTransferScreenOpenedAfterTheLastFileEndedShowsTheFinishDialog() {
        // The hub is put into a receive session with peer 20002 before any screen opens.
        app.getLoyalObs().startRecv("20002", "Bob", true, 1234, "Qlink_1234");
        QlinkMessage msg = waitingFile(1, 20002L, "done.txt");
        // The status is set to 122 before the message reaches the engine, and with that the
        // transfer screen shows its finish dialog during setup.
        msg.setStatus(122);
        engine.addMessages(Arrays.asList(msg));
        idle();
        Robolectric.buildActivity(QlinkTransferActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theHubsFinishBroadcastClosesAScreen() {
        QlinkRecvDefaultActivity a = openFirstScreen();
        // Once the looper is drained, the hub's finish broadcast reaches the open screen and the
        // screen finishes.
        app.getLoyalObs().sendFinishBroadcast();
        idle();
        assertTrue(a.isFinishing());
        // The screen holds the same app interface the test built.
        assertSame(app, a.appInterface);
    }
}
