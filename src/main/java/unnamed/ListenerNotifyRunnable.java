/*
 * Runnable that hands a captured payload to the listener through the listener type's static
 * dispatch, so the notification happens on whichever thread runs this task.
 */
package unnamed;

import com.tencent.qlink.engine.QlinkLogicEngineListenser;

public class ListenerNotifyRunnable implements Runnable {
    final QlinkLogicEngineListenser listener;
    final Object payload;

    public ListenerNotifyRunnable(QlinkLogicEngineListenser engineListener,
            Object payload) {
        this.listener = engineListener;
        this.payload = payload;
    }

    public void run() {
        QlinkLogicEngineListenser.dispatch(this.listener, this.payload);
    }
}
