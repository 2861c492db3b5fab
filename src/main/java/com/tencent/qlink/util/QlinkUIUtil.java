package com.tencent.qlink.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.tencent.qlink.app.QlinkAppInterface;

/**
 * Static helpers for the screens.
 */
public class QlinkUIUtil {

    /** The host's file-record screen. */
    public static final String ACTION_FILE_RECORD = "com.tencent.mobileqq.action.FILE_RECORD";

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * Opens the host's record of transferred files for this account.
     */
    public static void openFileRecord(QlinkAppInterface app, Activity activity, boolean fromQlink) {
        Intent intent = new Intent(ACTION_FILE_RECORD);
        intent.putExtra("uin", app.getAccount());
        intent.putExtra("from_qlink", fromQlink);
        activity.startActivity(intent);
    }
}
