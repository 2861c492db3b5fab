/*
 * Runnable that hands the captured file descriptions to the engine's processor for sending; when
 * the engine holds no processor at run time, it logs an error and the files are not sent.
 */
package unnamed;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil;

import cooperation.qlink.QlAndQQInterface;

public class SendFilesRunnable implements Runnable {
    final QlinkLogicEngine engine;
    /**
     * Passed to sendFiles without being read or checked here.
     */
    final QlAndQQInterface.SendFileInfos fileInfos;

    public SendFilesRunnable(QlinkLogicEngine qlinkLogicEngine,
            QlAndQQInterface.SendFileInfos sendFileInfos) {
        this.engine = qlinkLogicEngine;
        this.fileInfos = sendFileInfos;
    }

    public void run() {
        if (QlinkLogicEngine.getProcessor(this.engine) != null) {
            QlinkLogicEngine.getProcessor(this.engine)
                    .sendFiles(this.fileInfos);
        } else {
            QlinkAppUtil.Log
                    .error("QlinkLogicEngine", QlinkAppUtil.Log.LEVEL_NORMAL,
                            "sendFiles but mQlinkLogicProcessor is null, maybe stop");
        }
    }
}
