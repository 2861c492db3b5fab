/*
 * Runnable that starts the engine's processor with a pair key and SSID: it logs both values, sets
 * them on the processor and then calls start. Unlike the pairing runnable, it sets no peer key and
 * calls start rather than startPair. Without a processor, it only logs an error.
 */
package unnamed;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

public class StartRunnable implements Runnable {
    final QlinkLogicEngine engine;
    final int pairKey;
    final String ssid;

    public StartRunnable(QlinkLogicEngine qlinkLogicEngine, int pairKey,
            String ssid) {
        this.engine = qlinkLogicEngine;
        this.pairKey = pairKey;
        this.ssid = ssid;
    }

    public void run() {
        QlinkAppUtil.Log.info("QlinkLogicEngine", QlinkAppUtil.Log.LEVEL_NORMAL,
                "start.... pairKey=" + this.pairKey + " ssid=" + this.ssid);
        if (QlinkLogicEngine.getProcessor(this.engine) != null) {
            QlinkLogicEngine.getProcessor(this.engine).setPairKey(
                    this.pairKey);

            QlinkLogicEngine.getProcessor(this.engine).setSsid(this.ssid);
            QlinkLogicEngine.getProcessor(this.engine).start();
        } else {
            QlinkAppUtil.Log
                    .error("QlinkLogicEngine", QlinkAppUtil.Log.LEVEL_NORMAL,
                            "start but mQlinkLogicProcessor is null, maybe stop");
        }
    }
}
