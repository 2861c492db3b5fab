/*
 * Clears the activity's exit-dialog reference whenever that dialog is dismissed, by any path, so
 * the activity no longer holds it once it is gone.
 */
package unnamed;

import android.content.DialogInterface;

import com.tencent.qlink.activity.QlinkRecvDefaultActivity;

public class DialogDismissListener implements DialogInterface.OnDismissListener {

    final QlinkRecvDefaultActivity activity;

    public DialogDismissListener(final QlinkRecvDefaultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        QlinkRecvDefaultActivity.setExitDialog(activity, null);
    }
}
