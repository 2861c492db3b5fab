// Stand-in for the host app's application (the manifest's application): the one running object,
// which hands out the Wi-Fi radio stand-in for WIFI_SERVICE.
package com.tencent.common.app;

import android.content.Context;

import com.tencent.qphone.base.util.BaseApplication;

public class BaseApplicationImpl extends BaseApplication {

    private RadioWifiManager wifiManager;

    @Override
    public Object getSystemService(String name) {
        if (Context.WIFI_SERVICE.equals(name)) {
            synchronized (this) {
                if (wifiManager == null) {
                    wifiManager = new RadioWifiManager(this);
                }
                return wifiManager;
            }
        }
        return super.getSystemService(name);
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }
}
