/*
 * Forwards a tap straight to the activity's retryRecv; the listener holds no state beyond the
 * activity reference.
 */
package unnamed;

import android.view.View;

import com.tencent.qlink.activity.QlinkRecvDefaultActivity;

public class RetryClickListener implements View.OnClickListener {

    final QlinkRecvDefaultActivity activity;

    public RetryClickListener(final QlinkRecvDefaultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.retryRecv();
    }
}
