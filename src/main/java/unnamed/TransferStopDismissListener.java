/*
 * Dismiss handler that clears the transfer activity's stop dialog through clearStopDialog, however
 * the dialog was dismissed.
 */
package unnamed;

import android.content.DialogInterface;

import com.tencent.qlink.activity.QlinkTransferActivity;

public class TransferStopDismissListener implements DialogInterface.OnDismissListener {
    final QlinkTransferActivity activity;
    public TransferStopDismissListener(QlinkTransferActivity act)
    {
        this.activity=act;
    }
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        QlinkTransferActivity.clearStopDialog(this.activity);
    }
}
