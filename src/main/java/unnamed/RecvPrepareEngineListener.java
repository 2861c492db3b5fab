/*
 * Drives QlinkRecvPrepareActivity while it waits for a sender. Hotspot creation, Wi-Fi results and
 * connection failures become status text, a shown or hidden Wi-Fi name and error messages. The
 * activity's showWifiHint flag picks the flow: with it, the screen asks the peer to join the named
 * network; without it, the screen shows a connecting message, and a failure checks whether Wi-Fi
 * is on. The first message-store change hands the receive to QlinkTransferActivity.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.qlink.R;
import com.tencent.qlink.activity.QlinkRecvPrepareActivity;
import com.tencent.qlink.activity.QlinkTransferActivity;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.core.QlinkWifiSupplicant;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkAppUtil.Log;
import com.tencent.qlink.util.QlinkUtil;

import cooperation.qlink.QlAndQQInterface.WorkState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecvPrepareEngineListener extends QlinkLogicEngineListenser {

    final QlinkRecvPrepareActivity activity;

    public RecvPrepareEngineListener(final QlinkRecvPrepareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreateApSuccess(final String ssid) {
        Log.i(QlinkRecvPrepareActivity.getLogTag(), Log.level, "UI_LOG: onCreateAPSuccess!!");
        // With the hint, the SSID passed in is shown for the peer to join; without it, the name
        // field is made invisible but keeps its layout space.
        if (activity.showWifiHint) {
            activity.statusText.setText("请让对方连接以下WiFi网络");
            activity.wifiNameText.setText(ssid);
            activity.wifiNameText.setVisibility(View.VISIBLE);
        } else {
            activity.statusText.setText("连接中，请稍候…");
            activity.wifiNameText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreateApFailed(int errCode){
        // Every failure callback below follows the same three steps: status text, hidden Wi-Fi
        // name, then an error message through the activity.
        activity.statusText.setText("连接创建失败");
        activity.wifiNameText.setVisibility(View.INVISIBLE);
        activity.showErrorMessage("连接创建失败。");
    }

    @Override
    public void onWifiEnableResult(boolean isSucc) {
        if (isSucc) {
            // Success and failure use different toasts and contexts: a short toast on the activity
            // context, a long one on the application context.
            QlinkUtil.showShortToast(QlinkRecvPrepareActivity.getActivityContext(activity), R.string.prepare_close_wifi_success);
        } else {
            QlinkUtil.showLongToast(QlinkRecvPrepareActivity.getAppContext(activity), R.string.prepare_close_wifi_failed);
        }
    }

    @Override
    public void onClosed(String uin, int errCode){
        activity.statusText.setText("连接被关闭");
        activity.wifiNameText.setVisibility(View.INVISIBLE);
        activity.showErrorMessage("连接被关闭。");
    }

    @Override
    public void onDisconnected(long uin) {
        activity.statusText.setText("连接断开");
        activity.wifiNameText.setVisibility(View.INVISIBLE);
        activity.showErrorMessage("连接断开。");
    }

    @Override
    public void onConnectFailed(int errCode) {
        activity.statusText.setText("连接失败");
        activity.wifiNameText.setVisibility(View.INVISIBLE);
        // Only the no-hint flow checks the Wi-Fi state, so Wi-Fi being off gets its own message
        // there; the hint flow always gets the plain failure message.
        if (!activity.showWifiHint) {
            if (!QlinkWifiSupplicant.isWifiEnabled()) {
                activity.showErrorMessage("WiFi未开启，连接失败。");
            } else {
                activity.showErrorMessage("连接失败。");
            }
        } else {
            activity.showErrorMessage("连接失败。");
        }
    }

    /**
     * The iPhone's scan named it: the hub learns its uin and nick, as startRecv tells them on the
     * Android path.
     */
    @Override
    public void onPeerNickReceived(long uin) {
        QlinkLoyalObs obs = QlinkRecvPrepareActivity.getTransferEngine(activity).getLoyalObs();
        String nick = QlinkRecvPrepareActivity.getTransferEngine(activity).getLogicEngine().getNickName(uin);
        obs.setNickOf(String.valueOf(uin), nick);
        WorkState ws = obs.getWorkState();
        // WorkState is rebuilt with every field copied from the current one except the uin and
        // nick, which are replaced.
        obs.updateWorkState(new WorkState(ws.mWorking, ws.mState, String.valueOf(uin), nick, ws.mMode, ws.mTransferingCount, ws.mForIphone));
    }

    @Override
    public void onMessageStoreChanged(boolean isLocalSendToAdd, ArrayList<QlinkMessage> addMsg) {
        // Connecting is cleared before the started check, so it is cleared even when the rest
        // is skipped.
        QlinkRecvPrepareActivity.setConnecting(activity, false);
        // Later calls stop here, so the transfer page opens at most once while the started flag
        // stays set.
        if (QlinkRecvPrepareActivity.isRecvStarted(activity)) {
            return;
        }

        // The flag is set before the uin lookup, so a missing uin, which only logs below, still
        // marks the receive as started.
        QlinkRecvPrepareActivity.setRecvStarted(activity, true);
        // A peer uin already set on the activity is kept. Otherwise it comes from the first stored
        // message's sender, and it stays null if the list is empty, the first entry is null or its
        // sender is zero. Unlike the default receive screen, the sender is not checked against a
        // known peer.
        if (null == activity.connectedPeerUin) {
            List<QlinkMessage> msgs = QlinkRecvPrepareActivity.getMsgStore(activity).getLogicEngine().getMessages();
            if ((null != msgs) && (msgs.size() > 0)
                    && (null != msgs.get(0)) && (0 != msgs.get(0).getSenderUin())) {
                activity.connectedPeerUin = String.valueOf(msgs.get(0).getSenderUin());
            }
        }

        if (null != activity.connectedPeerUin) {
            Log.i(QlinkRecvPrepareActivity.getLogTag(), Log.level, "UI_LOG: recv file. curCount:"+ (null != addMsg ? addMsg.size() : 0) + " from:" + QlinkAppUtil.formatUin(activity.connectedPeerUin));
            boolean isRecvedMediaFile = false;
            if (null != addMsg) {
                Iterator<QlinkMessage> iter = addMsg.iterator();
                while (iter.hasNext()) {
                    QlinkMessage uMsg = iter.next();
                    QlinkMessage.NBFileSendInfo fileInfo = uMsg.getFileSendInfo();
                    if (null != fileInfo) {
                        // Any added message with file info of type 0 or 2 marks the receive as
                        // media, and the scan stops there.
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
            intent.putExtra("_UIN_", activity.connectedPeerUin);
            intent.putExtra("_FROM_SEARCH_PAGE_", true);
            intent.putExtra("_RECV_MEDIAFILE_", isRecvedMediaFile);
            // Passes on the activity's own fromQlinkStart value, where the default receive screen
            // always sends true.
            intent.putExtra("_FROM_QLINK_START_", activity.fromQlinkStart);

            // The prepare state is dismissed in both branches before the transfer page starts.
            activity.dismissPrepare();
            // In the background, the activity stays open and is marked as in transfer along with
            // the engine's trans-page flag; in the foreground, it finishes after launching.
            if (QlinkRecvPrepareActivity.getBackgroundState(activity).isInBackground()) {
                Log.w(QlinkRecvPrepareActivity.getLogTag(), Log.level, "UI_LOG: onMessageStoreChanged isBackgroundRuning set inTransPage");
                intent.putExtra("_BACKGROUND_START_", true);
                QlinkRecvPrepareActivity.getTransferEngine(activity).getLoyalObs().setInTransPage(true);
                QlinkRecvPrepareActivity.setInTransfer(activity, true);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
            } else {
                Log.i(QlinkRecvPrepareActivity.getLogTag(), Log.level, "UI_LOG: recv msg enter transfer page");
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
                activity.finish();
            }
        } else {
            Log.w(QlinkRecvPrepareActivity.getLogTag(), Log.level, "UI_LOG: onMessageStoreChanged on recv.but mConnedPeerUinOnRecv=null ");
        }
    }
}
