/*
 * Exercises the hotspot class and the station-side supplicant against Robolectric's Wi-Fi service,
 * with the nearby network names and the gateway supplied through system properties. Recorder turns
 * each callback into a string, so assertions compare ordered lists or count prefixes. The code
 * under test uses real-time timers, so tests sleep or poll with await and idleFor, which also idle
 * the main looper to deliver broadcasts. One test holds the looper back on purpose so only the
 * enable timer can finish the join. Hotspot and Wi-Fi state are static, so a step's outcome can
 * depend on what earlier steps in the same test left behind.
 */
package com.tencent.qlink.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.engine.QlinkLogicEngine;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import unnamed.PreScanTimerCancelRunnable;
import unnamed.PreScanTimerStartRunnable;

/** The hotspot, joining a network and scanning, on the radio stand-in. Timers run in real time. */
@RunWith(RobolectricTestRunner.class)
public class QlinkWifiTest {
    /**
     * 33 bytes, one over the 32-byte SSID limit.
     */
    private static final String LONG_SSID = "QlinkSsidLongerThanThirtyTwoBytes";

    private BaseApplicationImpl app;
    private WifiManager radio;

    /** What the Wi-Fi classes report, with the thread that reported scan results. */
    static class Recorder implements QlinkWifiAP.WifiApCallback, QlinkWifiSupplicant.WifiCallback {
        /**
         * Written from callback threads, including the engine thread, while the test thread reads
         * it.
         */
        final List<String> got = new CopyOnWriteArrayList<String>();

        public void onResult(boolean result, String ssid, int errorCode) {
            got.add("result:" + result + ":" + ssid + ":" + errorCode);
        }

        public void onError(String ssid, int errorCode) {
            got.add("error:" + ssid + ":" + errorCode);
        }

        public void onScanResults(List<ScanResult> results) {
            StringBuilder ssids = new StringBuilder();
            for (ScanResult result : results) {
                ssids.append(result.SSID).append(' ');
            }
            // The delivering thread's name is recorded so the scan test can check that results
            // arrive on the engine thread.
            got.add("scan:" + Thread.currentThread().getName() + ":" + ssids.toString().trim());
        }

        public void onConnectStart(String ssid) {
            got.add("start:" + ssid);
        }

        public void onConnectError(int errorCode) {
            got.add("connectError:" + errorCode);
        }

        public void onGatewayObtained(int gateway) {
            got.add("gateway:" + QlinkNetworkUtil.intToIp(gateway));
        }

        /**
         * Counts by prefix regardless of SSID or code, e.g. count("error:") counts every error
         * report.
         */
        long count(String prefix) {
            return got.stream().filter(item -> item.startsWith(prefix)).count();
        }
    }

    @Before
    public void setUp() {
        app = (BaseApplicationImpl) RuntimeEnvironment.getApplication();
        radio = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        System.setProperty("qlink.wifi.nearby", "QlinkA,QlinkB");
        System.setProperty("qlink.wifi.gateway", "127.0.0.2");
    }

    @After
    public void tearDown() {
        // Pre-scanning and the properties are reset so nothing set here carries into the next
        // test.
        QlinkWifiSupplicant.setPreScanning(false);
        System.clearProperty("qlink.wifi.nearby");
        System.clearProperty("qlink.wifi.gateway");
    }

    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Unlike await it has no exit condition; it runs the looper for a fixed time to show that
     * nothing further arrives.
     */
    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // ---- hotspot

    @Test
    public void hotspotOpensIsWatchedAndCloses() throws Exception {
        Recorder a = new Recorder();
        QlinkWifiAP apA = new QlinkWifiAP(app, a);
        // a key under 8 characters is refused at once, not dropped for an open hotspot
        assertFalse(apA.createWifiAp("QlinkA", "1234567"));
        assertEquals(Arrays.asList("result:false:QlinkA:9"), a.got);
        assertFalse(QlinkWifiAP.queryWifiApEnabled());
        // A null key is accepted; its success is reported later, hence the await.
        assertTrue(apA.createWifiAp("QlinkA", null));
        await(() -> a.got.contains("result:true:QlinkA:0"), 3000);
        // no key gives an open hotspot
        assertEquals("QlinkA", QlinkWifiAP.getWifiApSsid());
        assertNull(QlinkWifiAP.getWifiApConfiguration().preSharedKey);
        assertFalse(QlinkWifiAP.getWifiApConfiguration().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

        // the hotspot is renamed in the phone's settings while up: reason 17 under the SSID it was opened with
        WifiConfiguration renamed = new WifiConfiguration();
        renamed.SSID = "QlinkB";
        radio.setWifiApConfiguration(renamed);
        // The report uses QlinkA, the SSID the hotspot was opened with, not the new configuration
        // name.
        await(() -> a.got.contains("error:QlinkA:17"), 3000);

        Recorder b = new Recorder();
        QlinkWifiAP apB = new QlinkWifiAP(app, b);
        assertTrue(apB.createWifiAp("QlinkB", "12345678"));
        await(() -> b.got.contains("result:true:QlinkB:0"), 3000);
        assertEquals("12345678", QlinkWifiAP.getWifiApConfiguration().preSharedKey);
        apB.closeWifiAp();
        assertFalse(QlinkWifiAP.queryWifiApEnabled());
        // Once closed, the SSID query falls back to Build.MODEL.
        assertEquals(Build.MODEL, QlinkWifiAP.getWifiApSsid());
        idleFor(1200);
        // After closing, apB stays silent for 1.2 s, showing its watch ended with the close.
        assertEquals(0, b.count("error:"));

        // station Wi-Fi coming on takes the radio from the hotspot: reason 13
        assertTrue(apA.createWifiAp("QlinkA", null));
        // a's second success, after the first in this test.
        await(() -> a.count("result:true:QlinkA:0") == 2, 3000);
        QlinkWifiSupplicant.setWifiEnabled(true);
        await(() -> a.got.contains("error:QlinkA:13"), 3000);
        // a now holds two errors: reason 17 from the rename and 13 from station Wi-Fi.
        assertEquals(2, a.count("error:"));
    }

    @Test
    public void hotspotFailsAtOnceWhereTheRadioRefuses() throws Exception {
        Recorder r = new Recorder();
        // an SSID over 32 bytes: setWifiApEnabled returns false
        assertFalse(new QlinkWifiAP(app, r).createWifiAp(LONG_SSID, "12345678"));
        // a context whose Wi-Fi service is the SDK 35 platform one, which lacks the hotspot calls
        Context platform = ((ContextWrapper) app).getBaseContext();
        assertFalse(new QlinkWifiAP(platform, r).createWifiAp("QlinkA", "12345678"));
        // the one exceptional phone skips the hotspot calls
        ShadowBuild.setManufacturer("motorola");
        ShadowBuild.setModel("XT910");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 15 together with the model, and restored in finally so later tests
        // see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        try {
            assertFalse(new QlinkWifiAP(app, r).createWifiAp("QlinkB", "12345678"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("[result:false:" + LONG_SSID + ":9, result:false:QlinkA:6, result:false:QlinkB:22]", r.got.toString());
        assertFalse(QlinkWifiAP.queryWifiApEnabled());
    }

    @Test
    public void hotspotComingUpUnderAnotherNameFails7() throws Exception {
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        QlinkWifiAP apA = new QlinkWifiAP(app, a);
        QlinkWifiAP apB = new QlinkWifiAP(app, b);
        assertTrue(apA.createWifiAp("QlinkA", "12345678"));
        assertTrue(apB.createWifiAp("QlinkB", "12345678"));
        await(() -> b.got.contains("result:true:QlinkB:0"), 3000);
        // apA's pending create ends with code 7 because the hotspot came up as QlinkB; it gets no
        // other report.
        await(() -> a.got.contains("result:false:QlinkA:7"), 8000);
        assertEquals(1, a.got.size());
        apB.closeWifiAp();
    }

    @Test
    public void hotspotNotComingUpWhileWifiIsOnFails8() throws Exception {
        Recorder r = new Recorder();
        assertTrue(new QlinkWifiAP(app, r).createWifiAp("QlinkA", "12345678"));
        QlinkWifiSupplicant.setWifiEnabled(true);
        // 41 checks at 500 ms
        Thread.sleep(19000);
        assertTrue(r.got.isEmpty());
        await(() -> r.got.contains("result:false:QlinkA:8"), 4000);
    }

    @Test
    public void hotspotNeverComingUpFails2() throws Exception {
        Recorder r = new Recorder();
        assertTrue(new QlinkWifiAP(app, r).createWifiAp("QlinkA", "12345678"));
        // A second instance with no callback closes the hotspot, so the first instance's checks
        // never see it up.
        new QlinkWifiAP(app, null).closeWifiAp();
        // 100 checks at 500 ms, Wi-Fi staying off
        Thread.sleep(48000);
        assertTrue(r.got.isEmpty());
        await(() -> r.got.contains("result:false:QlinkA:2"), 5000);
    }

    // ---- joining a network

    @Test
    public void connectTurnsWifiOnAndReportsTheGateway() throws Exception {
        QlinkWifiSupplicant.disableWifi();
        Recorder r = new Recorder();
        QlinkWifiSupplicant supplicant = new QlinkWifiSupplicant(app, r);
        // Accepted with Wi-Fi off and a 7-character key; Wi-Fi is switched on first, then the
        // start and gateway reports follow.
        assertTrue(supplicant.connect("QlinkB", "1234567", 10));
        await(() -> r.got.contains("gateway:127.0.0.2"), 3000);
        assertEquals("[start:QlinkB, gateway:127.0.0.2]", r.got.toString());
        assertTrue(QlinkWifiSupplicant.isWifiEnabled());
        // The connected SSID is reported in double quotes.
        assertEquals("\"QlinkB\"", QlinkWifiSupplicant.getConnectedSsid());
        assertEquals(QlinkNetworkUtil.ipToInt("127.0.0.2"), supplicant.getGateway());

        // joining the other network, then the first again, reuses the saved configuration
        r.got.clear();
        assertTrue(supplicant.connectIfWifiEnabled("QlinkA", "12345678", 10));
        await(() -> r.got.contains("gateway:127.0.0.2"), 3000);
        assertEquals("\"QlinkA\"", QlinkWifiSupplicant.getConnectedSsid());
        assertTrue(supplicant.connectIfWifiEnabled("QlinkB", null, 10));
        await(() -> "\"QlinkB\"".equals(QlinkWifiSupplicant.getConnectedSsid()) && r.count("gateway:") == 2, 3000);
        // Three joins leave two saved configurations, because rejoining QlinkB reuses the one
        // saved first.
        assertEquals(2, radio.getConfiguredNetworks().size());

        // with Wi-Fi off connectIfWifiEnabled does nothing
        QlinkWifiSupplicant.disableWifi();
        r.got.clear();
        // Returns false with Wi-Fi off, and idling shows no callback follows.
        assertFalse(supplicant.connectIfWifiEnabled("QlinkA", null, 10));
        idleFor(300);
        assertTrue(r.got.isEmpty());
    }

    @Test
    public void connectWaitsForTheEnableTimerWithoutTheBroadcast() throws Exception {
        QlinkWifiSupplicant.disableWifi();
        // One idle delivers the Wi-Fi-off broadcast before the connect; after that the looper is
        // left alone.
        shadowOf(Looper.getMainLooper()).idle();
        Recorder r = new Recorder();
        QlinkWifiSupplicant supplicant = new QlinkWifiSupplicant(app, r);
        supplicant.connect("QlinkA", null, 10);
        // the main looper is not run, so the Wi-Fi state broadcast is not delivered: the 5 s timer joins
        Thread.sleep(4500);
        assertFalse(QlinkWifiSupplicant.isWifiConnected());
        Thread.sleep(1000);
        assertEquals("\"QlinkA\"", QlinkWifiSupplicant.getConnectedSsid());
        await(() -> r.got.contains("gateway:127.0.0.2"), 3000);
        idleFor(300);
        assertEquals("[start:QlinkA, gateway:127.0.0.2]", r.got.toString());
    }

    @Test
    public void connectFailures() throws Exception {
        Recorder r = new Recorder();
        QlinkWifiSupplicant supplicant = new QlinkWifiSupplicant(app, r);
        // a network the radio cannot save: the enable fails at once
        assertTrue(supplicant.connect(LONG_SSID, null, 10));
        assertEquals("[start:" + LONG_SSID + ", connectError:10]", r.got.toString());

        // a network not in range: the connect timer ends it
        System.setProperty("qlink.wifi.nearby", "QlinkA");
        r.got.clear();
        assertTrue(supplicant.connect("QlinkB", null, 1));
        await(() -> r.got.contains("connectError:4"), 2500);
        assertEquals("[start:QlinkB, connectError:4]", r.got.toString());
        assertFalse(QlinkWifiSupplicant.isWifiConnected());
    }

    @Test
    public void stopSupplicantClearsTimersAndFinishesPendingTasks() throws Exception {
        Recorder r = new Recorder();
        QlinkWifiSupplicant supplicant = new QlinkWifiSupplicant(app, r);
        System.setProperty("qlink.wifi.nearby", "QlinkA");
        supplicant.connect("QlinkB", null, 1);
        // Stopping straight after connect cancels the timer, so within 1.5 s only the start report
        // exists.
        supplicant.stopSupplicant();
        idleFor(1500);
        assertEquals("[start:QlinkB]", r.got.toString());

        // with the engine thread busy, a pending task has not run yet: stopping finishes it
        CountDownLatch gate = new CountDownLatch(1);
        // Blocks the engine thread until the gate opens, so the pending task added next cannot run
        // before stopSupplicant.
        QlinkLogicEngine.postTask(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        AtomicInteger ran = new AtomicInteger();
        assertTrue(QlinkWifiSupplicant.callAddPendingTask(supplicant, ran::incrementAndGet));
        supplicant.stopSupplicant();
        gate.countDown();
        // A task posted after the gate opens proves the queue has moved past the pending task
        // before ran is checked.
        CountDownLatch drained = new CountDownLatch(1);
        QlinkLogicEngine.postTask(drained::countDown);
        assertTrue(drained.await(2, TimeUnit.SECONDS));
        assertEquals(0, ran.get());
    }

    // ---- scanning

    @Test
    public void scanDeliversResultsOnTheEngineThreadUntilStopped() throws Exception {
        QlinkWifiSupplicant.disableWifi();
        Recorder r = new Recorder();
        QlinkWifiSupplicant supplicant = new QlinkWifiSupplicant(app, r);
        // Scanning switches Wi-Fi on itself, which the next line checks.
        supplicant.startWifiApScan();
        assertTrue(QlinkWifiSupplicant.isWifiEnabled());
        await(() -> r.count("scan:") >= 3, 3000);
        // Every delivery came on the thread named QlinkLogicEngine and listed both nearby names.
        assertTrue(r.got.stream().allMatch(item -> item.equals("scan:QlinkLogicEngine:QlinkA QlinkB")));

        supplicant.stopWifiApScan();
        idleFor(300);
        // 300 ms lets an in-flight delivery land; after that the count must stay fixed for another
        // 1.5 s.
        long delivered = r.count("scan:");
        idleFor(1500);
        assertEquals(delivered, r.count("scan:"));
    }

    @Test
    public void preScanTimerScansWhilePreScanningIsOn() throws Exception {
        QlinkLogicEngine engine = new QlinkAppInterface(app, "10001").getLogicEngine();
        // The pre-scan timer is started and later cancelled through runnables posted to the engine
        // thread.
        QlinkLogicEngine.postTask(new PreScanTimerStartRunnable(engine));
        await(() -> QlinkWifiSupplicant.canScan() && scans() >= 2, 2500);
        // QlinkA comes first, matching its place in the nearby property.
        assertEquals("QlinkA", radio.getScanResults().get(0).SSID);

        // Wi-Fi off: the ticks go on and scan nothing
        QlinkWifiSupplicant.disableWifi();
        long done = scans();
        idleFor(1500);
        assertEquals(done, scans());
        QlinkLogicEngine.postTask(new PreScanTimerCancelRunnable(engine));
    }

    /**
     * Each scan appears as a SCAN_RESULTS_AVAILABLE_ACTION broadcast sent by the application, so
     * counting those counts scans.
     */
    private long scans() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())).count();
    }
}
