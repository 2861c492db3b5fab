/*
 * Dialog dismiss listener that first clears the observer's stored dialog and then passes the event
 * on to the wrapped listener, which may be null.
 */
package unnamed;

import android.content.DialogInterface;

import com.tencent.qlink.adapter.QlinkLoyalObs;

/**
 * Dismiss listener wrapper
 */
public class DismissListenerWrapper implements DialogInterface.OnDismissListener
{
    final QlinkLoyalObs observer;
    final DialogInterface.OnDismissListener listener;
    
    public DismissListenerWrapper(QlinkLoyalObs observer, DialogInterface.OnDismissListener listener)
    {
        this.observer = observer;
        this.listener = listener;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The stored dialog is cleared even when there is no wrapped listener.
        QlinkLoyalObs.setDialog(observer, null);
        if (listener != null) {
            listener.onDismiss(dialog);
        }
    }
}
