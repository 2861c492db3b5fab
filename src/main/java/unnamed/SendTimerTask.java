/*
 * Timer task whose every run forwards one tick to the send processor's onSendTimerTick.
 */
package unnamed;

import com.tencent.qlink.core.QlinkSendProcessor;

import java.util.TimerTask;

public class SendTimerTask extends TimerTask
{
    final QlinkSendProcessor processor;
    
    public SendTimerTask(QlinkSendProcessor processor)
    {
        this.processor = processor;
    }
    
    @Override
    public void run() {
        processor.onSendTimerTick();
    }
}
