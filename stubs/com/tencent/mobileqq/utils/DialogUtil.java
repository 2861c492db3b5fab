// Stand-in for the host app's dialog factory.
package com.tencent.mobileqq.utils;

import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {

    /** Left button answers BUTTON_NEGATIVE, right button BUTTON_POSITIVE; a click closes the dialog, then calls its listener if any. */
    public static QQCustomDialog createCustomDialog(Context context, int type, String title, String message,
            String leftBtn, String rightBtn, DialogInterface.OnClickListener leftListener,
            DialogInterface.OnClickListener rightListener) {
        QQCustomDialog dialog = new QQCustomDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setNegativeButton(leftBtn, leftListener);
        dialog.setPositiveButton(rightBtn, rightListener);
        return dialog;
    }
}
