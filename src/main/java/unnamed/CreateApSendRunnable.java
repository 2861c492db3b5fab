package unnamed;

import com.tencent.qlink.core.QlinkCreateAPSendProcessor;

/**
 * Sends the accept command on the runner's thread, to the peer address captured at
 * construction.
 */
public class CreateApSendRunnable implements Runnable
{
    final QlinkCreateAPSendProcessor processor;
    final int peerIP;
    final short peerPort;
    
    public CreateApSendRunnable(QlinkCreateAPSendProcessor processor, int peerIP, short peerPort)
    {
        this.processor = processor;
        this.peerIP = peerIP;
        this.peerPort = peerPort;
    }
    
    @Override
    public void run() {
        processor.getProtocolProcessor().sendAcceptCmd(peerIP, peerPort);
    }
}
