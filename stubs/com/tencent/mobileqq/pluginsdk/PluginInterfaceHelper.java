// Stand-in for the host app's plug-in bridge loader: hands the host's interface to the plug-in,
// later, on the main thread.
package com.tencent.mobileqq.pluginsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PluginInterfaceHelper {

    public interface OnPluginInterfaceLoadedListener {
        void onPluginInterfaceLoaded(PluginInterface pluginInterface);
    }

    /** The interface handed out; a test sets it to null to play a host that has none. */
    public static PluginInterface hostInterface = new PluginInterface();

    public static void getPluginInterface(Context context, final OnPluginInterfaceLoadedListener listener) {
        final PluginInterface handed = hostInterface;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPluginInterfaceLoaded(handed);
            }
        });
    }
}
