/*
 * Robolectric tests that drive the logic engine through nearby discovery, a connect that fails, a
 * connect that succeeds and a dispose command from the connected peer. Two Peer processors run
 * their own transports on loopback addresses listed in qlink.nearby.peers, and the engine reaches
 * them from the address in qlink.local.ip. Every observer callback is appended as a short string
 * to events, and the assertions match those strings and their order. The await helper polls a
 * condition while idling the main looper, and flushEngine waits for a task posted to the engine's
 * static task queue. tearDown stops the engine before it stops the peers' transports.
 */
package com.tencent.qlink.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.qlink.activity.QlinkRecvDefaultActivity;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.external.QlinkJniProxy;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mqq.app.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QlinkAutoDiscoverProcessorTest {
    /**
     * Written by observer callbacks and read by the polling test thread, so a copy-on-write list
     * lets await and indexOf read it while callbacks append.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    /** A phone nearby: answers adverts and validates while it is not silent. */
    static class Peer extends QlinkLogicProcessor {
        /**
         * Its own transport on the address given to the constructor, so the engine sees each Peer
         * as a separate phone.
         */
        final QlinkJniProxy transport;
        final long uin;
        /**
         * Volatile so that the test thread's switch to silent is seen by whichever thread delivers
         * incoming commands. While false, both overrides below drop what they receive.
         */
        volatile boolean answering = true;

        /**
         * The transport is started with this uin, ports 9000 and 9001 and the processor's own
         * listener, and the protocol processor is started after it. Received commands only reach
         * the overrides once that processor is started.
         */
        Peer(String address, long uin) {
            super(null);
            this.uin = uin;
            transport = new QlinkJniProxy(address);
            transport.start(uin, (short) 9000, (short) 9001, getTransportListener());
            getProtocolProcessor().start();
        }

        @Override
        public long getSelfUin() {
            return uin;
        }

        @Override
        public String getSelfMobile() {
            // Doubles as the peer's nickname, so uin 30002 gives "peer30002", which the test later
            // expects from engine.getNickName.
            return "peer" + uin;
        }

        @Override
        public QlinkJniProxy getTransport() {
            return transport;
        }

        /** An advert. */
        @Override
        public void onRecvAutoDiscoverInfoRsp(int fromIP, short fromPort, long fromUin, int domain, String processId, short opType, int pairKey, long cookie) {
            // Answers each advert with a connect-contact response that carries its name. This
            // reply is what lets the engine report the peer as come and learn its nickname.
            if (answering) {
                getProtocolProcessor().sendConnectContactInfoRsp(fromIP, fromPort, fromUin, getSelfMobile(), 0, (short) 1, 0, 0L);
            }
        }

        /** A validate or keep. */
        @Override
        public void onRecvScanContactInfoRsp(int fromIP, short fromPort, long fromUin, String selfMobile, int selfDomain, int opType, int pairKey, long cookie) {
            // Answers a validate or keep by echoing the sender's domain and opType back in an
            // auto-discover response with cookie 0. Once answering is false these stop, and the
            // engine drops the peer.
            if (answering) {
                getProtocolProcessor().sendAutoDiscoverInfoRsp(fromIP, fromPort, fromUin, getSelfMobile(), selfDomain, opType, 0L);
            }
        }
    }

    private Peer a;
    private Peer b;
    private QlinkLogicEngine engine;

    @After
    public void tearDown() throws Exception {
        engine.stopWork();
        flushEngine();
        // The second test creates no peers, so a stays null there; b is only ever created together
        // with a.
        if (null != a) {
            a.transport.stop();
            b.transport.stop();
        }
        System.clearProperty("qlink.nearby.peers");
        System.clearProperty("qlink.wifi.nearby");
    }

    /**
     * Posts a no-op task to the engine and waits up to five seconds for it to run. The test fails
     * if the engine queue does not get to it in time.
     */
    private static void flushEngine() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        QlinkLogicEngine.postTask(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * Polls every 20 ms until the condition holds or the time is up, idling the main looper each
     * round so that callbacks posted to it get delivered. On failure, the message shows the events
     * recorded so far.
     */
    private void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    @Test
    public void findsUsersNearbyAndConnectsToOne() throws Exception {
        // These are set before the peers and the engine are created. The engine takes its own
        // address, the addresses to advertise to and the nearby network name from them.
        System.setProperty("qlink.local.ip", "127.0.9.1");
        System.setProperty("qlink.nearby.peers", "127.0.9.2,127.0.9.3");
        System.setProperty("qlink.wifi.nearby", "Office");
        a = new Peer("127.0.9.2", 30001L);
        b = new Peer("127.0.9.3", 30002L);
        engine = new QlinkAppInterface((BaseApplicationImpl) RuntimeEnvironment.getApplication(), "10001").getLogicEngine();
        // Each callback becomes one string. For example, onUserCome with {30001} is recorded as
        // "come [30001]", and onConnectFailed(0) as "failed0".
        engine.addObserver(new QlinkLogicEngineListenser() {
            @Override
            public void onUserCome(Set<Long> uins) {
                events.add("come " + uins);
            }

            @Override
            public void onUserGone(Set<Long> uins) {
                events.add("gone " + uins);
            }

            @Override
            public void onConnecting() {
                events.add("connecting");
            }

            @Override
            public void onStateChanged(int state) {
                events.add("state" + state);
            }

            @Override
            public void onPeerNameReceived(long uin, String name) {
                events.add("name " + uin + " " + name);
            }

            @Override
            public void onConnected(long uin) {
                events.add("connected " + uin);
            }

            @Override
            public void onConnectFailed(int reason) {
                events.add("failed" + reason);
            }

            @Override
            public void onDisposeUser(long uin, int mode, Bundle data) {
                // Joins the bundle's pair key, nick and ssid so that one string proves all three
                // reached the observer.
                events.add("dispose " + uin + " " + data.getInt("_new_pair_key") + " " + data.getString("_nick_")
                        + " " + data.getString("_ssid_"));
            }
        });

        engine.startForAutoDiscover();
        // Both phones are on the office network (joined once the work began, so that the network
        // restored when it ends is none and no later test's hotspot is turned off).
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration office = new WifiConfiguration();
        // WifiConfiguration holds an SSID in double quotes, so the network name Office is written
        // with quotes around it.
        office.SSID = "\"Office\"";
        wifi.enableNetwork(wifi.addNetwork(office), true);
        // The peers are reported one at a time, so each uin arrives in its own come event.
        await(() -> events.contains("come [30001]") && events.contains("come [30002]"), 5000);
        assertEquals("peer30002", engine.getNickName(30002L));

        // b falls silent: it goes, and a connect to it fails once the validate tries are used up.
        b.answering = false;
        // b is already silent here, so the connect can only fail. The test waits for the gone
        // event and the failure separately, with the longer limit for the failure.
        engine.connectById(30002L);
        await(() -> events.contains("gone [30002]"), 6000);
        await(() -> events.contains("failed0"), 10000);
        // The event just before state4 must be connecting, so the connect is announced before that
        // state change.
        assertEquals("connecting", events.get(events.indexOf("state4") - 1));
        // state0 must come after state4, so the failed connect returns to state 0. Meanwhile a
        // keeps answering and is never reported gone.
        assertTrue(events.indexOf("state0") > events.indexOf("state4"));
        assertFalse(events.contains("gone [30001]"));

        // a answers: connected, and its dispose command reaches onDisposeUser with what it sent.
        engine.connectById(30001L);
        // The connect to a also delivers a's name through onPeerNameReceived, checked next.
        await(() -> events.contains("connected 30001"), 3000);
        assertTrue(events.contains("name 30001 peer30001"));
        // The command text carries only uin, pairKey and nick, and it goes to the engine's address
        // 127.0.9.1. The expected Office in the dispose string therefore comes from the receiving
        // side, not from the text.
        a.getProtocolProcessor().sendDisposeUserCmd(QlinkNetworkUtil.ipToInt("127.0.9.1"), (short) 0, 0L,
                "uin=30001&pairKey=4242&nick=Alice", 0L);
        await(() -> events.contains("dispose 30001 4242 Alice Office"), 3000);
        // After the dispose, the engine's processor is expected to be in state 5.
        assertEquals(5, QlinkLogicEngine.getProcessor(engine).state);
    }

    @Test
    public void aSendPreparedWhileConnectedStartsTheConnectedPeersReceive() throws Exception {
        BaseApplicationImpl app = (BaseApplicationImpl) RuntimeEnvironment.getApplication();
        // The nickname contains an ampersand, the same character that separates fields in dispose
        // text such as "uin=30001&pairKey=4242&nick=Alice". The test checks that it reaches the
        // receiver whole.
        app.setProperty(Constants.PropertiesKey.nickName.toString() + "10001", "Al & Bo");
        // Two phones, each booted on its own address; the receiving one has its default page open.
        System.setProperty("qlink.local.ip", "127.0.9.4");
        // Both interfaces run in one JVM and share the static engine task queue. Each is created
        // while qlink.local.ip holds its own address, and the queue is flushed before the property
        // changes.
        QlinkAppInterface sender = new QlinkAppInterface(app, "10001");
        engine = sender.getLogicEngine();
        flushEngine();
        System.setProperty("qlink.local.ip", "127.0.9.5");
        QlinkAppInterface receiver = new QlinkAppInterface(app, "20002");
        flushEngine();
        receiver.getLogicEngine().addObserver(new QlinkLogicEngineListenser() {
            @Override
            public void onDisposeUser(long uin, int mode, Bundle data) {
                events.add("dispose " + uin + " " + data.getInt("_new_pair_key") + " " + data.getString("_nick_"));
            }
        });
        // The receiving side's default page is opened and the main looper idled for 200 ms before
        // any connect starts.
        Robolectric.buildActivity(QlinkRecvDefaultActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Each side connects to the other by uin and address. The wait that follows needs both
        // processors to reach state 5.
        engine.startForAutoDiscover();
        engine.connect(20002L, "127.0.9.5");
        receiver.getLogicEngine().connect(10001L, "127.0.9.4");
        await(() -> 5 == QlinkLogicEngine.getProcessor(engine).state
                && 5 == QlinkLogicEngine.getProcessor(receiver.getLogicEngine()).state, 3000);

        // Only the receiver's observer is registered, so the single expected event is the dispose
        // caused by this prepareSend.
        sender.getLoyalObs().prepareSend(4242, null, "QlinkA", false);
        await(() -> "10001".equals(receiver.getLoyalObs().getWorkState().mPeerUin), 3000);
        assertEquals("[dispose 10001 4242 Al & Bo]", events.toString());
        assertEquals("Al & Bo", receiver.getLoyalObs().getWorkState().mPeerNick);
        // tearDown stops only the engine held in the engine field, which is the sender's, so the
        // receiver is stopped here.
        receiver.getLogicEngine().stopWork();
    }
}
