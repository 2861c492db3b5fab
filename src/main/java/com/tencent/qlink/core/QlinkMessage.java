package com.tencent.qlink.core;

/**
 * One file of a transfer, sent or received. Status codes: 103 waiting, 111 sending, 112
 * receiving, 105 checking, 122 done, 104 failed during transfer, 101 failed before start, 116
 * cancelled here, 123 cancelled by the peer.
 */
public class QlinkMessage {
    private final long msgId;
    private final int msgType;
    private final long senderUin;
    private final NBFileSendInfo fileSendInfo;
    private final long createTime;
    private int status = 103;
    private int progress;

    public QlinkMessage(long msgId, int msgType, long senderUin, NBFileSendInfo info) {
        this.msgId = msgId;
        this.msgType = msgType;
        this.senderUin = senderUin;
        this.fileSendInfo = info;
        // The time the message was made; FileInfoSendRunnable sends it with each batch.
        this.createTime = System.currentTimeMillis();
    }

    public long getMsgId() {
        return msgId;
    }

    public int getMsgType() {
        return msgType;
    }

    public long getSenderUin() {
        return senderUin;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public NBFileSendInfo getFileSendInfo() {
        return fileSendInfo;
    }

    /**
     * A file as it goes on the wire: name, size, md5 and url of the file and of its thumbnail, and
     * the session id (the sender's msgId). filePath is where the file lies on this phone.
     */
    public static class NBFileSendInfo {
        long sessionId;
        private String name;
        private long size;
        private String filePath;
        private String md5;
        private String url;
        private String thumbMd5;
        private String thumbUrl;
        private String thumbPath;

        public NBFileSendInfo() {
        }

        public void setSessionId(long sessionId) {
            this.sessionId = sessionId;
        }

        public String getName() {
            return name;
        }

        public String getFileName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getSize() {
            return size;
        }

        public long getFileSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getThumbMd5() {
            return thumbMd5;
        }

        public void setThumbMd5(String thumbMd5) {
            this.thumbMd5 = thumbMd5;
        }

        public String getThumbUrl() {
            return thumbUrl;
        }

        public void setThumbUrl(String thumbUrl) {
            this.thumbUrl = thumbUrl;
        }

        public String getThumbPath() {
            return thumbPath;
        }

        public void setThumbPath(String thumbPath) {
            this.thumbPath = thumbPath;
        }
    }
}
