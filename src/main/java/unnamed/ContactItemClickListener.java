/*
 * Handles a tap on a contact row: reports an event, reads the uin from the row's tag data and,
 * unless a connection to that same uin is already under way, swaps the contact list panel for the
 * connecting panel, clears the searching flag and asks the activity to connect to that uin.
 */
package unnamed;

import android.view.View;

import com.tencent.qlink.activity.QlinkRecvDefaultActivity;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.widget.QlinkContactsRelativeLayout;

public class ContactItemClickListener implements View.OnClickListener {

    final QlinkRecvDefaultActivity activity;

    public ContactItemClickListener(final QlinkRecvDefaultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        QlinkProxyForQQ.getInstance().reportEvent("0X8005CCB", 1);
        // The row's tag must hold a ContactData; any other tag makes this cast throw.
        long uin = ((QlinkContactsRelativeLayout.ContactData) v.getTag()).getUin();
        boolean connecting = false;
        if (uin == QlinkRecvDefaultActivity.getConnUin(activity)) {
            // states 1, 2, 4 and 9: a connection with this peer is under way
            connecting = ((QlinkRecvDefaultActivity.getConnState(activity) == 1) ||
                    (QlinkRecvDefaultActivity.getConnState(activity) == 2) ||
                    (QlinkRecvDefaultActivity.getConnState(activity) == 4) ||
                    (QlinkRecvDefaultActivity.getConnState(activity) == 9));
        }

        // Tapping a different contact, or the same contact in any other state, starts a new
        // connection.
        if (!connecting) {
            QlinkRecvDefaultActivity.getContactListPanel(activity).setVisibility(View.GONE);
            QlinkRecvDefaultActivity.getConnectingPanel(activity).setVisibility(View.VISIBLE);
            QlinkRecvDefaultActivity.setSearching(activity, false);
            QlinkRecvDefaultActivity.connectToUin(activity, uin);
        }
    }
}
