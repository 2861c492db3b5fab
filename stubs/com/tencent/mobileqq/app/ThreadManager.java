// Stand-in for the host app's thread manager: one handler on a background thread of its own.
package com.tencent.mobileqq.app;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadManager {

    private static Handler handler;

    public static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("ThreadManager");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
