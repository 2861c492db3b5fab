package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkAppUtil.Log;

import unnamed.NormalSendRunnable;

/**
 * Send where both phones are on one network already, so no hotspot opens. startSend
 * (connectById) names the receiver and starts taking scans; the named receiver's scan is answered
 * with the accept command, carrying back the pair key it scanned with, and connects at once.
 */
public class QlinkNormalSendProcessor extends QlinkSendProcessor {
    private static final String TAG = "QlinkNormalSendProcessor";

    public QlinkNormalSendProcessor(QlinkLogicEngine engine) {
        super(engine);
    }

    @Override
    public short getSendType() {
        return 2;
    }

    @Override
    public void connectById(long uin) {
        Log.info(TAG, Log.LEVEL_NORMAL, "connectById, uin[" + uin + "]");
        connectUin = uin;
        startWork();
    }

    /**
     * The receiver's scan, with its pair key and app id.
     */
    @Override
    public void onRecvScanContactInfo(int fromIP, short fromPort, long fromUin, int domain, String processId, short mobileType, int pairKey, int sysApp, long cookie) {
        Log.info(TAG, Log.LEVEL_NORMAL, "onRecvScanContactInfo, mState[" + state + "], fromUin[" + fromUin
                + "], connectUin[" + connectUin + "]");
        if (1 != state || fromUin != connectUin) {
            return;
        }
        this.pairKey = pairKey;
        engine.setPeerNick(fromUin, processId);
        QlinkLogicEngine.postTask(new NormalSendRunnable(this, fromIP, fromPort));
        onPeerConnected(fromIP, fromPort, fromUin);
    }
}
