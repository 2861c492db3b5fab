package unnamed;

import com.tencent.qlink.core.QlinkNormalSendProcessor;

/**
 * 普通发送执行器
 */
public class NormalSendRunnable implements Runnable
{
    final QlinkNormalSendProcessor processor;
    final int qlinkUin;
    final short acceptFlag;
    
    public NormalSendRunnable(QlinkNormalSendProcessor processor, int qlinkUin, short acceptFlag)
    {
        this.processor = processor;
        this.qlinkUin = qlinkUin;
        this.acceptFlag = acceptFlag;
    }
    
    @Override
    public void run() {
        // Sends the accept command on the runner's thread, with the uin and flag fixed at
        // construction.
        processor.getProtocolProcessor().sendAcceptCmd(qlinkUin, acceptFlag);
    }
}
