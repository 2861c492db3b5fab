// Stand-in for the host app's base application: gives the running application to code that has no
// context of its own.
package com.tencent.qphone.base.util;

import android.content.Context;

import mqq.app.MobileQQ;

public class BaseApplication extends MobileQQ {

    public static Context getContext() {
        return MobileQQ.getContext();
    }
}
