// Stand-in for the host app's file-manager file helper.
package com.tencent.mobileqq.filemanager.util;

import java.io.File;

public class FileUtil {

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }
}
