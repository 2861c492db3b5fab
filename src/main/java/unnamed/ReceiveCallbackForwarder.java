package unnamed;

import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.core.QlinkProtocolProcessor;

import java.util.ArrayList;

/**
 * Callback forwarder to processor
 */
public class ReceiveCallbackForwarder extends QlinkProtocolProcessor.DefaultOnReceiveCallback {
    
    /**
     * Every override forwards its arguments unchanged and in the same order. Many neighbouring
     * parameters share a type, so swapping two would still compile.
     */
    final QlinkProtocolProcessor processor;
    
    public ReceiveCallbackForwarder(QlinkProtocolProcessor processor)
    {
        this.processor = processor;
    }
    
    @Override
    public void onRecvScanContactInfo(int qlinkUin, short acceptFlag, long seqId,
            int dwToken, String ip, short port, int ver, int cmdLen, long paramField)
    {
        // The logic processor is looked up on each call rather than cached, so every call goes to
        // whatever it returns at that moment.
        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvScanContactInfo(qlinkUin, acceptFlag, seqId, dwToken, ip, port, ver, cmdLen, paramField);
    }

    @Override
    public void onRecvConnectContactInfoRsp(int qlinkUin, short acceptFlag,
            long seqId, int state, String ip, short port, int cmdLen,
            long paramField) {

        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvConnectContactInfoRsp(qlinkUin, acceptFlag, seqId, state, ip, port, cmdLen, paramField);
    }

    @Override
    public void onRecvDisposeUserCmd(int qlinkUin, short acceptFlag,
            long seqId, String lan, int lanUin, int state, int msgCnt,
            long paramField) {

        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvDisposeUserCmd(qlinkUin, acceptFlag, seqId, lan, lanUin, state, msgCnt, paramField);
    }

    @Override
    public void onRecvConnectContactInfo(int qlinkUin, short acceptFlag,
            long seqId, int dwToken, String ip, short port, int version, long paramField) {

        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvConnectContactInfo(
                qlinkUin, acceptFlag, seqId, dwToken, ip, port, version, paramField);
    }

    @Override
    public void onRecvFileSyncCmd(int qlinkUin, short acceptFlag, long seqId,
            long paramField, int dwTime, int type) {

        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvFileSyncCmd(
                qlinkUin, acceptFlag, seqId, paramField, dwTime, type);
    }

    /**
     * Here paramField arrives as int, where the other callbacks use long, and is passed on as is.
     */
    @Override
    public void onRecvExitCmd(int qlinkUin, short acceptFlag, long seqId, int paramField) {
        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvExitCmd(qlinkUin, acceptFlag, seqId, paramField);
    }

    @Override
    public void onRecvNearbyInfo(int qlinkUin, short acceptFlag, long seqId,
            ArrayList<QlinkMessage.NBFileSendInfo> fileInfos, long paramField) {

        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvNearbyInfo(qlinkUin, acceptFlag, seqId, fileInfos, paramField);
    }

    /**
     * Here port arrives as int, where the other callbacks use short. It is passed through without
     * conversion.
     */
    @Override
    public void onRecvScanContactInfoRsp(int qlinkUin, short acceptFlag,
            long seqId, String ip, int port, int state, int netType,
            long paramField) {

        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvScanContactInfoRsp(qlinkUin, acceptFlag, seqId, ip, port, state, netType, paramField);
    }

    @Override
    public void onRecvAutoDiscoverInfo(int qlinkUin, short acceptFlag,
            long seqId, int version, String mobUin, int netType, long paramField) {

        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvAutoDiscoverInfo(
                qlinkUin, acceptFlag, seqId, version, mobUin, netType, paramField);
    }

    @Override
    public void onRecvAutoDiscoverInfoRsp(int qlinkUin, short acceptFlag,
            long seqId, int dwToken, String ip, short port, int cmdLen,
            long paramField) {

        // No callback filters, checks or drops its input. Any validation is left to the logic
        // processor.
        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvAutoDiscoverInfoRsp(
                qlinkUin, acceptFlag, seqId, dwToken, ip, port, cmdLen, paramField);
    }

    @Override
    public void onRecvDisposeUserCmdRsp(int qlinkUin, short acceptFlag,
            long seqId, String mobUin, int state, long paramField) {

        QlinkProtocolProcessor.getLogicProcessor(processor).onRecvDisposeUserCmdRsp(qlinkUin, acceptFlag, seqId, mobUin, state, paramField);
    }
}
