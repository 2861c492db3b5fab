package com.tencent.qlink.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.R;
import com.tencent.qlink.activity.QlinkRecvDefaultActivity;
import com.tencent.qlink.activity.QlinkRecvPrepareActivity;
import com.tencent.qlink.activity.QlinkTransferActivity;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.util.QlinkUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QlinkRecvProcessorTest {
    /**
     * Used both by the receiver's startRecv calls and as the Sender's default answer. The Sender
     * sends its list on a scan only while its answer equals this value.
     */
    private static final int PAIR_KEY = 4321;

    private QlinkLogicEngine engine;
    private QlinkLoyalObs obs;
    private Sender sender;
    private final List<String> events = new CopyOnWriteArrayList<String>();

    /** The other phone: its own transport on another loopback address, serving the files. */
    static class Sender extends QlinkLogicProcessor {
        final QlinkJniProxy transport;
        /**
         * Not final: subclasses change it between answers to send from another uin.
         */
        long uin = 20002L;
        /**
         * Returned from getPairKey, so the accept the Sender sends carries this key rather than
         * the receiver's.
         */
        int answerPairKey = PAIR_KEY;
        /**
         * Kept in serving order. Session ids are the position plus one.
         */
        final ArrayList<QlinkMessage.NBFileSendInfo> files = new ArrayList<QlinkMessage.NBFileSendInfo>();
        /**
         * One entry per file-sync command received, as "sessionId:opType", plus "beat:uin" for
         * each heartbeat answer.
         */
        final List<String> syncs = new CopyOnWriteArrayList<String>();
        /**
         * Counts scans in a synchronized method. It is volatile so the test thread can poll it
         * without locking.
         */
        volatile int scans;

        Sender(String address) {
            super(null);
            transport = new QlinkJniProxy(address);
            // Port 9001 is the one the file URLs in serve point at.
            assertTrue(transport.start(uin, (short) 9000, (short) 9001, getTransportListener()));
            getProtocolProcessor().start();
        }

        void serve(String name, byte[] content, boolean rightMd5, boolean shared) throws Exception {
            File file = File.createTempFile("qlink", name);
            Files.write(file.toPath(), content);
            long id = files.size() + 1;
            QlinkMessage.NBFileSendInfo info = new QlinkMessage.NBFileSendInfo();
            info.setName(name);
            info.setSize(content.length);
            info.setSessionId(id);
            info.setMd5(rightMd5 ? QlinkUtil.bytesToHex(FileManagerUtil.calcMd5(file.getPath())) : "00");
            info.setUrl("http://" + QlinkNetworkUtil.intToIp(transport.getLocalIp()) + ":9001/file/" + id);
            if (shared) {
                transport.shareFile("/file/" + id, file.getPath());
            }
            files.add(info);
        }

        @Override
        public long getSelfUin() {
            return uin;
        }

        @Override
        public String getSelfMobile() {
            return "sender";
        }

        @Override
        public int getPairKey() {
            return answerPairKey;
        }

        @Override
        public QlinkJniProxy getTransport() {
            return transport;
        }

        /** Android sender: answers the receiver's scan, then sends its file list once. */
        @Override
        public synchronized void onRecvScanContactInfo(int fromIP, short fromPort, long fromUin, int domain, String processId, short mobileType, int opType, int pairKey, long cookie) {
            // Every scan is answered with an accept. scans++ runs first in the condition, so each
            // scan is counted. The file list goes out only on the first scan, and only while the
            // pair key and uin have their default values.
            getProtocolProcessor().sendAcceptCmd(fromIP, fromPort);
            if (0 == scans++ && PAIR_KEY == answerPairKey && 20002L == uin) {
                getProtocolProcessor().sendNearbyInfoRespSecretly(fromIP, fromPort, fromUin, files, null);
            }
        }

        /** iPhone sender: the receiver answered its scan; the file list follows. */
        @Override
        public void onRecvScanContactInfoRsp(int fromIP, short fromPort, long fromUin, String selfMobile, int selfDomain, int opType, int pairKey, long cookie) {
            // Sends the whole list on every scan response, with no checks.
            getProtocolProcessor().sendNearbyInfoRespSecretly(fromIP, fromPort, fromUin, files, null);
        }

        @Override
        public void onRecvConnectContactInfoRsp(int fromIP, short fromPort, long fromUin, int domain, String processId, short opType, int pairKey, long cookie) {
            // An accept arrives here. Passing processId and domain in the Rsp method's mobile and
            // domain positions makes an accept also send the file list.
            onRecvScanContactInfoRsp(fromIP, fromPort, fromUin, processId, domain, opType, pairKey, cookie);
        }

        @Override
        public void onRecvFileSyncCmd(int fromIP, short fromPort, long fromUin, long sessionId, int opType, int errorCode) {
            syncs.add(sessionId + ":" + opType);
        }

        /** The receiver's answer to a heartbeat. */
        @Override
        public void onRecvConnectContactInfo(int fromIP, short fromPort, long fromUin, int domain, String processId, short mobileType, int pairKey, long cookie) {
            syncs.add("beat:" + fromUin);
        }
    }

    /** Engines of earlier tests may still be restoring the network on this radio: wait till none ticks. */
    static void awaitQuietRadio() throws InterruptedException {
        // Up to six rounds of 1.1 s each: the log is cleared, and the method returns after the
        // first round that logs no RestoringTimer. After six busy rounds it returns anyway,
        // without failing.
        for (int i = 0; i < 6; i++) {
            ShadowLog.clear();
            Thread.sleep(1100);
            if (ShadowLog.getLogs().stream().noneMatch(item -> item.msg.contains("RestoringTimer"))) {
                return;
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        awaitQuietRadio();
        // Set before the interface and engine are created. The gateway is the address that the
        // scanning-target sender binds to, and the nearby name matches the SSID passed to
        // startRecv.
        System.setProperty("qlink.local.ip", "127.0.0.11");
        System.setProperty("qlink.wifi.gateway", "127.0.0.12");
        System.setProperty("qlink.wifi.nearby", "QlinkSender");
        QlinkAppInterface app = new QlinkAppInterface((BaseApplicationImpl) RuntimeEnvironment.getApplication(), "10001");
        engine = app.getLogicEngine();
        obs = app.getLoyalObs();
        engine.addObserver(new QlinkLogicEngineListenser() {
            @Override
            public void onConnectFailed(int errCode) {
                events.add("failed" + errCode);
            }

            @Override
            public void onRecvFinished() {
                events.add("finished");
            }

            @Override
            public void onConnectedPeerBusy() {
                events.add("busy");
            }

            @Override
            public void onCreateApSuccess(String ssid) {
                events.add("ap " + ssid);
            }
        });
    }

    /**
     * The sender's transport stops first, so it does not answer while the engine stops. The wait
     * for a posted task lets the stop work run before the next test.
     */
    @After
    public void tearDown() throws Exception {
        if (null != sender) {
            sender.transport.stop();
        }
        engine.stopWork();
        CountDownLatch done = new CountDownLatch(1);
        QlinkLogicEngine.postTask(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * Same polling as elsewhere: the main looper is idled every 20 ms until the condition holds or
     * the time runs out.
     */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Status of each transfer message, in the engine's list order.
     */
    private List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<Integer>();
        for (QlinkMessage msg : engine.getTransferMessages()) {
            statuses.add(msg.getStatus());
        }
        return statuses;
    }

    /**
     * A received file must have status 122, and its saved copy at the local path must hold exactly
     * the served content.
     */
    private static void assertReceived(QlinkMessage msg, String content) throws Exception {
        assertEquals(122, msg.getStatus());
        assertEquals(content, new String(Files.readAllBytes(new File(msg.getFileSendInfo().getFilePath()).toPath())));
    }

    @Test
    public void receivesFromAnAndroidSender() throws Exception {
        sender = new Sender("127.0.0.12");
        // Two good files, one with a wrong md5 and one whose URL was never shared. Only the first
        // two should end with status 122.
        sender.serve("a.txt", "first file".getBytes(), true, true);
        sender.serve("b.jpg", "second file, a little longer".getBytes(), true, true);
        sender.serve("bad-md5.txt", "third".getBytes(), false, true);
        sender.serve("gone.txt", "fourth".getBytes(), true, false);

        obs.startRecv("20002", "sender", false, PAIR_KEY, "QlinkSender");
        await(() -> events.contains("finished"), 15000);

        List<QlinkMessage> msgs = engine.getTransferMessages();
        assertEquals(Arrays.asList(122, 122, 104, 104), statuses());
        assertReceived(msgs.get(0), "first file");
        assertReceived(msgs.get(1), "second file, a little longer");
        assertEquals(20002L, msgs.get(0).getSenderUin());
        assertEquals(4, engine.getTransferCount());
        assertEquals(2, engine.getFinishedCount());
        assertEquals(0, engine.getTransferingCount());
        // Only completed files count toward the total size: "first file" is 10 bytes and "second
        // file, a little longer" is 28.
        assertEquals(10 + 28, engine.getTotalSize());
        assertTrue(engine.getAverageSpeed() > 0);
        // The sender heard: started and done for the good files, failed for the others.
        await(() -> sender.syncs.size() == 8, 2000);
        assertEquals(Arrays.asList("1:1", "1:2", "2:1", "2:2", "3:1", "3:3", "4:1", "4:3"), sender.syncs);
        // The sender's heartbeat is answered.
        sender.getProtocolProcessor().sendConnectContactInfo(QlinkNetworkUtil.ipToInt("127.0.0.11"), (short) 9000,
                10001L, "trace", 1, (short) 0, PAIR_KEY, 0L);
        await(() -> sender.syncs.contains("beat:10001"), 2000);
    }

    @Test
    public void aBusySenderEndsTheReceive() throws Exception {
        sender = new Sender("127.0.0.12") {
            @Override
            public synchronized void onRecvScanContactInfo(int fromIP, short fromPort, long fromUin, int domain, String processId, short mobileType, int opType, int pairKey, long cookie) {
                // Replies to the scan with an exit carrying opType 1 instead of an accept. The
                // receiver must report busy and move its work state to 34.
                getProtocolProcessor().sendExitCmd(fromIP, fromPort, 1, 0L);
            }
        };
        obs.startRecv("20002", "sender", false, PAIR_KEY, "QlinkSender");
        await(() -> events.contains("busy"), 5000);
        assertEquals(34, obs.getWorkState().mState);
    }

    @Test
    public void receivesFromAPeerFoundOnTheDefaultPage() throws Exception {
        sender = new Sender("127.0.0.12");
        sender.serve("e.txt", "found nearby".getBytes(), true, true);
        sender.serve("f.txt", "found nearby too".getBytes(), true, true);
        Robolectric.buildActivity(QlinkRecvDefaultActivity.class).setup();
        // The peer's dispose command, as the discovery processor hands it on.
        Bundle data = new Bundle();
        data.putInt("_new_pair_key", PAIR_KEY);
        data.putString("_ssid_", "QlinkSender");
        data.putString("_nick_", "sender");
        // Feeds the engine the same dispose event and bundle keys that discovery produces. With
        // the default page open, this starts the receive without a startRecv call.
        engine.notifyEvent(QlinkLogicEngineListenser.EVT_DISPOSE_USER, 20002L, 0, data);
        await(() -> events.contains("finished"), 15000);

        List<QlinkMessage> msgs = engine.getTransferMessages();
        assertReceived(msgs.get(0), "found nearby");
        assertReceived(msgs.get(1), "found nearby too");
        assertEquals("20002", obs.getWorkState().mPeerUin);
    }

    @Test
    public void receivesFromAnIphoneThroughOwnHotspot() throws Exception {
        sender = new Sender("127.0.0.13");
        sender.serve("c.txt", "from the iphone".getBytes(), true, true);
        sender.serve("d.txt", "second from the iphone".getBytes(), true, true);

        // The true flag together with the SSID makes the receiver create a hotspot. The sender
        // waits for the ap event before it scans.
        obs.startRecv("20002", "iphone", true, PAIR_KEY, "QlinkIphone");
        await(() -> events.contains("ap QlinkIphone"), 5000);
        // The iPhone joined the hotspot and scans for this phone.
        sender.getProtocolProcessor().sendScanContactInfo(QlinkNetworkUtil.ipToInt("127.0.0.11"), (short) 9000,
                10001L, "iphone", 0, (short) 2, PAIR_KEY, 0L);
        await(() -> events.contains("finished"), 15000);

        List<QlinkMessage> msgs = engine.getTransferMessages();
        assertReceived(msgs.get(0), "from the iphone");
        assertReceived(msgs.get(1), "second from the iphone");
        assertEquals(2, engine.getFinishedCount());
        assertEquals("iphone", engine.getNickName(20002L));
    }

    @Test
    public void anIphoneReceiveFromThePrepareScreenNamesTheSender() throws Exception {
        sender = new Sender("127.0.0.13");
        sender.serve("h.txt", "named".getBytes(), true, true);
        QlinkRecvPrepareActivity p = Robolectric.buildActivity(QlinkRecvPrepareActivity.class).setup().get();
        await(() -> p.wifiNameText.getVisibility() == View.VISIBLE, 5000);
        // The pair key is the part of the shown network name after SSID_PREFIX. For a shown name
        // of SSID_PREFIX followed by 1234, the scan carries 1234.
        int pairKey = Integer.parseInt(p.wifiNameText.getText().toString().substring(QlinkRecvPrepareActivity.SSID_PREFIX.length()));
        sender.getProtocolProcessor().sendScanContactInfo(QlinkNetworkUtil.ipToInt("127.0.0.11"), (short) 9000,
                10001L, "iphone", 0, (short) 2, pairKey, 0L);
        await(() -> events.contains("finished"), 15000);
        shadowOf(Looper.getMainLooper()).idle();
        // The host's finish prompt, then the transfer screen, opened after the last file ended.
        assertEquals("iphone", shadowOf(p).getNextStartedActivity().getStringExtra("param_nick"));
        QlinkTransferActivity t = Robolectric.buildActivity(QlinkTransferActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
        assertEquals("Receiving from iphone", ((TextView) t.findViewById(R.id.qlink_transfer_peer)).getText().toString());
        assertEquals("iphone has finished sending files to you.",
                ((QQCustomDialog) ShadowDialog.getLatestDialog()).getMessageView().getText().toString());
    }

    @Test
    public void aReceiveStoppedWhileScanningLeavesTheNextOneAlone() throws Exception {
        sender = new Sender("127.0.0.12");
        sender.serve("g.txt", "after a stop".getBytes(), true, true);
        // A wrong answer key means the first receive never gets a file list. It only produces
        // scans.
        sender.answerPairKey = PAIR_KEY + 1;
        obs.startRecv("20002", "sender", false, PAIR_KEY, "QlinkSender");
        await(() -> sender.scans > 0, 5000);
        // The stop happens after at least one scan, so the receive is stopped while it is still
        // scanning.
        obs.stopWork();
        // The stop runs on the engine thread; a scan sent before it may still be on its way.
        CountDownLatch stopped = new CountDownLatch(1);
        QlinkLogicEngine.postTask(stopped::countDown);
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        // Gives a scan already sent by the stopped receive time to arrive before the Sender is
        // reset.
        Thread.sleep(300);
        // Reset under the Sender's lock, so a late onRecvScanContactInfo never sees the new key
        // with the old count.
        synchronized (sender) {
            sender.answerPairKey = PAIR_KEY;
            sender.scans = 0;
        }
        obs.startRecv("20002", "sender", false, PAIR_KEY, "QlinkSender");
        // Past the time the stopped receive's scans would have run out.
        Thread.sleep((QlinkLogicEngine.MAX_SCAN_TRIES + 2) * QlinkLogicEngine.SCAN_INTERVAL);
        await(() -> events.contains("finished"), 15000);
        assertEquals(Arrays.asList("finished"), events);
        assertReceived(engine.getTransferMessages().get(0), "after a stop");
    }

    @Test
    public void failsWithoutTargetAndWhenWifiJoinFails() throws Exception {
        // With no target, the receive fails with -101 and the processor is left in state 8.
        engine.startRecv(PAIR_KEY, null);
        QlinkLogicProcessor processor = QlinkLogicEngine.getProcessor(engine);
        await(() -> events.contains("failed-101"), 5000);
        assertEquals(8, processor.state);

        // A name the radio cannot carry: the supplicant cannot even add the network.
        obs.startRecv("20002", "sender", false, PAIR_KEY, "QlinkSenderWithANameFarTooLongForWifi");
        // The second event, after the first failure, must be failed10.
        await(() -> events.size() == 2, 5000);
        assertEquals("failed10", events.get(1));
    }

    @Test
    public void repliesWithAnotherPairKeyOrUinAreIgnoredUntilTheTriesRunOut() throws Exception {
        sender = new Sender("127.0.0.12") {
            @Override
            public synchronized void onRecvScanContactInfo(int fromIP, short fromPort, long fromUin, int domain, String processId, short mobileType, int opType, int pairKey, long cookie) {
                // Every other answer carries another pair key, the rest come from another uin.
                answerPairKey = (0 == scans % 2) ? PAIR_KEY + 1 : PAIR_KEY;
                uin = (0 == scans % 2) ? 20002L : 20003L;
                super.onRecvScanContactInfo(fromIP, fromPort, fromUin, domain, processId, mobileType, opType, pairKey, cookie);
            }
        };
        obs.startRecv("20002", "sender", false, PAIR_KEY, "QlinkSender");
        await(() -> events.contains("failed0"), (QlinkLogicEngine.MAX_SCAN_TRIES + 4) * QlinkLogicEngine.SCAN_INTERVAL);
        // The receiver keeps scanning until its tries run out, so the sender sees MAX_SCAN_TRIES +
        // 1 scans. The log must show both kinds of rejection, and no transfer is created.
        assertEquals(QlinkLogicEngine.MAX_SCAN_TRIES + 1, sender.scans);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("pairKey is miss match")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("not equels connect uin")));
        assertTrue(engine.getTransferMessages().isEmpty());
    }
}
