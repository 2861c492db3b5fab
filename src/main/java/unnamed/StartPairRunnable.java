/*
 * Runnable that starts pairing on the engine's processor. It logs the pair key and SSID, then sets
 * the pair key, SSID and peer key before calling startPair, so pairing begins with all three in
 * place. If the engine has no processor at run time, it logs an error and does not pair.
 */
package unnamed;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

public class StartPairRunnable implements Runnable {
    final QlinkLogicEngine engine;
    final int pairKey;
    /**
     * Logged in plain text along with the pair key, before the processor check.
     */
    final String ssid;
    final String peerKey;

    public StartPairRunnable(QlinkLogicEngine qlinkLogicEngine,
            int pairKey, String ssid, String peerKey) {
        this.engine = qlinkLogicEngine;
        this.pairKey = pairKey;
        this.ssid = ssid;
        this.peerKey = peerKey;
    }

    public void run() {
        QlinkAppUtil.Log.info("QlinkLogicEngine", QlinkAppUtil.Log.LEVEL_NORMAL,
                "start.... pairKey=" + this.pairKey + " ssid=" + this.ssid);

        if (QlinkLogicEngine.getProcessor(this.engine) != null) {
            QlinkLogicEngine.getProcessor(this.engine).setPairKey(
                    this.pairKey);

            QlinkLogicEngine.getProcessor(this.engine).setSsid(this.ssid);

            QlinkLogicEngine.getProcessor(this.engine).setPeerKey(
                    this.peerKey);
            QlinkLogicEngine.getProcessor(this.engine).startPair();
        } else {
            QlinkAppUtil.Log
                    .error("QlinkLogicEngine", QlinkAppUtil.Log.LEVEL_NORMAL,
                            "start but mQlinkLogicProcessor is null, maybe stop");
        }
    }
}
