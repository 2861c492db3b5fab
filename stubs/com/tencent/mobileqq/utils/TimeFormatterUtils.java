// Stand-in for the host app's time formatter, which the host initialises once per process.
package com.tencent.mobileqq.utils;

public class TimeFormatterUtils {

    public static void init() {
    }
}
