/*
 * Timer task whose every run forwards one scan tick to the QlinkRecvFromAndroidProcessor it was
 * built with.
 */
package unnamed;

import com.tencent.qlink.core.QlinkRecvFromAndroidProcessor;

import java.util.TimerTask;

public class RecvFromAndroidTask extends TimerTask
{
    final QlinkRecvFromAndroidProcessor processor;
    
    public RecvFromAndroidTask(QlinkRecvFromAndroidProcessor processor)
    {
        this.processor = processor;
    }
    
    @Override
    public void run() {
        processor.onScanTimerTick();
    }
}
