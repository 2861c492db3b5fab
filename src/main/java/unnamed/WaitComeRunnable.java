/*
 * Runs when the wait for the transfer channel ends. If the processor is ready to transfer and in
 * state 1, it reports event 122 and hands the stored wait-come info to the listener.
 */
package unnamed;

import com.tencent.qlink.core.QlinkCreateAPSendProcessor;
import com.tencent.qlink.util.QlinkAppUtil;

/**
 * 文件传输通道等待建立定时器执行任务
 */
public class WaitComeRunnable implements Runnable {
    final QlinkCreateAPSendProcessor processor;

    public WaitComeRunnable(QlinkCreateAPSendProcessor processor) {

        this.processor = processor;
    }

    @Override
    public void run() {
        QlinkAppUtil.Log.warn("QlinkCreateAPSendProcessor", QlinkAppUtil.Log.DEFAULT_LEVEL, "WaitComeTimer runing...mReadyTransfer:" + QlinkCreateAPSendProcessor.isReadyTransfer(processor) + " mState" + processor.state);
        if ((QlinkCreateAPSendProcessor.isReadyTransfer(processor)) && (processor.state == 1)) {
            processor.getReporter().report(122);
            processor.mListener.onWaitComeReady(QlinkCreateAPSendProcessor.getWaitComeInfo(processor));
        }
        // The info is cleared whatever the outcome, so a later run cannot deliver it a second
        // time.
        QlinkCreateAPSendProcessor.setWaitComeInfo(processor, null);
    }
}
