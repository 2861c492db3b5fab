// Stand-in for the host app's general file helper.
package com.tencent.mobileqq.utils;

import java.io.File;

public class FileUtils {

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }
}
