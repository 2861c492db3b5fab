/*
 * Cancel handler for the save dialog: it reports a cancel event, plus a second event when the save
 * checkbox is ticked, stores the checkbox value in shared preferences and calls onSaveDialogDone.
 * Unlike the confirm handler, it neither applies the save setting nor marks the dialog as shown.
 */
package unnamed;

import android.content.DialogInterface;

import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.data.QlinkSharedPref;
import com.tencent.qlink.service.QlinkProxyForQQ;

public class WorkModeCancelListener implements DialogInterface.OnClickListener {
    final QlinkBaseActivity activity;
    public WorkModeCancelListener(QlinkBaseActivity act)
    {
        this.activity=act;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean saveSelected = this.activity.saveCheckBox.isChecked();
        QlinkProxyForQQ.getInstance().reportClickEvent("0X8004AF5", 1);
        if (saveSelected) {
            QlinkProxyForQQ.getInstance().reportClickEvent("0X8004AF7", 1);
        }
        QlinkSharedPref.getInstance().setSaveSelected(saveSelected);
        this.activity.onSaveDialogDone();
    }
}
