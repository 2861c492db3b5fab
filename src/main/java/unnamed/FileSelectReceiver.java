/*
 * Receiver that clears the hub's pending-save flag when the select-file-over action arrives. The
 * action is matched ignoring case; a null action fails equalsIgnoreCase, and every other action is
 * ignored.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.qlink.adapter.QlinkLoyalObs;

public class FileSelectReceiver extends BroadcastReceiver {
    final QlinkLoyalObs obs;
    public FileSelectReceiver(QlinkLoyalObs ob)
    {
        this.obs=ob;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.tencent.qlink.selectfileover"
                .equalsIgnoreCase(intent.getAction())) {
            this.obs.setHasPendingSave(false);
        }
    }
}
