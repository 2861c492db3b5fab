package unnamed;

import com.tencent.qlink.core.QlinkCreateAPSendProcessor;

/**
 * Sends the accept command on the runner's thread, using the uin and flag captured at
 * construction.
 */
public class CreateApSendRunnable implements Runnable
{
    final QlinkCreateAPSendProcessor processor;
    final int qlinkUin;
    final short acceptFlag;
    
    public CreateApSendRunnable(QlinkCreateAPSendProcessor processor, int qlinkUin, short acceptFlag)
    {
        this.processor = processor;
        this.qlinkUin = qlinkUin;
        this.acceptFlag = acceptFlag;
    }
    
    @Override
    public void run() {
        processor.getProtocolProcessor().sendAcceptCmd(qlinkUin, acceptFlag);
    }
}
