/*
 * Receive callback that forwards each protocol event it overrides, with its arguments unchanged
 * and in the same order, to the logic processor of its QlinkProtocolProcessor. The logic processor
 * is looked up on every call rather than cached, so each event reaches whichever one the protocol
 * processor holds at that moment. Events not overridden here keep DefaultOnReceiveCallback's
 * behaviour.
 */
package unnamed;

import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.core.QlinkProtocolProcessor;

import java.util.ArrayList;

/**
 * Callback forwarder to processor
 */
public class ReceiveCallbackForwarder extends QlinkProtocolProcessor.DefaultOnReceiveCallback {
    
    /**
     * Set once at construction. Every forwarded event goes through it, so it must be non-null
     * before any callback fires.
     */
    final QlinkProtocolProcessor processor;
    
    public ReceiveCallbackForwarder(QlinkProtocolProcessor processor)
    {
        this.processor = processor;
    }
    
    @Override
    public void onRecvScanContactInfo(int fromIP, short fromPort, long fromUin,
            int domain, String processId, short mobileType, int pairKey, int sysApp, long cookie)
    {
        // A scan request carries mobileType, pairKey and sysApp. Its response below carries the
        // peer's own mobile and domain with an op type instead.
        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvScanContactInfo(fromIP, fromPort, fromUin, domain, processId, mobileType, pairKey, sysApp, cookie);
    }

    @Override
    public void onRecvConnectContactInfoRsp(int fromIP, short fromPort,
            long fromUin, int domain, String processId, short mobileType, int pairKey,
            long cookie) {

        // The response to a connect request carries exactly the same peer fields as the request
        // handled further down.
        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvConnectContactInfoRsp(fromIP, fromPort, fromUin, domain, processId, mobileType, pairKey, cookie);
    }

    @Override
    public void onRecvDisposeUserCmd(int fromIP, short fromPort,
            long fromUin, String mobile, int mode, int webPort, int pairKey,
            long cookie) {

        // The dispose command carries a mobile string, a mode and a web port in place of domain
        // and process id.
        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvDisposeUserCmd(fromIP, fromPort, fromUin, mobile, mode, webPort, pairKey, cookie);
    }

    @Override
    public void onRecvConnectContactInfo(int fromIP, short fromPort,
            long fromUin, int domain, String processId, short mobileType, int pairKey, long cookie) {

        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvConnectContactInfo(
                fromIP, fromPort, fromUin, domain, processId, mobileType, pairKey, cookie);
    }

    @Override
    public void onRecvFileSyncCmd(int fromIP, short fromPort, long fromUin,
            long sessionId, int opType, int errorCode) {

        // The file-sync and exit commands are the only events here forwarded without a cookie.
        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvFileSyncCmd(
                fromIP, fromPort, fromUin, sessionId, opType, errorCode);
    }

    @Override
    public void onRecvExitCmd(int fromIP, short fromPort, long fromUin, int opType) {
        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvExitCmd(fromIP, fromPort, fromUin, opType);
    }

    @Override
    public void onRecvNearbyInfo(int fromIP, short fromPort, long fromUin,
            ArrayList<QlinkMessage.NBFileSendInfo> files, long cookie) {

        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvNearbyInfo(fromIP, fromPort, fromUin, files, cookie);
    }

    @Override
    public void onRecvScanContactInfoRsp(int fromIP, short fromPort,
            long fromUin, String selfMobile, int selfDomain, int opType, int sysApp,
            long cookie) {

        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvScanContactInfoRsp(fromIP, fromPort, fromUin, selfMobile, selfDomain, opType, sysApp, cookie);
    }

    @Override
    public void onRecvAutoDiscoverInfo(int fromIP, short fromPort,
            long fromUin, int domain, String processId, int opType, long cookie) {

        // Auto-discover info carries an op type but no mobileType or pairKey. Its response below
        // carries those two in place of the op type.
        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvAutoDiscoverInfo(
                fromIP, fromPort, fromUin, domain, processId, opType, cookie);
    }

    @Override
    public void onRecvAutoDiscoverInfoRsp(int fromIP, short fromPort,
            long fromUin, int domain, String processId, short mobileType, int pairKey,
            long cookie) {

        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvAutoDiscoverInfoRsp(
                fromIP, fromPort, fromUin, domain, processId, mobileType, pairKey, cookie);
    }

    @Override
    public void onRecvDisposeUserCmdRsp(int fromIP, short fromPort,
            long fromUin, String selfMobile, int pairKey, long cookie) {

        // The dispose response carries only the peer's own mobile and the pair key besides the
        // address, uin and cookie.
        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvDisposeUserCmdRsp(fromIP, fromPort, fromUin, selfMobile, pairKey, cookie);
    }
}
