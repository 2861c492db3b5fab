/*
 * Turns logic engine callbacks into state on QlinkRecvDefaultActivity: peers arriving and leaving,
 * connection progress and the first received files. Each connection callback writes one fixed
 * number into the activity's connection state. onUserGone reads that state to decide whether a
 * departing peer is dropped at once or waits in the pending set. A connected uin of zero means no
 * peer, and both onUserCome and onDisposeUser act on a new peer only then.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.qlink.R;
import com.tencent.qlink.activity.QlinkRecvDefaultActivity;
import com.tencent.qlink.activity.QlinkTransferActivity;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkAppUtil.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RecvActivityEngineListener extends QlinkLogicEngineListenser {

    final QlinkRecvDefaultActivity activity;

    public RecvActivityEngineListener(final QlinkRecvDefaultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUserCome(Set<Long> uins) {
        // With no current peer, the first uin the set's iterator yields is connected to
        // automatically and the searching flag is set, unlike a manual contact tap, which clears
        // it.
        if (0 == QlinkRecvDefaultActivity.getConnUin(activity)) {
            long uin = uins.iterator().next();
            Log.i(QlinkRecvDefaultActivity.getLogTag(), Log.level, "UI_LOG: onUserCome autoconn" + uin);
            QlinkRecvDefaultActivity.setSearching(activity, true);
            QlinkRecvDefaultActivity.connectToUin(activity, uin);
        }
        // Every arriving uin, including the auto-connected one, leaves the pending set; this
        // undoes a deferral made by onUserGone when a peer drops out mid-connection and comes
        // back.
        final Iterator<Long> it = uins.iterator();
        while(it.hasNext()) {
            final Long uin = it.next();
            Log.i(QlinkRecvDefaultActivity.getLogTag(), Log.level, "UI_LOG: onUserCome "+uin);
            QlinkRecvDefaultActivity.getPendingUins(activity).remove(uin);
            if (QlinkRecvDefaultActivity.getConnUin(activity) != uin) {
                QlinkRecvDefaultActivity.handleUserCome(activity, uin);
            }
        }
    }

    @Override
    public void onUserGone(Set<Long> uins) {
        if (null == uins) {
            Log.w(QlinkRecvDefaultActivity.getLogTag(), Log.level, "UI_LOG: onUserGone uins=null");
            return;
        }
        final Iterator<Long> it = uins.iterator();
        while(it.hasNext()) {
            final Long uin = it.next();
            if (null == uin) {
                Log.w(QlinkRecvDefaultActivity.getLogTag(), Log.level, "UI_LOG: onUserGone uin=null");
                continue;
            }
            Log.i(QlinkRecvDefaultActivity.getLogTag(), Log.level, "UI_LOG: onUserGone " + uin);
            QlinkRecvDefaultActivity.removeUin(activity, uin);
            if (uin == QlinkRecvDefaultActivity.getConnUin(activity)) {
                // A current peer leaving in any state except 1, 2, 4 or 9 is handled at once; in
                // those states it is parked in the pending set instead, and onUserCome removes it
                // if the peer reappears.
                if ((QlinkRecvDefaultActivity.getConnState(activity) != 2) &&
                        (QlinkRecvDefaultActivity.getConnState(activity) != 1) &&
                        (QlinkRecvDefaultActivity.getConnState(activity) != 4) &&
                        (QlinkRecvDefaultActivity.getConnState(activity) != 9)) {
                    QlinkRecvDefaultActivity.handleUserGone(activity);
                } else {
                    Log.i(QlinkRecvDefaultActivity.getLogTag(), Log.level, "UI_LOG: onUserGone:"+QlinkRecvDefaultActivity.getConnUin(activity) + " but is ing. mConnState:"+QlinkRecvDefaultActivity.getConnState(activity));
                    QlinkRecvDefaultActivity.getPendingUins(activity).add(uin);
                }
            }
        }
    }

    @Override
    public void onPeerNameReceived(long peerUin, String peerName) {
        // State 2 is set on every call, even when no name is shown; the name is shown only when it
        // is non-null and is not just the uin as text, so peer 10001 named "10001" is skipped.
        QlinkRecvDefaultActivity.setConnState(activity, 2);
        String uinStr = String.valueOf(peerUin);
        if (null != peerName && !peerName.equalsIgnoreCase(uinStr)) {
            QlinkRecvDefaultActivity.showPeerName(activity, uinStr, peerName);
        }
    }

    @Override
    public void onDisposeUser(long uin, int mode, Bundle codeKey) {
        // The first dispose call with no current peer adopts its uin, so the match below then
        // holds for it; a later call for another uin only logs.
        if (QlinkRecvDefaultActivity.getConnUin(activity) == 0) {
            QlinkRecvDefaultActivity.setConnUin(activity, uin);
        }
        if (QlinkRecvDefaultActivity.getConnUin(activity) == uin) {
            String uinStr = String.valueOf(uin);
            // Bundle.getInt gives 0 for an absent key, so a bundle without a pair key takes the
            // warning branch and no receive starts.
            int pairKey = codeKey.getInt("_new_pair_key");
            String ssidKey = codeKey.getString("_ssid_");
            String nickName = codeKey.getString("_nick_");
            if ( 0 == pairKey) {
                Log.w(QlinkRecvDefaultActivity.getLogTag(), Log.level, "UI_LOG: onDisposeUser pairyKey = 0");
            } else {
                if ((null != nickName) && (!nickName.equalsIgnoreCase(uinStr))) {
                    QlinkRecvDefaultActivity.getPeerNickManager(activity).getLoyalObs().setNickOf(uinStr, nickName);
                }
                // Order: state 4 first, then the file manager's entries for this uin are cleared,
                // then the receive starts with the nick read from the nick manager.
                QlinkRecvDefaultActivity.setConnState(activity, 4);
                QlinkRecvDefaultActivity.getFileManager(activity).getLogicEngine().clearUin(QlinkRecvDefaultActivity.getConnUin(activity));
                QlinkRecvDefaultActivity.getRecvEngine(activity).getLoyalObs().startRecv(String.valueOf(uin),
                        QlinkRecvDefaultActivity.getNickManager(activity).getLoyalObs().getNickOf(String.valueOf(uin)),
                        false, pairKey, ssidKey);
            }
        } else {
            Log.w(QlinkRecvDefaultActivity.getLogTag(), Log.level, "UI_LOG: onDisposeUser:"+ QlinkRecvDefaultActivity.getConnUin(activity) + " peerUin is:"+uin);
        }
    }

    @Override
    public void onConnecting() {
        // Each connection callback here and below only records a state number: connecting 6, state
        // change 3 whatever value is passed, connected 5, disconnected 8, connect failed 7,
        // receive finished 9.
        QlinkRecvDefaultActivity.setConnState(activity, 6);
    }

    @Override
    public void onStateChanged(int state) {
        QlinkRecvDefaultActivity.setConnState(activity, 3);
    }

    @Override
    public void onConnected(long uin) {
        QlinkRecvDefaultActivity.setConnState(activity, 5);

    }

    @Override
    public void onPeerNickReceived(long uin) {
        // Shows the nick the peer-info manager holds for this uin; unlike onPeerNameReceived, it
        // neither filters the name nor changes the connection state.
        QlinkRecvDefaultActivity.showPeerName(this.activity, String.valueOf(uin), QlinkRecvDefaultActivity.getPeerInfo(this.activity).getLoyalObs().getNickOf(String.valueOf(uin)));
    }

    @Override
    public void onDisconnected(long uin) {
        QlinkRecvDefaultActivity.setConnState(activity, 8);
    }

    @Override
    public void onConnectFailed(int reason) {
        QlinkRecvDefaultActivity.setConnState(activity, 7);
    }

    @Override
    public void onRecvFinished() {
        QlinkRecvDefaultActivity.setConnState(activity, 9);
    }

    @Override
    public void onMessageStoreChanged(boolean isLocalSendToAdd, ArrayList<QlinkMessage> addMsg) {
        // Ignored once the receive has started and while no peer is set.
        if (QlinkRecvDefaultActivity.isRecvStarted(activity)) {
            return;
        }
        if (0 == QlinkRecvDefaultActivity.getConnUin(activity)) {
            Log.w(QlinkRecvDefaultActivity.getLogTag(), Log.level, "UI_LOG: recv file. connuin = 0");
            return;
        }
        // The flag is set before the sender check, so a mismatch below still leaves the receive
        // marked as started, and later calls return at the first check.
        QlinkRecvDefaultActivity.setRecvStarted(activity, true);
        String connUin = String.valueOf(QlinkRecvDefaultActivity.getConnUin(activity));
        String recvfromUin = null;
        List<QlinkMessage> msgs = QlinkRecvDefaultActivity.getMsgStore(activity).getLogicEngine().getMessages();
        // Only the first stored message decides the sender; an empty or null list, a null first
        // message or a zero sender leaves recvfromUin null.
        if ((null != msgs) && (msgs.size() > 0)
                && (null != msgs.get(0)) && (0 != msgs.get(0).getSenderUin())) {
            recvfromUin = String.valueOf(msgs.get(0).getSenderUin());
        }
        // equalsIgnoreCase(null) is false, so having no sender also aborts; for example, peer 1001
        // with a first message from 2002 logs err2 and returns.
        if (!connUin.equalsIgnoreCase(recvfromUin)) {
            Log.w(QlinkRecvDefaultActivity.getLogTag(), Log.level, "UI_LOG: recv file. err2");
            return;
        }
        Log.i(QlinkRecvDefaultActivity.getLogTag(), Log.level, "UI_LOG: recv file. curCount:"+ (null != addMsg ? addMsg.size() : 0) + " from:" + QlinkAppUtil.formatUin(connUin));
        boolean isRecvedMediaFile = false;
        // The flag turns true if any added message carries file info whose path getFileType rates
        // as 0 or 2; the loop stops at the first such file.
        if (null != addMsg) {
            Iterator<QlinkMessage> iter = addMsg.iterator();
            while (iter.hasNext()) {
                QlinkMessage uMsg = iter.next();
                QlinkMessage.NBFileSendInfo fileInfo = uMsg.getFileSendInfo();
                if (null != fileInfo) {
                    int type = FileManagerUtil.getFileType(fileInfo.getFilePath());
                    if ((0 == type) || (2 == type)) {
                        isRecvedMediaFile = true;
                        break;
                    }
                }
            }
        }
        Intent intent = new Intent(activity, QlinkTransferActivity.class);
        intent.putExtra("_MODE_", 0);
        intent.putExtra("_UIN_", connUin);
        intent.putExtra("_FROM_SEARCH_PAGE_", true);
        intent.putExtra("_RECV_MEDIAFILE_", isRecvedMediaFile);
        intent.putExtra("_FROM_QLINK_START_", true);

        // In the background, the activity stays alive and both the transfer engine and the
        // activity are marked as in transfer; in the foreground, the activity finishes after
        // launching the page.
        if (QlinkRecvDefaultActivity.getBackgroundState(activity).isInBackground()) {
            Log.w(QlinkRecvDefaultActivity.getLogTag(), Log.level, "UI_LOG: onMessageStoreChanged isBackgroundRuning set inTransPage");
            intent.putExtra("_BACKGROUND_START_", true);
            QlinkRecvDefaultActivity.getTransferEngine(activity).getLoyalObs().setInTransPage(true);
            QlinkRecvDefaultActivity.setInTransfer(activity, true);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
        } else {
            Log.i(QlinkRecvDefaultActivity.getLogTag(), Log.level, "UI_LOG: recv msg enter transfer page");
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
            activity.finish();
        }
    }
}
