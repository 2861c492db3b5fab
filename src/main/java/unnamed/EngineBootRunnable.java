/*
 * Runnable that boots the given engine on whichever thread runs it, with no null check on the
 * engine.
 */
package unnamed;

import com.tencent.qlink.engine.QlinkLogicEngine;

public class EngineBootRunnable implements Runnable {
    final QlinkLogicEngine engine;

    public EngineBootRunnable(QlinkLogicEngine qlinkLogicEngine) {
        this.engine = qlinkLogicEngine;
    }

    public void run() {
        this.engine.boot();
    }
}
