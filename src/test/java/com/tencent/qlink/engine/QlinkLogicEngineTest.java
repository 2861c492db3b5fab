/*
 * Robolectric tests for the logic engine that a QlinkAppInterface for account "10001" builds. They
 * check that public calls reach the processor on the engine's thread, that events reach listeners
 * on the main thread, that the store's counts follow each message's status, and that Wi-Fi comes
 * back after hotspot work. setUp adds an observer that records the firing thread's name and the
 * event code; tearDown stops the engine and drains its queue so that one test's posted work ends
 * before the next test starts.
 */
package com.tencent.qlink.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.core.QlinkRecvFromAndroidProcessor;
import com.tencent.qlink.core.QlinkWifiSupplicant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cooperation.qlink.QlAndQQInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QlinkLogicEngineTest {
    private BaseApplicationImpl app;
    private QlinkLogicEngine engine;
    /**
     * A copy-on-write list is used because the observer adds to it from the engine thread while
     * the test thread reads it inside await.
     */
    private final List<String> fired = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() {
        System.setProperty("qlink.local.ip", "127.0.0.21");
        app = (BaseApplicationImpl) RuntimeEnvironment.getApplication();
        engine = new QlinkAppInterface(app, "10001").getLogicEngine();
        // A plain observer hears each event on the thread that fires it.
        engine.addObserver((o, arg) -> fired.add(Thread.currentThread().getName() + ":" + ((Object[]) arg)[0]));
    }

    @After
    public void tearDown() throws Exception {
        engine.stopWork();
        drainEngine();
    }

    /**
     * Posts a latch task and waits up to 5 s for it to run, failing the test on timeout; callers
     * rely on tasks posted earlier having run by then.
     */
    private static void drainEngine() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        QlinkLogicEngine.postTask(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * Polls every 20 ms and idles the main looper on each round, so that work posted to the main
     * thread (listener calls, broadcasts) can run; after the deadline it checks once more, so a
     * timeout fails an assertion instead of hanging.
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
     * Looks for the text in every message ShadowLog has captured, including messages from earlier
     * tests unless the log has been cleared.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void publicCallsReachTheProcessorOnTheEngineThread() throws Exception {
        engine.startRecv(5, null);
        // StartRunnable runs the receive processor's start there; with no Wi-Fi name it fails -101.
        await(() -> fired.contains("QlinkLogicEngine:" + QlinkLogicEngineListenser.EVT_CONNECT_FAILED), 5000);
        assertTrue(QlinkLogicEngine.getProcessor(engine) instanceof QlinkRecvFromAndroidProcessor);
        assertTrue(engine.isWorking());

        engine.connect(20002L, "x");
        engine.connectById(20002L);
        engine.sendFiles(new QlAndQQInterface.SendFileInfos(new ArrayList<String>()));
        // These calls run on the engine thread, so their log lines exist only after the queue is
        // drained.
        drainEngine();
        assertTrue(logged("connect not supported"));
        assertTrue(logged("connectById not supported"));
        assertTrue(logged("sendFiles not supported"));

        // Stopping drops the processor, so later calls log the "is null" message instead of
        // reaching it.
        engine.stopWork();
        assertFalse(engine.isWorking());
        engine.cancelAllFiles();
        engine.connect(20002L, "x");
        drainEngine();
        assertTrue(logged("cancelAllFile but mQlinkLogicProcessor is null, maybe stop"));
        assertTrue(logged("connect but mQlinkLogicProcessor is null, maybe stop"));
    }

    /**
     * Tags each event with whether it arrived on the main looper, so tests can see which thread
     * delivered it.
     */
    static class Recorder extends QlinkLogicEngineListenser {
        final List<String> got = new ArrayList<String>();

        void add(String event) {
            got.add(event + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other"));
        }
    }

    @Test
    public void eventsReachEachListenerOnTheMainThread() throws Exception {
        Recorder failures = new Recorder() {
            @Override
            public void onConnectFailed(int errCode) {
                add("failed" + errCode);
            }

            @Override
            public void onRecvFinished() {
                add("finished");
            }
        };
        Recorder store = new Recorder() {
            @Override
            public void onMessageStoreChanged(boolean isLocalSendToAdd, ArrayList<QlinkMessage> addMsg) {
                add("store" + addMsg.size());
            }
        };
        engine.addObserver(failures);
        engine.addObserver(store);
        // Fires from a thread of its own; nothing has arrived before the idle, which shows that
        // delivery is posted to the main looper rather than made on the calling thread.
        Thread other = new Thread(() -> {
            engine.notifyFailed(7);
            engine.notifyEvent(QlinkLogicEngineListenser.EVT_RECV_FINISHED);
            engine.addMessages(Arrays.asList(new QlinkMessage(1, 0, 20002L, new QlinkMessage.NBFileSendInfo())));
        });
        other.start();
        other.join();
        assertTrue(failures.got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("failed7@main", "finished@main"), failures.got);
        assertEquals(Arrays.asList("store1@main"), store.got);
    }

    /**
     * Three messages of sizes 1000, 2000 and 3000; the counts change through setStatus alone, so
     * the engine reads the same objects that were added.
     */
    @Test
    public void storeFiguresFollowTheTransfer() {
        List<QlinkMessage> msgs = new ArrayList<QlinkMessage>();
        for (int i = 1; i <= 3; i++) {
            QlinkMessage.NBFileSendInfo info = new QlinkMessage.NBFileSendInfo();
            info.setSize(1000L * i);
            msgs.add(new QlinkMessage(i, 0, 20002L, info));
        }
        engine.addMessages(msgs);
        assertEquals(3, engine.getPendingCount());
        assertEquals(3, engine.getTransferingCount());

        // Trace: after 112 on the first message and 122 on the second, one message is finished and
        // the total is 2000, the second message's size. Later 122 on the first gives 1000 + 2000 =
        // 3000, while status 104 on the third counts as neither transferring nor finished.
        msgs.get(0).setStatus(112);
        msgs.get(1).setStatus(122);
        assertEquals(1, engine.getActiveTaskCount());
        assertEquals(1, engine.getPendingCount());
        assertEquals(2, engine.getTransferingCount());
        assertEquals(1, engine.getFinishedCount());
        assertEquals(2000L, engine.getTotalSize());

        msgs.get(0).setStatus(122);
        msgs.get(2).setStatus(104);
        assertEquals(0, engine.getTransferingCount());
        assertEquals(2, engine.getFinishedCount());
        assertEquals(3, engine.getTransferCount());
        assertEquals(3000L, engine.getTotalSize());

        // Clearing the uin that all three messages share leaves no transfers.
        engine.clearUin(20002L);
        assertEquals(0, engine.getTransferCount());
    }

    @Test
    public void networkIsRestoredAfterWork() throws Exception {
        // Engines of earlier tests may still be restoring the network on this radio.
        do {
            ShadowLog.clear();
            Thread.sleep(1100);
        } while (logged("RestoringTimer"));
        System.setProperty("qlink.wifi.nearby", "HomeNet");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNet\"";
        wifi.enableNetwork(wifi.addNetwork(home), true);
        assertTrue(QlinkWifiSupplicant.isWifiConnected());

        // Receiving from an iPhone opens this phone's hotspot, which takes the radio from Wi-Fi.
        engine.startRecvForIphone(7, "QlinkIphone");
        // Opening the hotspot turns station Wi-Fi off on the shared radio, while the engine
        // remembers that Wi-Fi was on.
        await(() -> !QlinkWifiSupplicant.isWifiEnabled(), 5000);
        assertTrue(engine.isOrigWifiEnabled());

        engine.stopWork();
        await(() -> QlinkWifiSupplicant.isWifiConnected()
                && "\"HomeNet\"".equals(QlinkWifiSupplicant.getConnectedSsid()), 5000);
        // Restoring ends at the fourth tick and the timer is cancelled then: no fifth tick.
        await(() -> logged("\"HomeNet\"], enableWifiSuc[true] runCount[3]"), 5000);
        // A fifth tick would log the same line again, so after 1.5 s exactly one copy proves that
        // the timer stopped.
        Thread.sleep(1500);
        assertEquals(1, ShadowLog.getLogs().stream()
                .filter(item -> item.msg.contains("\"HomeNet\"], enableWifiSuc[true] runCount[3]")).count());
        System.clearProperty("qlink.wifi.nearby");
    }
}
