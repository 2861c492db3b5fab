// Stand-in for the host app's per-account app interface: the application, the account and the
// life-cycle hooks a plug-in's interface overrides.
package com.tencent.common.app;

import android.os.Bundle;

import com.tencent.qphone.base.util.BaseApplication;

import mqq.app.MobileQQ;

public abstract class AppInterface {

    protected BaseApplication app;

    private final String account;

    public boolean isBackground_Pause;

    public boolean isBackground_Stop;

    public AppInterface(BaseApplicationImpl app, String account) {
        this.app = app;
        this.account = account;
    }

    public String getAccount() {
        return account;
    }

    public MobileQQ getApplication() {
        return app;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    protected void onDestroy() {
    }

    protected void onRunningBackground() {
    }

    protected void onRunningForeground() {
    }
}
