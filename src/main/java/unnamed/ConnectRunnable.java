/*
 * Runnable that passes a connection id and an address, both fixed at construction, to the connect
 * call of the engine's processor when run; if the engine has no processor then, it logs an error
 * and the request is dropped.
 */
package unnamed;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

public class ConnectRunnable implements Runnable {
    final QlinkLogicEngine engine;
    final long connectId;
    /**
     * Passed through as given, with no check here for null or format.
     */
    final String address;

    public ConnectRunnable(QlinkLogicEngine qlinkLogicEngine,
            long connectId, String address) {
        this.engine = qlinkLogicEngine;
        this.connectId = connectId;
        this.address = address;
    }

    public void run() {
        if (QlinkLogicEngine.getProcessor(this.engine) != null) {
            QlinkLogicEngine.getProcessor(this.engine).connect(
                    this.connectId, this.address);
        } else {
            QlinkAppUtil.Log
                    .error("QlinkLogicEngine", QlinkAppUtil.Log.LEVEL_NORMAL,
                            "connect but mQlinkLogicProcessor is null, maybe stop");
        }
    }
}
