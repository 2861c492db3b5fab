/*
 * Shows the connecting panel in place of the contact list, the same panel swap a contact tap
 * makes, but without starting a connection or reporting an event.
 */
package unnamed;

import android.view.View;

import com.tencent.qlink.activity.QlinkRecvDefaultActivity;

public class SwitchToScanViewClickListener implements View.OnClickListener {

    final QlinkRecvDefaultActivity activity;

    public SwitchToScanViewClickListener(final QlinkRecvDefaultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        QlinkRecvDefaultActivity.getContactListPanel(activity).setVisibility(View.GONE);
        QlinkRecvDefaultActivity.getConnectingPanel(activity).setVisibility(View.VISIBLE);
    }
}
