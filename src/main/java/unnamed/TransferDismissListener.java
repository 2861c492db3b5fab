/*
 * Dismiss handler that clears the transfer activity's confirm dialog through clearConfirmDialog,
 * however the dialog was dismissed.
 */
package unnamed;

import android.content.DialogInterface;

import com.tencent.qlink.activity.QlinkTransferActivity;

public class TransferDismissListener implements DialogInterface.OnDismissListener {
    final QlinkTransferActivity activity;
    public TransferDismissListener(QlinkTransferActivity act)
    {
        this.activity=act;
    }
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        QlinkTransferActivity.clearConfirmDialog(this.activity);
    }
}
