// Stand-in for the host app's main app interface: where it keeps a contact's face (avatar) file.
package com.tencent.mobileqq.app;

import com.tencent.qphone.base.util.BaseApplication;

import java.io.File;

public class QQAppInterface {

    public static String getFaceFilePath(String uin) {
        return new File(BaseApplication.getContext().getFilesDir(), "head/" + uin + ".png").getPath();
    }
}
