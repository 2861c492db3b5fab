package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qphone.base.util.QLog;

import java.util.ArrayList;

/**
 * 广播接收器，用于接收进程退出广播
 */
public class ProcessExitReceiver extends BroadcastReceiver
{
    final QlinkAppInterface appInterface;
    
    public ProcessExitReceiver(QlinkAppInterface appInterface)
    {
        this.appInterface = appInterface;
    }
    
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        final String action = intent.getAction();
        if (action != null && "com.tencent.process.exit".equals(action))
        {
            // The sender must attach extras, because getExtras() returns null when an intent has
            // none.
            ArrayList<String> processNameList = intent.getExtras().getStringArrayList(
                    "procNameList");
            String verifyToken = intent.getExtras().getString("verify");

            // The token must verify against the listed process names, and this process must be
            // allowed. Then the exit is scheduled; the line is logged only at colour level.
            if ((QlinkAppInterface.isValidExitToken(verifyToken, processNameList))
                    && (QlinkAppInterface.isAllowed(appInterface, processNameList)))
            {
                if (QLog.isColorLevel()) {
                    QLog.e("QlinkAppInterface", 2, "***exitProcexx*** receive broacast action=" + intent.getAction());
                }
                appInterface.scheduleExit();
            }
        }
    }
}
