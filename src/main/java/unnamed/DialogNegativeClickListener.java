/*
 * Negative button of the exit dialog: it only dismisses the dialog and leaves the activity and its
 * work running, unlike ExitConfirmClickListener.
 */
package unnamed;

import android.content.DialogInterface;

import com.tencent.qlink.activity.QlinkRecvDefaultActivity;

public class DialogNegativeClickListener implements DialogInterface.OnClickListener {

    final QlinkRecvDefaultActivity activity;

    public DialogNegativeClickListener(final QlinkRecvDefaultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        QlinkRecvDefaultActivity.dismissExitDialog(activity);
    }
}
