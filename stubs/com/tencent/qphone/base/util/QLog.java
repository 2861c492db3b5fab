// Stand-in for the host app's logger: every level is on and messages go to the console.
package com.tencent.qphone.base.util;

public class QLog {

    public static boolean isColorLevel() {
        return true;
    }

    public static boolean isDevelopLevel() {
        return true;
    }

    public static void e(String tag, int level, String msg) {
        System.out.println("E/" + tag + ": " + msg);
    }
}
