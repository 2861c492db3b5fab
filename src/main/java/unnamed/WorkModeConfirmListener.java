/*
 * Confirm handler for the save dialog: it reports a confirm event, plus the same checkbox event as
 * cancel when the box is ticked, saves the choice, applies it to the app, marks the dialog as
 * shown and then calls onSaveDialogDone.
 */
package unnamed;

import android.content.DialogInterface;

import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.data.QlinkSharedPref;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkUtil;

public class WorkModeConfirmListener implements DialogInterface.OnClickListener {
    final QlinkBaseActivity activity;
    public WorkModeConfirmListener(QlinkBaseActivity act)
    {
        this.activity=act;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        QlinkProxyForQQ.getInstance().reportClickEvent(
                "0X8004AF6", 1);
        boolean saveSelected = this.activity.saveCheckBox.isChecked();
        if (saveSelected) {
            QlinkProxyForQQ.getInstance().reportClickEvent(
                    "0X8004AF7", 1);
        }
        QlinkSharedPref.getInstance().setSaveSelected(saveSelected);
        // The preference is written just above, before applySaveSetting is called with the base
        // app.
        QlinkUtil.applySaveSetting(this.activity.appInterface.getBaseApp());
        // The cancel handler does not set this flag, so only a confirm marks the dialog as shown
        // here.
        QlinkSharedPref.getInstance().setSaveDialogShown(true);
        this.activity.onSaveDialogDone();
    }
}
