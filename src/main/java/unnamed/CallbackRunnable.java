/*
 * Wraps a QlinkLoyalObs callback and its data so that the dispatch runs later, on whatever thread
 * executes this Runnable.
 */
package unnamed;

import com.tencent.qlink.adapter.QlinkLoyalObs;

/**
 * Runnable for callbacks
 */
public class CallbackRunnable implements Runnable
{
    final QlinkLoyalObs.Cb callback;
    final Object data;
    
    public CallbackRunnable(QlinkLoyalObs.Cb callback, Object data)
    {
        this.callback = callback;
        this.data = data;
    }
    
    @Override
    public void run() {
        QlinkLoyalObs.Cb.callDispatch(callback, data);
    }
}
