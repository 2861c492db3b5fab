/*
 * Click handler for the file record entry: it logs, marks the activity's file record as clicked,
 * hides the record tip and reports a click event, then opens the file record screen through
 * QlinkUIUtil using the activity's app interface.
 */
package unnamed;

import android.view.View;

import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUIUtil;

public class FileRecordClickListener implements View.OnClickListener {
    final QlinkBaseActivity activity;
    public FileRecordClickListener(QlinkBaseActivity act)
    {
        this.activity=act;
    }
    @Override
    public void onClick(View v)
    {
        QlinkAppUtil.Log.info(QlinkBaseActivity.getLogTag(this.activity), QlinkAppUtil.Log.DEFAULT_LEVEL,
                "UI_LOG: click filerecord:");
        // The flag and the tip are updated before openFileRecord, so both are already set when the
        // record screen opens.
        this.activity.setFileRecordClicked(true);
        QlinkBaseActivity.getFileRecordTip(this.activity).setVisibility(View.GONE);
        QlinkProxyForQQ.getInstance().reportClickEvent("0X8004750",1);

        QlinkUIUtil.openFileRecord(this.activity.appInterface, this.activity.getActivity(), true);
    }
}
