/*
 * Stop confirm handler: for any button it clears the activity's stop dialog, tells the logic
 * engine to stop, then exits the transfer screen, in that order.
 */
package unnamed;

import android.content.DialogInterface;

import com.tencent.qlink.activity.QlinkTransferActivity;

public class TransferStopConfirmListener implements DialogInterface.OnClickListener {
    final QlinkTransferActivity activity;
    public TransferStopConfirmListener(QlinkTransferActivity act)
    {
        this.activity=act;
    }
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        QlinkTransferActivity.clearStopDialog(this.activity);
        QlinkTransferActivity.getAppInterface(this.activity).getLogicEngine()
                .stop();
        QlinkTransferActivity.exitTransfer(this.activity);
    }
}
