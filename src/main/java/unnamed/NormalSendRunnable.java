package unnamed;

import com.tencent.qlink.core.QlinkNormalSendProcessor;

/**
 * 普通发送执行器
 */
public class NormalSendRunnable implements Runnable
{
    final QlinkNormalSendProcessor processor;
    final int peerIP;
    final short peerPort;
    
    public NormalSendRunnable(QlinkNormalSendProcessor processor, int peerIP, short peerPort)
    {
        this.processor = processor;
        this.peerIP = peerIP;
        this.peerPort = peerPort;
    }
    
    @Override
    public void run() {
        // Sends the accept command on the runner's thread, to the peer address fixed at
        // construction.
        processor.getProtocolProcessor().sendAcceptCmd(peerIP, peerPort);
    }
}
