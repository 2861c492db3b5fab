/*
 * Runnable that asks the engine's processor to connect by the id captured at construction. The
 * processor is read only at run time, so if it is absent then, the task logs an error and makes no
 * connection attempt.
 */
package unnamed;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

public class ConnectByIdRunnable implements Runnable {
    final QlinkLogicEngine engine;
    final long connectId;

    public ConnectByIdRunnable(QlinkLogicEngine qlinkLogicEngine,
            long connectId) {
        this.engine = qlinkLogicEngine;
        this.connectId = connectId;
    }

    public void run() {
        if (QlinkLogicEngine.getProcessor(this.engine) != null) {
            QlinkLogicEngine.getProcessor(this.engine).connectById(
                    this.connectId);
        } else {
            QlinkAppUtil.Log
                    .error("QlinkLogicEngine", QlinkAppUtil.Log.LEVEL_NORMAL,
                            "connect but mQlinkLogicProcessor is null, maybe stop");
        }
    }
}
