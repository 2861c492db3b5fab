/*
 * Runs the sending side of the engine end to end against an in-process receiver that speaks the
 * same protocol from a second loopback address. setUp builds the app and engine, records each
 * engine listener callback as a string in events, and creates the receiver. The receiver scans the
 * sender, is accepted, fetches each offered file over HTTP, checks its md5 and reports the outcome
 * with file sync commands. The tests then compare the engine's per-message statuses and counters,
 * polling with await. tearDown stops the engine and waits until a task posted after that has run,
 * and only then closes the receiver's transport.
 */
package com.tencent.qlink.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.util.QlinkUtil;

import cooperation.qlink.QlAndQQInterface;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QlinkSendProcessorTest {
    private static final int PAIR_KEY = 5678;
    /**
     * setUp publishes this as the qlink.local.ip system property; the receiver's scans are
     * addressed to it and offered URLs are expected to begin with it.
     */
    private static final String SENDER_IP = "127.0.8.1";

    private QlinkLogicEngine engine;
    private QlinkLoyalObs obs;
    private Receiver receiver;
    /**
     * Filled from engine callbacks on other threads while the test thread polls it, hence the
     * copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    /** The receiving phone on another loopback address: scans, downloads and tells the sender. */
    static class Receiver extends QlinkLogicProcessor {
        /**
         * A second loopback address, so sender and receiver can both listen in one process without
         * clashing.
         */
        final QlinkJniProxy transport = new QlinkJniProxy("127.0.8.2");
        /**
         * The flags and counters are volatile because transport callbacks write or read them while
         * the test thread reads or flips them.
         */
        volatile long uin;
        volatile boolean answering = true;
        volatile boolean downloading = true;
        volatile int heartbeats;
        final List<String> accepts = new CopyOnWriteArrayList<String>();
        final List<String> received = new CopyOnWriteArrayList<String>();
        final List<String> syncs = new CopyOnWriteArrayList<String>();
        final List<QlinkMessage.NBFileSendInfo> offered = new CopyOnWriteArrayList<QlinkMessage.NBFileSendInfo>();

        Receiver() {
            super(null);
            // Transport and protocol processor are both started here, so the overrides below
            // receive packets as soon as the object exists.
            transport.start(0L, (short) 9000, (short) 9001, getTransportListener());
            getProtocolProcessor().start();
        }

        @Override
        public long getSelfUin() {
            return uin;
        }

        @Override
        public String getSelfMobile() {
            return "recv";
        }

        @Override
        public QlinkJniProxy getTransport() {
            return transport;
        }

        void scan(long asUin, int pairKey) {
            // uin is set before the scan goes out, so the accept recorded later carries the uin
            // this scan used.
            uin = asUin;
            getProtocolProcessor().sendScanContactInfo(QlinkNetworkUtil.ipToInt(SENDER_IP), (short) 0, 10001L, "recv", 0, (short) 1, pairKey, 0L);
        }

        /** The sender's accept. */
        @Override
        public void onRecvConnectContactInfoRsp(int fromIP, short fromPort, long fromUin, int domain, String processId, short opType, int pairKey, long cookie) {
            // Example: scanning as 20002 with PAIR_KEY, against a sender created with uin 10001,
            // records "20002:10001:5678".
            accepts.add(uin + ":" + fromUin + ":" + pairKey);
        }

        /** The sender's heartbeat. */
        @Override
        public void onRecvAutoDiscoverInfoRsp(int fromIP, short fromPort, long fromUin, int domain, String processId, short opType, int pairKey, long cookie) {
            // Counted even when not answering, so a test can see that a beat arrived and went
            // unanswered.
            heartbeats++;
            if (answering) {
                getProtocolProcessor().sendConnectContactInfoRsp(fromIP, fromPort, fromUin, "recv", 0, (short) 1, 0, 0L);
            }
        }

        /** Downloads each file and checks its md5; a file named fail* is reported failed anyway. */
        @Override
        public void onRecvNearbyInfo(int fromIP, short fromPort, long fromUin, ArrayList<QlinkMessage.NBFileSendInfo> files, long cookie) {
            // Every offer is recorded before any download, so offered grows even with downloading
            // off; the cancel step waits on it.
            offered.addAll(files);
            for (QlinkMessage.NBFileSendInfo info : files) {
                if (!downloading) {
                    continue;
                }
                // opType 1 goes out before the fetch; after it, opType 2 with error 0 on success,
                // otherwise 3 with error 2.
                getProtocolProcessor().sendFileSyncCmd(fromIP, fromPort, uin, info.sessionId, 1, 0, 0L);
                try {
                    File dest = File.createTempFile("recv", info.getName());
                    // Success needs the download, a matching md5 hex and a name not starting with
                    // fail, so fail.txt arrives intact but is still reported as failed.
                    boolean ok = transport.download(info.getUrl(), dest.getPath(), null)
                            && QlinkUtil.bytesToHex(FileManagerUtil.calcMd5(dest.getPath())).equals(info.getMd5())
                            && !info.getName().startsWith("fail");
                    if (ok) {
                        received.add(info.getName() + ":" + new String(Files.readAllBytes(dest.toPath())));
                    }
                    getProtocolProcessor().sendFileSyncCmd(fromIP, fromPort, uin, info.sessionId, ok ? 2 : 3, ok ? 0 : 2, 0L);
                } catch (Exception e) {
                    // The override cannot declare checked exceptions, so any failure is rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public void onRecvFileSyncCmd(int fromIP, short fromPort, long fromUin, long sessionId, int opType, int errorCode) {
            // Stored as "sessionId:opType"; the cancel step looks for the message id followed by
            // ":4".
            syncs.add(sessionId + ":" + opType);
        }

        @Override
        public void onRecvExitCmd(int fromIP, short fromPort, long fromUin, int opType) {
            syncs.add("exit:" + opType);
        }
    }

    @Before
    public void setUp() {
        System.setProperty("qlink.local.ip", SENDER_IP);
        // Uin "10001" is the sender identity the receiver sees as fromUin in its accepts and that
        // getSenderUin returns.
        QlinkAppInterface app = new QlinkAppInterface((BaseApplicationImpl) RuntimeEnvironment.getApplication(), "10001");
        engine = app.getLogicEngine();
        obs = app.getLoyalObs();
        engine.addObserver(new QlinkLogicEngineListenser() {
            @Override
            public void onCreateApSuccess(String ssid) {
                events.add("ap " + ssid);
            }

            @Override
            public void onCreateApFailed(int errCode) {
                events.add("apFailed" + errCode);
            }

            @Override
            public void onConnectedSuccess() {
                events.add("connected");
            }

            @Override
            public void onWaitComeTimeout(String uin) {
                events.add("timeout " + uin);
            }

            @Override
            public void onConnectFailed(int errCode) {
                events.add("failed" + errCode);
            }
        });
        receiver = new Receiver();
    }

    @After
    public void tearDown() throws Exception {
        // Waiting for a task posted after stopWork means the engine queue has reached that point
        // before the receiver's transport closes and the next test begins.
        engine.stopWork();
        CountDownLatch done = new CountDownLatch(1);
        QlinkLogicEngine.postTask(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        receiver.transport.stop();
    }

    /**
     * Polls every 20 ms, idling the main looper each round so posted callbacks run; the final
     * assertTrue fails the test if the deadline passed with the condition still false.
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
     * One status per message, in the order getTransferMessages returns them, which the assertions
     * take to be the order of the paths given to sendFiles.
     */
    private List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<Integer>();
        for (QlinkMessage msg : engine.getTransferMessages()) {
            statuses.add(msg.getStatus());
        }
        return statuses;
    }

    private static String file(String name, String content) throws Exception {
        // Each file gets its own temp directory so it keeps exactly the given name, which the
        // receiver's fail check and the received entries depend on.
        File file = new File(Files.createTempDirectory("send").toFile(), name);
        Files.write(file.toPath(), content.getBytes());
        return file.getPath();
    }

    private void sendFiles(String... paths) {
        engine.sendFiles(new QlAndQQInterface.SendFileInfos(new ArrayList<String>(Arrays.asList(paths))));
    }

    @Test
    public void sendsFilesToTheReceiverThatScans() throws Exception {
        // Opens the hotspot under pairing key PAIR_KEY; success shows up in events as "ap
        // QlinkSendAP".
        obs.prepareSend(PAIR_KEY, null, "QlinkSendAP", false);
        await(() -> events.contains("ap QlinkSendAP"), 5000);
        // A receiver of another pairing is not answered.
        receiver.scan(20004L, PAIR_KEY + 1);
        // Names 20002 as the receiver, so only a scan from that uin should connect.
        obs.startSend(false, "20002", "recv");
        receiver.scan(20002L, PAIR_KEY);
        await(() -> events.contains("connected") && !receiver.accepts.isEmpty(), 5000);
        // Exactly one accept: the earlier scan with PAIR_KEY + 1 got none.
        assertEquals(Arrays.asList("20002:10001:" + PAIR_KEY), receiver.accepts);

        sendFiles(file("a.txt", "first file"), file("b.jpg", "second file, a little longer"),
                file("fail.txt", "third"), "/no/such/file.txt");
        // Four messages: two delivered, fail.txt reported failed by the receiver, and a path that
        // does not exist, expected as 122, 122, 104, 101.
        await(() -> statuses().equals(Arrays.asList(122, 122, 104, 101)), 5000);

        assertEquals(Arrays.asList("a.txt:first file", "b.jpg:second file, a little longer"), receiver.received);
        assertTrue(receiver.offered.get(0).getUrl().startsWith("http://" + SENDER_IP + ":9001/file/"));
        assertEquals(4, engine.getTransferCount());
        assertEquals(2, engine.getFinishedCount());
        assertEquals(0, engine.getTransferingCount());
        // "first file" is 10 bytes and "second file, a little longer" is 28, so neither the failed
        // fail.txt nor the missing path adds to the total.
        assertEquals(10 + 28, engine.getTotalSize());
        assertEquals(10001L, engine.getTransferMessages().get(0).getSenderUin());
        // Another phone that scans now hears that the sender is busy.
        receiver.scan(20006L, PAIR_KEY);
        await(() -> receiver.syncs.contains("exit:1"), 2000);
    }

    @Test
    public void sendsOnASharedNetworkWithoutAHotspot() throws Exception {
        // startSend with no prepareSend: no hotspot is opened, and the test waits for the
        // processor to reach state 1.
        obs.startSend(false, "20002", "recv");
        await(() -> null != QlinkLogicEngine.getProcessor(engine) && 1 == QlinkLogicEngine.getProcessor(engine).state, 5000);
        // Another phone's scan is not taken; the named receiver's is, with the key it scanned with.
        receiver.scan(20005L, 4321);
        receiver.scan(20002L, 4321);
        await(() -> events.contains("connected") && !receiver.accepts.isEmpty(), 5000);
        // The accept echoes 4321, the key the receiver scanned with, not PAIR_KEY.
        assertEquals(Arrays.asList("20002:10001:4321"), receiver.accepts);
        assertFalse(QlinkWifiAP.queryWifiApEnabled());

        sendFiles(file("d.txt", "on the shared network"));
        await(() -> statuses().equals(Arrays.asList(122)), 5000);
        assertEquals(Arrays.asList("d.txt:on the shared network"), receiver.received);
    }

    @Test
    public void failsWhereTheCodeSays() throws Exception {
        // A Wi-Fi name the radio cannot carry: the hotspot does not open.
        obs.prepareSend(PAIR_KEY, null, "QlinkSendAPWithANameFarTooLongForWifi", false);
        // The overlong name yields error code 9 through onCreateApFailed.
        await(() -> events.contains("apFailed9"), 5000);

        // A receiver the host never names: answered, then dropped after MAX_KEEP_COUNT ticks.
        obs.prepareSend(PAIR_KEY, null, "QlinkSendAP", false);
        await(() -> events.contains("ap QlinkSendAP"), 5000);
        receiver.scan(20003L, PAIR_KEY);
        // Allows MAX_KEEP_COUNT seconds plus three of slack for the unnamed receiver to be
        // dropped.
        await(() -> events.contains("timeout 20003"), (QlinkLogicEngine.MAX_KEEP_COUNT + 3) * 1000L);
        assertFalse(events.contains("connected"));

        // The named receiver connects; a file is cancelled before it is fetched.
        receiver.downloading = false;
        obs.startSend(false, "20002", "recv");
        receiver.scan(20002L, PAIR_KEY);
        await(() -> events.contains("connected"), 5000);
        sendFiles(file("c.txt", "cancelled"));
        await(() -> receiver.offered.size() == 1, 5000);
        QlinkMessage msg = engine.getTransferMessages().get(0);
        engine.cancelFile(msg.getMsgId());
        await(() -> receiver.syncs.contains(msg.getMsgId() + ":4"), 5000);
        assertEquals(116, msg.getStatus());
        // After the cancel, the offered URL no longer downloads.
        assertFalse(receiver.transport.download(receiver.offered.get(0).getUrl(), File.createTempFile("gone", ".txt").getPath(), null));

        // The receiver stops answering the heartbeat. Once a beat went unanswered, rather than wait
        // MAX_TIMEOUT_COUNT seconds the count is set to that many; the next beat fails the send.
        QlinkSendProcessor processor = (QlinkSendProcessor) QlinkLogicEngine.getProcessor(engine);
        await(() -> receiver.heartbeats > 1, 3000);
        // While beats are answered the count stays at most 1.
        assertTrue(processor.mHeartbeatCount <= 1);
        receiver.answering = false;
        int beats = receiver.heartbeats;
        await(() -> receiver.heartbeats > beats, 3000);
        // Set directly from the test thread, which is why the expected failure follows within one
        // more beat rather than MAX_TIMEOUT_COUNT seconds.
        processor.mHeartbeatCount = QlinkLogicEngine.MAX_TIMEOUT_COUNT;
        await(() -> events.contains("failed2"), 3000);
        // After the heartbeat failure the processor ends in state 8, alongside the "failed2"
        // event.
        assertEquals(8, processor.state);
    }
}
