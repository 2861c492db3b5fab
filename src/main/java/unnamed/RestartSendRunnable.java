/*
 * Runnable that restarts the engine's processor for sending. It sets the pair key and the peer key
 * from the captured target, then calls start, in that order so that start runs with both keys set.
 * With no processor at run time, it logs an error and does nothing.
 */
package unnamed;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

public class RestartSendRunnable implements Runnable {
    final QlinkLogicEngine engine;
    final int pairKey;
    final String target;

    public RestartSendRunnable(QlinkLogicEngine qlinkLogicEngine,
            int pairKey, String target) {
        this.engine = qlinkLogicEngine;
        this.pairKey = pairKey;
        this.target = target;
    }

    public void run() {
        if (QlinkLogicEngine.getProcessor(this.engine) != null) {
            QlinkLogicEngine.getProcessor(this.engine).setPairKey(
                    this.pairKey);

            QlinkLogicEngine.getProcessor(this.engine).setPeerKey(
                    this.target);
            QlinkLogicEngine.getProcessor(this.engine).start();
        } else {
            QlinkAppUtil.Log
                    .error("QlinkLogicEngine", QlinkAppUtil.Log.LEVEL_NORMAL,
                            "restartForSend but mQlinkLogicProcessor is null, maybe stop");
        }
    }
}
