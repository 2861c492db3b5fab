/*
 * Sits between the Qlink logic layer and a nearby command channel built on the JNI proxy. Outgoing
 * send methods stamp the local uin from the logic processor and hand each request to one specific
 * channel send call. Incoming C2C data goes to the channel's dispatchCmd. start creates the
 * channel and registers receiveCallback on it, stop unregisters it, and onC2cData drops data
 * unless started is set. The registered callback has type IOnReceiveCallback, with one method per
 * incoming command kind. nextSequence hands out a counter shared by all instances.
 */
package com.tencent.qlink.core;

import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.util.QlinkAppUtil.Log;
import com.tencent.qphone.base.util.QLog;

import java.util.ArrayList;

import unnamed.ReceiveCallbackForwarder;

/**
 * Holds no lock; started and nearbyCmdChannel are plain fields read and written by start, stop,
 * onC2cData and the send methods.
 */
public class QlinkProtocolProcessor {
    public static final int TYPE_NONE = 0;
    private static final String TAG = "QlinkProtocolProcessor";

    /**
     * Makes repeated start or stop calls do nothing and gates onC2cData; the send methods do not
     * look at it.
     */
    private boolean started;
    /**
     * Created once per processor with a reference back to it; the same instance is added in start
     * and removed in stop, so removal matches what was registered.
     */
    IOnReceiveCallback receiveCallback = new ReceiveCallbackForwarder(this);
    /**
     * Null until the first start, and stop leaves it set. After a stop the send methods still
     * reach the last channel, while incoming dispatch is cut off by the started check.
     */
    private QlinkNearbyCmdChannel nearbyCmdChannel;
    private QlinkJniProxy jniProxy;
    private QlinkLogicProcessor logicProcessor;
    /**
     * Static, so shared across every processor; starts at 1 and changes only through nextSequence.
     */
    private static int sequence = 1;

    /**
     * Static accessor that exposes a processor's private logicProcessor to code holding only the
     * processor reference.
     */
    public static QlinkLogicProcessor getLogicProcessor(QlinkProtocolProcessor processor) {
        return processor.logicProcessor;
    }

    public QlinkProtocolProcessor(QlinkLogicProcessor logicProcessor, QlinkJniProxy jniProxy) {
        this.logicProcessor = logicProcessor;
        this.jniProxy = jniProxy;
    }

    /**
     * Each false-to-true transition builds a fresh channel on jniProxy and registers
     * receiveCallback on it. A second start while running is a no-op, so the callback is never
     * added twice to one channel.
     */
    public void start() {
        if (!started) {

            nearbyCmdChannel = new QlinkNearbyCmdChannel(jniProxy);
            nearbyCmdChannel.addReceiveCallback(receiveCallback);

            started = true;
        }
    }

    /**
     * Only removes the callback; the channel object itself is kept until a later start replaces it
     * with a new one.
     */
    public void stop() {
        if (started) {
            nearbyCmdChannel.removeReceiveCallback(receiveCallback);
            started = false;
        }
    }

    /**
     * fromIP is logged in readable form through ipToString; the payload and cookie are passed
     * unchanged to dispatchCmd.
     */
    public void onC2cData(int fromIP, short fromPort, int cmd, byte[] data, long cookie) {
        Log.info(TAG, Log.LEVEL_NORMAL,
                "onC2cData fromIP[" + QlinkNetworkUtil.ipToString(fromIP) + "], fromPort[" + fromPort + "], cmd["
                        + cmd + "], cookie[" + cookie + "]");
        // Data arriving before start or after stop is logged and discarded rather than dispatched.
        if (!started) {
            Log.error(TAG, Log.LEVEL_NORMAL, "onC2cData: but not started");
            return;
        }

        nearbyCmdChannel.dispatchCmd(fromIP, fromPort, cmd, data, cookie);
    }


    /**
     * Returns the current value and then advances, so the first call yields 1. Trace: with
     * sequence at -1 the call returns -1, the increment gives 0, which is bumped to 1, so the next
     * call returns 1. Incrementing past Integer.MAX_VALUE gives Integer.MIN_VALUE, which is not
     * skipped, so negative values are handed out before the counter returns to 1.
     */
    public static int nextSequence() {
        int ret = sequence;

        // 0 is skipped when the counter wraps around
        sequence++;
        if (0 == sequence) {
            sequence++;
        }

        return ret;
    }

    /**
     * Every send method has this shape. If start has never run, it logs at develop level and
     * returns without sending or reporting failure. Otherwise it adds the local uin from
     * logicProcessor.getSelfUin and forwards the rest; this one goes to the channel's
     * sendAdvertNotify.
     */
    public void sendScanContactInfo(int peerIP, short peerPort, long peerUin, String processId, int domain, short mobileType, int pairKey, long cookie) {
        if (null == nearbyCmdChannel) {
            if (QLog.isDevelopLevel()) {
                Log.error(TAG, Log.LEVEL_DEVELOP, "sendScanContactInfo: but mNearbyCmdChannel is null");
            }
            return;
        }

        nearbyCmdChannel.sendAdvertNotify(peerIP, peerPort, peerUin, logicProcessor.getSelfUin(), processId, domain, mobileType, pairKey, cookie);
    }

    /**
     * Same guard; forwards the same argument layout to sendAdvertAck.
     */
    public void sendScanContactInfoRsp(int peerIP, short peerPort, long peerUin, String processId, int domain, short mobileType, int pairKey, long cookie) {
        if (null == nearbyCmdChannel) {
            if (QLog.isDevelopLevel()) {
                Log.error(TAG, Log.LEVEL_DEVELOP, "sendScanContactInfoRsp: but mNearbyCmdChannel is null");
            }
            return;
        }

        nearbyCmdChannel.sendAdvertAck(peerIP, peerPort, peerUin, logicProcessor.getSelfUin(), processId, domain, mobileType, pairKey, cookie);
    }


    /**
     * Same guard; forwards to sendAdvertRefresh.
     */
    public void sendConnectContactInfo(int peerIP, short peerPort, long peerUin, String processId, int domain, short mobileType, int pairKey, long cookie) {
        if (null == nearbyCmdChannel) {
            if (QLog.isDevelopLevel()) {
                Log.error(TAG, Log.LEVEL_DEVELOP, "sendConnectContactInfo: but mNearbyCmdChannel is null");
            }
            return;
        }

        nearbyCmdChannel.sendAdvertRefresh(peerIP, peerPort, peerUin, logicProcessor.getSelfUin(), processId, domain, mobileType, pairKey, cookie);
    }

    /**
     * Same guard; forwards to sendAdvertLeave.
     */
    public void sendConnectContactInfoRsp(int peerIP, short peerPort, long peerUin, String processId, int domain, short mobileType, int pairKey, long cookie) {
        if (null == nearbyCmdChannel) {
            if (QLog.isDevelopLevel()) {
                Log.error(TAG, Log.LEVEL_DEVELOP, "sendConnectContactInfoRsp: but mNearbyCmdChannel is null");
            }
            return;
        }

        nearbyCmdChannel.sendAdvertLeave(peerIP, peerPort, peerUin, logicProcessor.getSelfUin(), processId, domain, mobileType, pairKey, cookie);
    }

    /**
     * Same guard; token and mode are passed through unchanged to sendScanContact.
     */
    public void sendAutoDiscoverInfo(int peerIP, short peerPort, long peerUin, String processId, int token, int mode, long cookie) {
        if (null == nearbyCmdChannel) {
            if (QLog.isDevelopLevel()) {
                Log.error(TAG, Log.LEVEL_DEVELOP, "sendAutoDiscoverInfo: but mNearbyCmdChannel is null");
            }
            return;
        }
        nearbyCmdChannel.sendScanContact(peerIP, peerPort, peerUin, logicProcessor.getSelfUin(), processId, token, mode, cookie);
    }

    /**
     * Same guard; forwards to sendAdvertSync with the same token and mode layout.
     */
    public void sendAutoDiscoverInfoRsp(int peerIP, short peerPort, long peerUin, String processId, int token, int mode, long cookie) {
        if (null == nearbyCmdChannel) {
            if (QLog.isDevelopLevel()) {
                Log.error(TAG, Log.LEVEL_DEVELOP, "sendAutoDiscoverInfoRsp: but mNearbyCmdChannel is null");
            }
            return;
        }
        nearbyCmdChannel.sendAdvertSync(peerIP, peerPort, peerUin, logicProcessor.getSelfUin(), processId, token, mode, cookie);
    }

    /**
     * Same guard; sends only the peer, process id, both uins and cookie to sendScanData, with no
     * domain or pair key.
     */
    public void sendDisposeUserCmd(int peerIP, short peerPort, long peerUin, String processId, long cookie) {
        if (null == nearbyCmdChannel) {
            if (QLog.isDevelopLevel()) {
                Log.error(TAG, Log.LEVEL_DEVELOP, "sendDisposeUserCmd: but mNearbyCmdChannel is null");
            }
            return;
        }
        nearbyCmdChannel.sendScanData(peerIP, peerPort, peerUin, logicProcessor.getSelfUin(), processId, cookie);
    }

    /**
     * Same guard; forwards the domain to sendAdvertQuery.
     */
    public void sendDisposeUserCmdRsp(int peerIP, short peerPort, long peerUin, String processId, int domain, long cookie) {
        if (null == nearbyCmdChannel) {
            if (QLog.isDevelopLevel()) {
                Log.error(TAG, Log.LEVEL_DEVELOP, "sendDisposeUserCmdRsp: but mNearbyCmdChannel is null");
            }
            return;
        }

        nearbyCmdChannel.sendAdvertQuery(peerIP, peerPort, peerUin, logicProcessor.getSelfUin(), processId, domain, cookie);
    }

    /**
     * Same guard; the sender uin given to sendFileSession is always the one from
     * logicProcessor.getSelfUin, followed by sessionId, reqType and errorCode.
     */
    public void sendFileSyncCmd(int peerIP, short peerPort, long senderUin, long sessionId, int reqType, int errorCode, long cookie) {
        if (null == nearbyCmdChannel) {
            if (QLog.isDevelopLevel()) {
                Log.error(TAG, Log.LEVEL_DEVELOP, "sendFileSyncCmd: but mNearbyCmdChannel is null");
            }
            return;
        }

        nearbyCmdChannel.sendFileSession(peerIP, peerPort, logicProcessor.getSelfUin(), sessionId,
                reqType, errorCode, cookie);
    }

    /**
     * Same guard; reason is forwarded to sendExit together with the local uin.
     */
    public void sendExitCmd(int peerIP, short peerPort, int reason, long cookie) {
        if (null == nearbyCmdChannel) {
            if (QLog.isDevelopLevel()) {
                Log.error(TAG, Log.LEVEL_DEVELOP, "sendExitCmd: but mNearbyCmdChannel is null");
            }
            return;
        }

        nearbyCmdChannel.sendExit(peerIP, peerPort, logicProcessor.getSelfUin(), reason, cookie);
    }

    /**
     * Same guard; target is passed to sendFiles as the recipient uin, followed by the local uin
     * and the file list.
     */
    public void sendNearbyInfoRespSecretly(int peerIP, short peerPort, long target,
                                           ArrayList<QlinkMessage.NBFileSendInfo> files, Object cookie) {
        if (null == nearbyCmdChannel) {
            if (QLog.isDevelopLevel()) {
                Log.error(TAG, Log.LEVEL_DEVELOP, "sendNearbyInfoRespSecretly: but mNearbyCmdChannel is null");
            }
            return;
        }

        nearbyCmdChannel.sendFiles(peerIP, peerPort, target, logicProcessor.getSelfUin(), files, 0L);
    }

    /**
     * The sender's answer to a receiver's scan: a scan reply carrying this side's nick and pair
     * key, which the receiver gets as onRecvConnectContactInfoRsp.
     */
    public void sendAcceptCmd(int peerIP, short peerPort) {
        // Fills the reply fields from logicProcessor: peer uin and domain 0, the self mobile as
        // the process id, its mobile type and pair key, and cookie 0L. If nearbyCmdChannel is null
        // it does nothing.
        sendScanContactInfoRsp(peerIP, peerPort, 0L, logicProcessor.getSelfMobile(), 0, logicProcessor.getMobileType(), logicProcessor.getPairKey(), 0L);
    }


    /**
     * Declares one method per incoming command kind; the receiveCallback field registered in start
     * has this type.
     */
    public interface IOnReceiveCallback {
        public void onRecvScanContactInfo(int fromIP, short fromPort, long fromUin, int domain,
                                          String processId, short mobileType, int pairKey, int sysApp, long cookie);

        public void onRecvScanContactInfoRsp(int fromIP, short fromPort, long fromUin, String
                selfMobile, int selfDomain, int opType, int sysApp, long cookie);


        public void onRecvConnectContactInfo(int fromIP, short fromPort, long fromUin, int domain,
                                             String processId, short mobileType, int pairKey, long cookie);

        public void onRecvConnectContactInfoRsp(int fromIP, short fromPort, long fromUin, int
                domain, String processId, short mobileType, int pairKey, long cookie);


        public void onRecvAutoDiscoverInfo(int fromIP, short fromPort, long fromUin, int domain,
                                           String processId, int opType, long cookie);

        public void onRecvAutoDiscoverInfoRsp(int fromIP, short fromPort, long fromUin, int domain,
                                              String processId, short mobileType, int pairKey, long cookie);

        public void onRecvDisposeUserCmd(int fromIP, short fromPort, long fromUin, String mobile,
                                         int mode, int webPort, int pairKey, long cookie);

        public void onRecvDisposeUserCmdRsp(int fromIP, short fromPort, long fromUin, String
                selfMobile, int pairKey, long cookie);

        public void onRecvNearbyInfo(int fromIP, short fromPort, long fromUin, ArrayList<QlinkMessage
                .NBFileSendInfo> files, long cookie);

        public void onRecvFileSyncCmd(int fromIP, short fromPort, long fromUin, long sessionId, int
                opType, int errorCode);

        public void onRecvExitCmd(int fromIP, short fromPort, long fromUin, int opType);
    }

    /**
     * Reports whether a send went out, keyed by a long sequence number.
     */
    public interface ISendedCallback {
        public void onSendResult(boolean success, long seq);
    }

    /**
     * Gives every IOnReceiveCallback method an empty body, so a subclass overrides only the
     * commands it handles and the rest are ignored.
     */
    public static class DefaultOnReceiveCallback implements IOnReceiveCallback {

        @Override
        public void onRecvScanContactInfo(int fromIP, short fromPort, long fromUin, int domain, String processId, short mobileType, int pairKey, int sysApp, long cookie) {

        }

        @Override
        public void onRecvScanContactInfoRsp(int fromIP, short fromPort, long fromUin, String selfMobile, int selfDomain, int opType, int sysApp, long cookie) {

        }

        @Override
        public void onRecvConnectContactInfo(int fromIP, short fromPort, long fromUin, int domain, String processId, short mobileType, int pairKey, long cookie) {

        }

        @Override
        public void onRecvConnectContactInfoRsp(int fromIP, short fromPort, long fromUin, int domain, String processId, short mobileType, int pairKey, long cookie) {

        }

        @Override
        public void onRecvAutoDiscoverInfo(int fromIP, short fromPort, long fromUin, int domain, String processId, int opType, long cookie) {

        }

        @Override
        public void onRecvAutoDiscoverInfoRsp(int fromIP, short fromPort, long fromUin, int domain, String processId, short mobileType, int pairKey, long cookie) {

        }

        @Override
        public void onRecvDisposeUserCmd(int fromIP, short fromPort, long fromUin, String mobile, int mode, int webPort, int pairKey, long cookie) {

        }

        @Override
        public void onRecvDisposeUserCmdRsp(int fromIP, short fromPort, long fromUin, String selfMobile, int pairKey, long cookie) {

        }

        @Override
        public void onRecvNearbyInfo(int fromIP, short fromPort, long fromUin, ArrayList<QlinkMessage.NBFileSendInfo> files, long cookie) {

        }

        @Override
        public void onRecvFileSyncCmd(int fromIP, short fromPort, long fromUin, long sessionId, int opType, int errorCode) {

        }

        @Override
        public void onRecvExitCmd(int fromIP, short fromPort, long fromUin, int opType) {

        }

    }
}
