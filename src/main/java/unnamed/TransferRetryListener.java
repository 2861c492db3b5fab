/*
 * Dialog button handler that calls retryTransfer on the transfer activity; neither the dialog nor
 * which is read, so any button it is attached to retries.
 */
package unnamed;

import android.content.DialogInterface;

import com.tencent.qlink.activity.QlinkTransferActivity;

public class TransferRetryListener implements DialogInterface.OnClickListener {
    final QlinkTransferActivity activity;
    public TransferRetryListener(QlinkTransferActivity act)
    {
        this.activity=act;
    }
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        QlinkTransferActivity.retryTransfer(this.activity);
    }
}
