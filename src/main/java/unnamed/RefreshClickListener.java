/*
 * Retries the connection to the current peer: it reports an event, clears the searching flag and
 * calls connectToUin with whatever uin the activity holds at that moment.
 */
package unnamed;

import android.view.View;

import com.tencent.qlink.activity.QlinkRecvDefaultActivity;
import com.tencent.qlink.service.QlinkProxyForQQ;

public class RefreshClickListener implements View.OnClickListener {

    final QlinkRecvDefaultActivity activity;

    public RefreshClickListener(final QlinkRecvDefaultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        QlinkProxyForQQ.getInstance().reportEvent("0X8005CCE", 1);
        QlinkRecvDefaultActivity.setSearching(activity, false);
        QlinkRecvDefaultActivity.connectToUin(activity, QlinkRecvDefaultActivity.getConnUin(activity));
    }
}
