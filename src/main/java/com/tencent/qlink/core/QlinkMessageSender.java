package com.tencent.qlink.core;

import com.tencent.qlink.util.QlinkAppUtil.Log;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qphone.base.util.BaseApplication;

import java.util.List;

import unnamed.FileInfoSendRunnable;

/**
 * Offers the send side's files to the receiver. The transport serves each file, and an image's
 * thumbnail, at its URL on this phone's address; FileInfoSendRunnable, on a thread of its own,
 * fills in md5, URL and thumbnail and sends the file infos in batches.
 */
public class QlinkMessageSender {
    private static final String TAG = "QlinkMessageSender";

    /** The port the transport serves the files on (the send processors start it with 9001). */
    private static final int WEB_PORT = 9001;

    private final QlinkSendProcessor processor;
    private final QlinkNetworkMgr networkMgr;

    public QlinkMessageSender(QlinkSendProcessor processor, QlinkNetworkMgr networkMgr) {
        this.processor = processor;
        this.networkMgr = networkMgr;
    }

    public static QlinkNetworkMgr getNetworkMgr(QlinkMessageSender sender) {
        return sender.networkMgr;
    }

    public static QlinkProtocolProcessor getProtocolProcessor(QlinkMessageSender sender) {
        return sender.processor.getProtocolProcessor();
    }

    public static String buildFileUrl(long msgId, int localIp) {
        return "http://" + QlinkNetworkUtil.intToIp(localIp) + ":" + WEB_PORT + getFileUrlPath(msgId);
    }

    public static String buildThumbUrl(long msgId, int localIp) {
        return "http://" + QlinkNetworkUtil.intToIp(localIp) + ":" + WEB_PORT + getThumbUrlPath(msgId);
    }

    private static String getFileUrlPath(long msgId) {
        return "/file/" + msgId;
    }

    private static String getThumbUrlPath(long msgId) {
        return "/thumb/" + msgId;
    }

    /**
     * Serves the files, then sends their infos to the receiver at peerIP and peerPort. The
     * thumbnails are made and served first, on the same thread as the infos, so every URL sent
     * is served.
     */
    public void sendFileInfos(final List<QlinkMessage> msgs, int peerIP, short peerPort) {
        Log.info(TAG, Log.LEVEL_NORMAL, "sendFileInfos, count[" + msgs.size() + "], peer["
                + QlinkNetworkUtil.intToIp(peerIP) + ":" + peerPort + "]");
        for (QlinkMessage msg : msgs) {
            processor.getTransport().shareFile(getFileUrlPath(msg.getMsgId()), msg.getFileSendInfo().getFilePath());
        }
        final FileInfoSendRunnable sendRunnable = new FileInfoSendRunnable(this, msgs, peerIP, peerPort);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (QlinkMessage msg : msgs) {
                    String thumbLoc = QlinkUtil.getThumbPath(BaseApplication.getContext(), msg.getFileSendInfo().getFilePath());
                    if (null != thumbLoc) {
                        processor.getTransport().shareFile(getThumbUrlPath(msg.getMsgId()), thumbLoc);
                    }
                }
                sendRunnable.run();
            }
        }, TAG).start();
    }

    /**
     * The file is no longer served.
     */
    public void unshareFile(QlinkMessage msg) {
        processor.getTransport().unshareFile(getFileUrlPath(msg.getMsgId()));
        processor.getTransport().unshareFile(getThumbUrlPath(msg.getMsgId()));
    }
}
