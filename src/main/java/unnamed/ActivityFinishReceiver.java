/*
 * Broadcast receiver that finishes the activity given at construction on every broadcast it gets,
 * without checking the action; how it is registered decides which intents reach it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.qlink.activity.base.QlinkBaseActivity;

public class ActivityFinishReceiver extends BroadcastReceiver {
    final QlinkBaseActivity activity;
    public ActivityFinishReceiver(QlinkBaseActivity act)
    {
        this.activity=act;
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
        activity.finish();
    }
}
