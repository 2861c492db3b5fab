// Stand-in for the host app's standard dialog: a title, a message and two buttons.
package com.tencent.mobileqq.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds its own vertical layout of title, message and a two-button row in the constructor, so
 * setTitle fills that title view rather than the window title; each button closes the dialog
 * before its listener runs.
 */
public class QQCustomDialog extends Dialog {

    private final TextView titleView;
    private final TextView messageView;
    private final Button leftButton;
    private final Button rightButton;

    public QQCustomDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setTextAppearance(android.R.style.TextAppearance_Material_DialogWindowTitle);
        messageView = new TextView(context);
        leftButton = new Button(context);
        rightButton = new Button(context);
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(leftButton);
        buttons.addView(rightButton);
        layout.addView(titleView);
        layout.addView(messageView);
        layout.addView(buttons);
        setContentView(layout);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton(leftButton, text, listener, DialogInterface.BUTTON_NEGATIVE);
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton(rightButton, text, listener, DialogInterface.BUTTON_POSITIVE);
    }

    public Button getLeftButton() {
        return leftButton;
    }

    public Button getRightButton() {
        return rightButton;
    }

    public TextView getMessageView() {
        return messageView;
    }

    private void setButton(Button button, CharSequence text, final DialogInterface.OnClickListener listener,
            final int which) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(QQCustomDialog.this, which);
                }
            }
        });
    }
}
