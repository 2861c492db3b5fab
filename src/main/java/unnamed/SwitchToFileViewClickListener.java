/*
 * Hides the connecting panel and shows the contact list with the refresh hint, then reports an
 * event. It reverses SwitchToScanViewClickListener, except that the hint is shown only here and no
 * connection call is made.
 */
package unnamed;

import android.view.View;

import com.tencent.qlink.activity.QlinkRecvDefaultActivity;
import com.tencent.qlink.service.QlinkProxyForQQ;

public class SwitchToFileViewClickListener implements View.OnClickListener {

    final QlinkRecvDefaultActivity activity;

    public SwitchToFileViewClickListener(final QlinkRecvDefaultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        QlinkRecvDefaultActivity.getConnectingPanel(activity).setVisibility(View.GONE);
        QlinkRecvDefaultActivity.getContactListPanel(activity).setVisibility(View.VISIBLE);
        QlinkRecvDefaultActivity.getRefreshHint(activity).setVisibility(View.VISIBLE);

        QlinkProxyForQQ.getInstance().reportEvent("0X8005CCA", 1);
    }
}
