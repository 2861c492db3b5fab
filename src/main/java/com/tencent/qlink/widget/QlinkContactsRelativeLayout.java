package com.tencent.qlink.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * One row of the list of phones nearby. Its tag is the ContactData of the phone it shows.
 */
public class QlinkContactsRelativeLayout extends RelativeLayout {

    public static class ContactData {
        private final long uin;

        public ContactData(long uin) {
            this.uin = uin;
        }

        public long getUin() {
            return uin;
        }
    }

    public QlinkContactsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
