// Stand-in for the host app's build settings: its application id.
package com.tencent.common.config;

public class AppSetting {

    public static final int APP_ID = 1;
}
