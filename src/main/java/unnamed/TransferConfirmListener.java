/*
 * Dialog button handler for the transfer confirm dialog: it clears the activity's confirm dialog
 * first and then runs doConfirm, for any button, since which is not read.
 */
package unnamed;

import android.content.DialogInterface;

import com.tencent.qlink.activity.QlinkTransferActivity;

public class TransferConfirmListener implements DialogInterface.OnClickListener {
    final QlinkTransferActivity activity;
    public TransferConfirmListener(QlinkTransferActivity act)
    {
        this.activity=act;
    }
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        QlinkTransferActivity.clearConfirmDialog(this.activity);
        QlinkTransferActivity.doConfirm(this.activity);
    }
}
