/*
 * Listens for account and process broadcasts for one QlinkAppInterface. Account change, kick,
 * expiry, logout and this package's own exit action all schedule the app's exit. A login action
 * forwards onLogin to the logic engine.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qphone.base.util.QLog;

import mqq.app.MobileQQ;

/**
 * 用户切换的广播接受器
 */
public class AccountChangeReceiver extends BroadcastReceiver
{
    final QlinkAppInterface appInterface;
    
    public AccountChangeReceiver(QlinkAppInterface appInterface)
    {
        this.appInterface = appInterface;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // An intent with no action is ignored, so the string comparisons below never see null.
        if (action == null) {
            return;
        }
        // The exit action name is built from the running package name, so only an exit broadcast
        // aimed at this package matches it.
        if ((action.equals("mqq.intent.action.ACCOUNT_CHANGED")) || (action.equals("mqq.qidian.intent.action.ACCOUNT_KICKED")) || (action.equals("mqq.intent.action.ACCOUNT_EXPIRED")) || (action.equals("mqq.intent.action.LOGOUT")) || (action.equals("mqq.intent.action.EXIT_" + MobileQQ.getContext().getPackageName()))) {
            if (QLog.isColorLevel()) {
                QLog.e("QlinkAppInterface", 2, "***exitProcexx*** receive broacast action=" + intent.getAction());
            }
            appInterface.scheduleExit();
        } else if (action.equals("mqq.intent.action.LOGIN")) {
            appInterface.getLogicEngine().onLogin();
        }
    }
}
