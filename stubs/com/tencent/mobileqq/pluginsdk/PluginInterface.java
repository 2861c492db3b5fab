// Stand-in for the host app's side of the plug-in bridge: records each request the plug-in sends.
package com.tencent.mobileqq.pluginsdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PluginInterface {

    /** What the host received, in order, one line a request (e.g. "setTransferType 0"). */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public void sendWorkState(Bundle bundle) {
        received.add("sendWorkState " + bundle.get("wstate"));
    }

    public void setTransferType(int type) {
        received.add("setTransferType " + type);
    }

    public void notifyWorkStopped(int reason) {
        received.add("notifyWorkStopped " + reason);
    }

    public void notifyGoingonTransChanged(int count) {
        received.add("notifyGoingonTransChanged " + count);
    }

    public void reportEvent(String event, int count) {
        received.add("reportEvent " + event + " " + count);
    }

    public void reportClickEvent(String event, int count) {
        received.add("reportClickEvent " + event + " " + count);
    }

    public void onReleaseTimerStarted() {
        received.add("onReleaseTimerStarted");
    }

    public void onReleaseTimerStopped() {
        received.add("onReleaseTimerStopped");
    }
}
