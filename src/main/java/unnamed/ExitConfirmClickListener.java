/*
 * Confirm button of the exit dialog: it dismisses the dialog first, then tells the logic engine's
 * LoyalObs to stop work, and only then finishes the activity, so leaving the screen also halts
 * that work.
 */
package unnamed;

import android.content.DialogInterface;

import com.tencent.qlink.activity.QlinkRecvDefaultActivity;

public class ExitConfirmClickListener implements DialogInterface.OnClickListener {

    final QlinkRecvDefaultActivity activity;

    public ExitConfirmClickListener(final QlinkRecvDefaultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        QlinkRecvDefaultActivity.dismissExitDialog(activity);
        QlinkRecvDefaultActivity.getLogicEngine(activity).getLoyalObs().stopWork();
        QlinkRecvDefaultActivity.finishActivity(activity);
    }
}
