/*
 * Tests of the protocol processor's encoding and decoding between two Phone instances on loopback.
 * A send on a's processor leaves through a's transport. b's transport listener hands the datagram
 * to b's protocol processor and then records the command code in handed. b's overridden callbacks
 * record their name and arguments in received, and next() takes those lines in arrival order with
 * a five-second limit. Separate tests cover file-list batching, bodies that must be dropped,
 * sequence wrap-around and commands that arrive before b's processor is started. Only a's
 * processor is started in setUp; each test starts b's itself.
 */
package com.tencent.qlink.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.mobileqq.pb.ByteStringMicro;
import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.protocol.c2c.NBNProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Two phones on loopback: each a transport on its own address (the setting's, and 127.0.0.2) with
 * a protocol processor over it and a logic processor that records every command it is handed.
 */
@RunWith(RobolectricTestRunner.class)
public class QlinkProtocolProcessorTest {
    private Phone a;
    private Phone b;

    /**
     * a uses the transport's default address and b uses 127.0.0.2. b's processor is left stopped
     * so that commandsBeforeStartAreDropped can send to it in that state.
     */
    @Before
    public void setUp() {
        a = new Phone(new QlinkJniProxy(), 1001L, "alice");
        b = new Phone(new QlinkJniProxy("127.0.0.2"), 2002L, "bob");
        a.protocol.start();
    }

    @After
    public void tearDown() {
        a.transport.stop();
        b.transport.stop();
    }

    @Test
    public void eachCommandArrivesAtThePeersLogicProcessorWithTheSentValues() throws Exception {
        // The sends below all use the same values, so each expected line shows which of them
        // survive and in which parameter they land.
        b.protocol.start();
        QlinkProtocolProcessor p = a.protocol;
        int ip = b.ip();
        short port = b.port();
        // The expected lines are matched one by one in send order, so they also fix which callback
        // each send method arrives in. These pairings are not name for name: for example,
        // sendScanContactInfoRsp is expected to arrive as onRecvConnectContactInfoRsp.
        p.sendScanContactInfo(ip, port, 2002L, "alice", 2, (short) 1, 4711, 5L);
        p.sendScanContactInfoRsp(ip, port, 2002L, "alice", 2, (short) 1, 4711, 5L);
        p.sendConnectContactInfo(ip, port, 2002L, "alice", 2, (short) 1, 4711, 5L);
        p.sendConnectContactInfoRsp(ip, port, 2002L, "alice", 2, (short) 1, 4711, 5L);
        p.sendAutoDiscoverInfo(ip, port, 2002L, "alice", 2, 4711, 5L);
        p.sendAutoDiscoverInfoRsp(ip, port, 2002L, "alice", 2, 4711, 5L);
        p.sendDisposeUserCmd(ip, port, 2002L, "uin=1001&pairKey=4711&nick=alice", 5L);
        p.sendDisposeUserCmdRsp(ip, port, 2002L, "alice", 2, 5L);
        p.sendFileSyncCmd(ip, port, 1001L, 77L, 2, 9, 5L);
        p.sendExitCmd(ip, port, 3, 5L);
        p.sendAcceptCmd(ip, port);

        // Every callback starts with the sender's address, its command port and a's uin 1001,
        // whatever uin the send call was given.
        String from = a.ip() + ", " + a.port() + ", 1001, ";
        String[] expected = {
                "onRecvScanContactInfo[" + from + "2, alice, 1, 4711, 27, 5]",
                "onRecvConnectContactInfoRsp[" + from + "2, alice, 1, 4711, 5]",
                "onRecvAutoDiscoverInfoRsp[" + from + "2, alice, 1, 4711, 5]",
                "onRecvConnectContactInfo[" + from + "2, alice, 1, 4711, 5]",
                "onRecvScanContactInfoRsp[" + from + "alice, 2, 4711, 27, 5]",
                "onRecvAutoDiscoverInfo[" + from + "2, alice, 4711, 5]",
                "onRecvDisposeUserCmd[" + from + "alice, 0, 0, 4711, 5]",
                "onRecvDisposeUserCmdRsp[" + from + "alice, 2, 5]",
                "onRecvFileSyncCmd[" + from + "77, 2, 9]",
                "onRecvExitCmd[" + from + "3]",
                // the accept: the sender's uin, nick, mobile type and pair key
                "onRecvConnectContactInfoRsp[" + from + "0, alice, 1, 4711, 0]"};
        // Each next() waits up to five seconds. A missing or reordered command fails on the first
        // line that differs.
        for (String line : expected) {
            assertEquals(line, b.next());
        }
    }

    @Test
    public void filesGoInBatchesOfAtMostFiveWithEveryField() throws Exception {
        // Twelve files go out as batches of 5, 5 and 2, and each batch arrives as its own
        // onRecvNearbyInfo call, in order.
        b.protocol.start();
        ArrayList<QlinkMessage.NBFileSendInfo> files = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            QlinkMessage.NBFileSendInfo info = new QlinkMessage.NBFileSendInfo();
            info.setName("f" + i + ".jpg");
            info.setSize(1000L + i);
            info.setMd5("md5-" + i);
            info.setUrl("http://peer/file/" + i);
            info.setSessionId(500L + i);
            // Only even-numbered files get thumbnail fields. The odd ones check that unset thumb
            // fields read back the same on the receiving side as on the sending side.
            if (i % 2 == 0) {
                info.setThumbMd5("tmd5-" + i);
                info.setThumbUrl("http://peer/thumb/" + i);
            }
            files.add(info);
        }
        a.protocol.sendNearbyInfoRespSecretly(b.ip(), b.port(), 0L, files, 0L);

        String from = a.ip() + ", " + a.port() + ", 1001, ";
        assertEquals("onRecvNearbyInfo[" + from + describe(files.subList(0, 5)) + ", 0]", b.next());
        assertEquals("onRecvNearbyInfo[" + from + describe(files.subList(5, 10)) + ", 0]", b.next());
        assertEquals("onRecvNearbyInfo[" + from + describe(files.subList(10, 12)) + ", 0]", b.next());
    }

    @Test
    public void aBodyThatFailsToParseOrLacksARequiredFieldReachesNoCallback() throws Exception {
        b.protocol.start();
        // Two 0xFF bytes do not parse as a message body. They are sent under each listed command
        // code, and no callback may result.
        byte[] garbage = {(byte) 0xFF, (byte) 0xFF};
        for (char cmd : "\u0101\u0102\u0103\u0104\u0105\u0106\u0107\u0108\u0111\u0113\u0114".toCharArray()) {
            rawSend(cmd, garbage);
        }

        // A well-formed body that carries only the sender's uin. It is reused below under an
        // unknown code.
        NBNProtocol.MsgBody exitWithoutInfo = new NBNProtocol.MsgBody();
        exitWithoutInfo.int64_from_uin.set(1001L);
        rawSend('\u0111', exitWithoutInfo.toByteArray());

        // An advert whose only field is the mode, so the user part is missing.
        NBNProtocol.NBNAdvert advertWithoutUser = new NBNProtocol.NBNAdvert();
        advertWithoutUser.int32_mode.set(2);
        NBNProtocol.MsgBody advert = new NBNProtocol.MsgBody();
        advert.int64_from_uin.set(1001L);
        advert.msg_advert_info.set(advertWithoutUser);
        rawSend('\u0103', advert.toByteArray());

        // A file-sync entry that carries the session id and op but no error field.
        NBNProtocol.NBNFileSync syncWithoutError = new NBNProtocol.NBNFileSync();
        syncWithoutError.uint64_session_id.set(77L);
        syncWithoutError.op.set(2);
        NBNProtocol.MsgBody sync = new NBNProtocol.MsgBody();
        sync.int64_from_uin.set(1001L);
        sync.msg_file_sync.set(syncWithoutError);
        rawSend('\u0108', sync.toByteArray());

        // A file entry with size, name and url but no md5, wrapped in a file message and a body.
        NBNProtocol.NBNFile fileWithoutMd5 = new NBNProtocol.NBNFile();
        fileWithoutMd5.int64_size.set(1L);
        fileWithoutMd5.str_name.set("f");
        fileWithoutMd5.str_url.set("u");
        NBNProtocol.NBNFileMessage message = new NBNProtocol.NBNFileMessage();
        message.uint64_session_id.set(1L);
        message.msg_org.set(fileWithoutMd5);
        NBNProtocol.MsgBody files = new NBNProtocol.MsgBody();
        files.int64_from_uin.set(1001L);
        files.rpt_msg_files.add(message);
        rawSend('\u0107', files.toByteArray());

        // Scan data without a from uin.
        NBNProtocol.MsgBody scanWithoutUin = new NBNProtocol.MsgBody();
        scanWithoutUin.bytes_scan_data.set(ByteStringMicro.copyFrom("x".getBytes()));
        rawSend('\u0105', scanWithoutUin.toByteArray());

        // an unknown code is dropped too; the first command that arrives is the valid one after
        rawSend('\u0199', exitWithoutInfo.toByteArray());
        // Datagrams on loopback arrive in the order they are sent. Had any body above produced a
        // callback, it would be taken first and this assertion would fail.
        a.protocol.sendExitCmd(b.ip(), b.port(), 3, 0L);
        assertEquals("onRecvExitCmd[" + a.ip() + ", " + a.port() + ", 1001, 3]", b.next());
    }

    @Test
    public void sequenceNumbersSkipZeroWhenTheyWrap() throws Exception {
        // The static sequence counter is set through reflection to -1, one step before it wraps to
        // zero.
        Field sequence = QlinkProtocolProcessor.class.getDeclaredField("sequence");
        sequence.setAccessible(true);
        sequence.setInt(null, -1);

        // The first call returns the stored -1. The second returns 1 because 0 is passed over.
        assertEquals(-1, QlinkProtocolProcessor.nextSequence());
        assertEquals(1, QlinkProtocolProcessor.nextSequence());
    }

    @Test
    public void commandsBeforeStartAreDropped() throws Exception {
        // b's processor has not been started yet.
        a.protocol.sendExitCmd(b.ip(), b.port(), 1, 0L);
        // b's transport handed the datagram on to b's protocol processor, which was not started
        assertEquals(Integer.valueOf(0x111), b.handed.poll(5, TimeUnit.SECONDS));
        assertTrue(b.received.isEmpty());

        // After start, the exit with opType 2 is the first thing recorded. The earlier exit with
        // opType 1 is not delivered late.
        b.protocol.start();
        a.protocol.sendExitCmd(b.ip(), b.port(), 2, 0L);
        assertEquals("onRecvExitCmd[" + a.ip() + ", " + a.port() + ", 1001, 2]", b.next());
    }

    /**
     * Goes straight to a's transport, skipping a's protocol processor, so the test picks the
     * command code and raw body. The call must report success.
     */
    private void rawSend(char cmd, byte[] body) {
        assertTrue(a.transport.sendData(b.ip(), b.port(), 0L, cmd, body, 0L, 1));
    }

    /**
     * One pipe-joined entry per file, holding all seven fields. Both the expected and the recorded
     * side use it, so a field lost in transit shows up as a mismatch.
     */
    private static String describe(List<QlinkMessage.NBFileSendInfo> files) {
        List<String> out = new ArrayList<>();
        for (QlinkMessage.NBFileSendInfo f : files) {
            out.add(f.getName() + "|" + f.getSize() + "|" + f.getMd5() + "|" + f.getUrl() + "|" + f.sessionId
                    + "|" + f.getThumbMd5() + "|" + f.getThumbUrl());
        }
        return out.toString();
    }

    /** One phone: its transport, its protocol processor and a logic processor that records. */
    static class Phone extends QlinkLogicProcessor {
        /**
         * One line per callback, in the form name plus the argument list, for example
         * "onRecvExitCmd[ip, port, 1001, 3]".
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * The code of every datagram the transport handed on, recorded after b's processor has
         * dealt with it.
         */
        final BlockingQueue<Integer> handed = new LinkedBlockingQueue<>();
        final QlinkJniProxy transport;
        final QlinkProtocolProcessor protocol;
        final long uin;
        final String nick;

        /**
         * The pair key is set before the protocol processor exists. The accept command takes its
         * pair key from this processor, which is why 4711 appears in the accept's expected line.
         */
        Phone(QlinkJniProxy transport, long uin, String nick) {
            super(null);
            this.transport = transport;
            this.uin = uin;
            this.nick = nick;
            setPairKey(4711);
            protocol = new QlinkProtocolProcessor(this, transport);
            // The transport must start. Its listener forwards to this phone's protocol processor
            // before it notes the command code.
            assertTrue(transport.start(uin, (short) 0, (short) 0, new QlinkJniProxy.Listener() {
                @Override
                public void onC2cData(int fromIP, short fromPort, int cmd, byte[] data, long cookie) {
                    protocol.onC2cData(fromIP, fromPort, cmd, data, cookie);
                    handed.add(cmd);
                }
            }));
        }

        int ip() {
            return transport.getLocalIp();
        }

        short port() {
            return transport.getCmdPort();
        }

        /**
         * Fails with "no command arrived" if nothing is recorded within five seconds.
         */
        String next() throws InterruptedException {
            String line = received.poll(5, TimeUnit.SECONDS);
            assertNotNull("no command arrived", line);
            return line;
        }

        /**
         * Arrays.asList gives the bracketed, comma-separated form that the expected strings are
         * written in.
         */
        private void record(String name, Object... values) {
            received.add(name + Arrays.asList(values));
        }

        @Override
        public long getSelfUin() {
            return uin;
        }

        @Override
        public String getSelfMobile() {
            return nick;
        }

        /**
         * Each override records its arguments in its own parameter order. That order, not the
         * order of the send call's arguments, decides the expected strings.
         */
        @Override
        public void onRecvScanContactInfo(int fromIP, short fromPort, long fromUin, int domain, String processId, short mobileType, int opType, int pairKey, long cookie) {
            record("onRecvScanContactInfo", fromIP, fromPort, fromUin, domain, processId, mobileType, opType, pairKey, cookie);
        }

        @Override
        public void onRecvScanContactInfoRsp(int fromIP, short fromPort, long fromUin, String selfMobile, int selfDomain, int opType, int pairKey, long cookie) {
            record("onRecvScanContactInfoRsp", fromIP, fromPort, fromUin, selfMobile, selfDomain, opType, pairKey, cookie);
        }

        @Override
        public void onRecvConnectContactInfo(int fromIP, short fromPort, long fromUin, int domain, String processId, short mobileType, int pairKey, long cookie) {
            record("onRecvConnectContactInfo", fromIP, fromPort, fromUin, domain, processId, mobileType, pairKey, cookie);
        }

        @Override
        public void onRecvConnectContactInfoRsp(int fromIP, short fromPort, long fromUin, int domain, String processId, short opType, int pairKey, long cookie) {
            record("onRecvConnectContactInfoRsp", fromIP, fromPort, fromUin, domain, processId, opType, pairKey, cookie);
        }

        @Override
        public void onRecvAutoDiscoverInfo(int fromIP, short fromPort, long fromUin, int domain, String processId, int opType, long cookie) {
            record("onRecvAutoDiscoverInfo", fromIP, fromPort, fromUin, domain, processId, opType, cookie);
        }

        @Override
        public void onRecvAutoDiscoverInfoRsp(int fromIP, short fromPort, long fromUin, int domain, String processId, short opType, int pairKey, long cookie) {
            record("onRecvAutoDiscoverInfoRsp", fromIP, fromPort, fromUin, domain, processId, opType, pairKey, cookie);
        }

        @Override
        public void onRecvDisposeUserCmd(int fromIP, short fromPort, long fromUin, String mobile, int pairKey, int opType, int exception, long cookie) {
            record("onRecvDisposeUserCmd", fromIP, fromPort, fromUin, mobile, pairKey, opType, exception, cookie);
        }

        @Override
        public void onRecvDisposeUserCmdRsp(int fromIP, short fromPort, long fromUin, String selfMobile, int selfDomain, long cookie) {
            record("onRecvDisposeUserCmdRsp", fromIP, fromPort, fromUin, selfMobile, selfDomain, cookie);
        }

        @Override
        public void onRecvNearbyInfo(int fromIP, short fromPort, long cookie, ArrayList<QlinkMessage.NBFileSendInfo> files, long uin) {
            record("onRecvNearbyInfo", fromIP, fromPort, cookie, describe(files), uin);
        }

        @Override
        public void onRecvFileSyncCmd(int fromIP, short fromPort, long fromUin, long toUin, int opType, int pairKey) {
            record("onRecvFileSyncCmd", fromIP, fromPort, fromUin, toUin, opType, pairKey);
        }

        @Override
        public void onRecvExitCmd(int fromIP, short fromPort, long fromUin, int opType) {
            record("onRecvExitCmd", fromIP, fromPort, fromUin, opType);
        }
    }
}
