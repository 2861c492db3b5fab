/*
 * Receiver that relays screen power broadcasts to the observers on the shared QlinkLoyalObs hub;
 * which broadcasts reach it depends on how it is registered.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.util.QlinkAppUtil;

public class ScreenStateReceiver extends BroadcastReceiver {
    final QlinkLoyalObs obs;
    public ScreenStateReceiver(QlinkLoyalObs ob)
    {
        this.obs=ob;
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null action matches neither equals check below, so it is ignored.
        String action = intent.getAction();
        // Screen on and screen off both mark the hub changed and notify observers with code 5,
        // differing only in the boolean. Other actions are ignored.
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            QlinkAppUtil.Log.info(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL, "UI_LOG: SCREEN ON");
            // Screen on uses flagChanged while screen off uses noteChanged below; each call comes
            // before notifyObservers, and the payload nests an Object[] holding the Boolean inside
            // the outer array.
            QlinkLoyalObs.flagChanged(this.obs);

            this.obs.notifyObservers(new Object[] { Integer.valueOf(5),
                    new Object[] { Boolean.valueOf(true) } });
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            QlinkAppUtil.Log.info(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL, "UI_LOG: SCREEN OFF");
            QlinkLoyalObs.noteChanged(this.obs);
            this.obs.notifyObservers(new Object[] { Integer.valueOf(5),
                    new Object[] { Boolean.valueOf(false) } });
        }
    }
}
