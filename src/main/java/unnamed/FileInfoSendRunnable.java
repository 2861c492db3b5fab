/*
 * Sends file metadata for a list of messages to one peer in batches. For each non-null message
 * whose file info lacks an MD5, it first computes the MD5 and sets the file URL, the thumbnail
 * path and MD5, and the thumbnail URL. Each info is then queued. A batch goes out through the
 * sender's protocol processor when five are queued or more than five seconds have passed since the
 * last send, and any remainder is sent after the loop.
 */
package unnamed;

import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.core.QlinkMessageSender;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qphone.base.util.BaseApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileInfoSendRunnable implements Runnable
{
    final QlinkMessageSender sender;
    final List messages;
    final int peerIP;
    final short peerPort;
    
    public FileInfoSendRunnable(QlinkMessageSender sender, List messages, int peerIP, short peerPort)
    {
        this.sender = sender;
        this.messages = messages;
        this.peerIP = peerIP;
        this.peerPort = peerPort;
    }
    
    @Override
    public void run() {
        // Overwritten by every message read, even one later skipped for a missing MD5, so a batch
        // carries the create time of the latest message read.
        long createTime = 0L;
        // The five-second window starts when the run starts, not at the first queued file.
        long lastSendTime = System.currentTimeMillis();
        ArrayList fileInfos = new ArrayList(5);
        Iterator iterator = messages.iterator();
        while (iterator.hasNext()) 
        {
            QlinkMessage message = (QlinkMessage)iterator.next();
        
            if (null != message)
            {
                String loc = message.getFileSendInfo().getFilePath();
                long msgId = message.getMsgId();

                QlinkMessage.NBFileSendInfo fileInfo = message.getFileSendInfo();
                createTime = message.getCreateTime();

                // An info that already has an MD5 is queued as is and keeps its current URLs.
                if (fileInfo.getMd5() == null) {
                    long start = System.currentTimeMillis();

                    byte[] md5 = FileManagerUtil.calcMd5(loc);
                    if (null == md5) {
                        QlinkAppUtil.Log.error("QlinkMessageSender", QlinkAppUtil.Log.DEFAULT_LEVEL, "[" + msgId + "] generateFileSendInfo. can not get md5");
                        // A file whose MD5 cannot be computed is left out of every batch.
                        continue;
                    }

                    fileInfo.setMd5(QlinkUtil.bytesToHex(md5));

                    String url = QlinkMessageSender.buildFileUrl(msgId, QlinkMessageSender.getNetworkMgr(sender).getLocalIp());
                    fileInfo.setUrl(url);

                    String thumbLoc = QlinkUtil.getThumbPath(BaseApplication.getContext(), loc);
                    String thumbMd5 = null;
                    if (null != thumbLoc) {
                        md5 = FileManagerUtil.calcMd5(thumbLoc);
                        if (null != md5) {
                            thumbMd5 = QlinkUtil.bytesToHex(md5);
                        }
                    }

                    // Without a thumbnail or its MD5, the thumb MD5 stays unset, but the thumb
                    // path (which may be null) and the thumb URL are still set.
                    if (null != thumbMd5) {
                        fileInfo.setThumbMd5(thumbMd5);
                    }
                    fileInfo.setThumbPath(thumbLoc);

                    String thumbUrl = QlinkMessageSender.buildThumbUrl(msgId, QlinkMessageSender.getNetworkMgr(sender).getLocalIp());
                    fileInfo.setThumbUrl(thumbUrl);

                    QlinkAppUtil.Log.info("QlinkMessageSender", QlinkAppUtil.Log.DEFAULT_LEVEL, "[" + msgId + "] generateFileInfo. url:" + url + " thumbUrl:" + thumbUrl + " taketime:" + (System.currentTimeMillis() - start) + "(ms)");
                }

                long now = System.currentTimeMillis();

                // Example: twelve messages processed quickly go out as batches of 5, 5 and a final
                // 2. If MD5 work pushes past 5000 ms, a smaller batch can leave early.
                fileInfos.add(fileInfo);

                // 每满5个或距上次发送超过5秒时发送一批
                if ((fileInfos.size() >= 5) || (now - lastSendTime > 5000L)) {
                    QlinkAppUtil.Log.info("QlinkMessageSender", QlinkAppUtil.Log.DEFAULT_LEVEL, "sendFileMsg...." + fileInfos.size());
                    QlinkMessageSender.getProtocolProcessor(sender).sendNearbyInfoRespSecretly(peerIP, peerPort, createTime, fileInfos, Long.valueOf(0L));
                    fileInfos.clear();
                    lastSendTime = now;
                }
            }
    }

    // Nothing extra is sent when the last file already closed a batch.
    if (fileInfos.size() > 0) {
        QlinkMessageSender.getProtocolProcessor(sender).sendNearbyInfoRespSecretly(peerIP, peerPort, createTime, fileInfos, Long.valueOf(0L));
    }
  }
}
