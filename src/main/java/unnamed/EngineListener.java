/*
 * Turns logic engine callbacks into updates of the shared QlinkLoyalObs hub, which holds the
 * WorkState, page flags, send status and observers. Most handlers read the current WorkState,
 * build a new one that copies every field they don't change, and pass it to updateWorkState.
 * Disconnects, connect failures and wait timeouts clear the working flag and, unless the work
 * already ended, move to STATE_STOPPED or STATE_PAUSED and announce zero ongoing transfers. Off
 * the transfer and search pages, a disconnect or connect failure also stops work and opens
 * QlinkStandardDialogActivity. onMessageStoreChanged tracks the engine's remaining transfer count
 * and drives the finish path.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mobileqq.filemanager.util.FileUtil;
import com.tencent.qlink.R;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;

import cooperation.qlink.QlAndQQInterface.WorkState;
import cooperation.qlink.QlinkStandardDialogActivity;

import java.util.ArrayList;

public class EngineListener extends QlinkLogicEngineListenser {
    /**
     * Hub shared by all handlers; every callback reads and writes work state through it without a
     * null check, so it must be non-null.
     */
    final QlinkLoyalObs obs;
    public EngineListener(QlinkLoyalObs ob)
    {
        this.obs=ob;
    }

    /**
     * The order matters: the working flag and the save-to-album prompt are set before the early
     * returns, so both apply even when the state itself is left alone.
     */
    @Override
    public void onDisconnected(long peeruin) {
        QlinkAppUtil.Log.warn(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                "UI_LOG: onDisConnected: peerUin:" + QlinkAppUtil.maskUin(peeruin));

        // Every field except the working flag is copied from the current state, so mState stays
        // unchanged until the checks below.
        WorkState state = new WorkState(false,this.obs.getWorkState().mState,
                this.obs.getWorkState().mPeerUin,this.obs.getWorkState().mPeerNick,this.obs.getWorkState().mMode,
                this.obs.getWorkState().mTransferingCount, this.obs.getWorkState().mForIphone);
        this.obs.updateWorkState(state);
        this.obs.setNeedPromptSaveToAlbum(true);
        // STATE_DEFAULT_FLAG and ended states keep their value. Only other states move on to STATE_STOPPED.
        if (QlinkLoyalObs.STATE_DEFAULT_FLAG == this.obs.getWorkState().mState) {
            QlinkAppUtil.Log.warn(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                    "UI_LOG: onDisConnected. but had stop");
            return;
        }

        if (QlinkLoyalObs.isWorkEndedOf(this.obs)) {
            QlinkAppUtil.Log.warn(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                    "UI_LOG: onDisConnected. but had finish state:" + this.obs.getWorkState().mState);
            return;
        }
        QlinkAppUtil.Log.warn(QlinkLoyalObs.getTag(),
                QlinkAppUtil.Log.DEFAULT_LEVEL,
                "UI_LOG: onDisConnected. state:"
                        + this.obs.getWorkState().mState + " mInTransPage:"
                        + QlinkLoyalObs.isInTransPageOf(this.obs)
                        + " mInSearchPage:" + QlinkLoyalObs.isInSearchPageOf(this.obs));
        // The same WorkState object already passed to updateWorkState is changed and passed again,
        // now with STATE_STOPPED.
        state.mState = QlinkLoyalObs.STATE_STOPPED;
        this.obs.updateWorkState(state);
        // Zero ongoing transfers are announced on both the page and the off-page path.
        QlinkProxyForQQ.getInstance().notifyGoingonTransChanged(0);
        // On the transfer or search page nothing more happens here; only off those pages is work
        // stopped and a dialog opened.
        if(QlinkLoyalObs.isInTransPageOf(this.obs) || QlinkLoyalObs.isInSearchPageOf(this.obs))
        {

        }
        else
        {
            // The activity is started from the application context rather than an activity, which
            // is why FLAG_ACTIVITY_NEW_TASK is set.
            Intent intent = new Intent(QlinkLoyalObs.getAppInterface(this.obs).getBaseApp()
                    .getApplicationContext(), QlinkStandardDialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // param_send is true only for MODE_SEND.
            intent.putExtra("param_send", QlinkLoyalObs.getWorkStateOf(this.obs).mMode == QlinkLoyalObs.MODE_SEND ? true
                    : false);
            intent.putExtra("str_type", 7);
            intent.putExtra("_INIT_SEND_IOS_", QlinkLoyalObs.getWorkStateOf(this.obs).mForIphone);

            String content;
            // Pending state 1 picks one of two texts by mode. State 2 has a text only in MODE_SEND
            // and is empty otherwise. Any other value uses the default text.
            if (1 == this.obs.getPendingMsgState()) {
                content = (QlinkLoyalObs.MODE_SEND == QlinkLoyalObs
                        .getWorkStateOf(this.obs).mMode) ? QlinkLoyalObs.getAppInterface(this.obs)
                        .getBaseApp().getResources().getString(R.string.qlink_disconnected_send_pending)
                        : QlinkLoyalObs.getAppInterface(this.obs).getBaseApp().getResources()
                        .getString(R.string.qlink_disconnected_recv_pending);
            } else if (2 == this.obs.getPendingMsgState()) {
                content = (QlinkLoyalObs.MODE_SEND == QlinkLoyalObs.getWorkStateOf(this.obs).mMode) ?
                        QlinkLoyalObs.getAppInterface(this.obs).getBaseApp().getResources().getString(R.string.qlink_disconnected_send_failed) : "";
            } else {
                content = QlinkLoyalObs.getAppInterface(this.obs).getBaseApp().getResources().getString(R.string.qlink_disconnected);
            }

            intent.putExtra("_DLG_CONTENT_", content);
            // Mode and pending message state are read above, before stopWork runs, and the dialog
            // starts only after work is stopped.
            this.obs.stopWork();
            QlinkLoyalObs.getAppInterface(this.obs).getBaseApp().startActivity(intent);
        }
    }

    /**
     * Runs when the engine's message store changes. With fromque set, it counts and reports the
     * added messages and, in engine transfer states 5, 6 or 7, stores working true with the
     * engine's transferring count. It then reads the remaining count, picks the next state,
     * notifies the UI when the count differs from the last stored one, stores it, and on a
     * finished transfer calls callNormalFinish. Example: last count 1, now 0, no pending message,
     * state neither ended nor default, gives STATE_FINISHED and finishtrans true; off both pages
     * the notify is skipped and callNormalFinish gets false.
     */
    @Override
    public void onMessageStoreChanged(boolean fromque, ArrayList<QlinkMessage> arrmsg) {
        // Stays 0 when arrmsg is null, so the log and the report then show 0.
        int addedCount = 0;
        if (fromque) {
            if (null != arrmsg) {
                addedCount = arrmsg.size();
            }
            QlinkAppUtil.Log.info(
                    QlinkLoyalObs.getTag(),
                    QlinkAppUtil.Log.DEFAULT_LEVEL,
                    "UI_LOG: onMessageStoreChanged addmsg size:"
                            + addedCount);
            // Reported only in receive mode; the event id depends on mForIphone and the value is
            // the number of added messages.
            if (QlinkLoyalObs.MODE_RECV == QlinkLoyalObs.getWorkStateOf(this.obs).mMode) {
                if (QlinkLoyalObs.getWorkStateOf(this.obs).mForIphone)
                    QlinkProxyForQQ.getInstance().reportClickEvent("0X8004771",
                            addedCount);
                else
                    QlinkProxyForQQ.getInstance().reportClickEvent("0X8004770",
                            addedCount);
            }
            // The engine's transfer state is queried up to three times; only 5, 6 or 7 set the
            // working flag to true and take a fresh transferring count.
            if (5 == QlinkLoyalObs.getAppInterface(this.obs).getLogicEngine().getTransState()
                    || 6 == QlinkLoyalObs.getAppInterface(
                    this.obs).getLogicEngine().getTransState()
                    || 7 == QlinkLoyalObs.getAppInterface(this.obs).getLogicEngine().getTransState()) {
                WorkState state =
                        new WorkState(true,this.obs.getWorkState().mState,
                                this.obs.getWorkState().mPeerUin,this.obs.getWorkState().mPeerNick,
                                this.obs.getWorkState().mMode,QlinkLoyalObs.getAppInterface(this.obs).getLogicEngine()
                                .getTransferingCount(),
                                this.obs.getWorkState().mForIphone);
                this.obs.updateWorkState(state);
            }
        }

        // Only the no-pending branch below sets this true; it gates both the UI notify condition
        // and callNormalFinish.
        boolean finishtrans = false;
        // Read once, so every later check and the stored send status use this same count.
        int leftmsg = QlinkLoyalObs.getAppInterface(this.obs).getLogicEngine().getTransferingCount();
        // Written straight into the current WorkState, not through updateWorkState, so the states
        // built below copy this count.
        QlinkLoyalObs.getWorkStateOf(this.obs).mTransferingCount = leftmsg;
        // With nothing left: an ended state or STATE_DEFAULT_FLAG means no finish. A pending message
        // gives STATE_WORKING and no finish. Otherwise the state is STATE_FINISHED and the transfer
        // finishes.
        if (0 == leftmsg) {
            QlinkAppUtil.Log.info(
                    QlinkLoyalObs.getTag(),
                    QlinkAppUtil.Log.DEFAULT_LEVEL,
                    "UI_LOG: onMessageStoreChanged trans finish mWorkMode:"
                            + QlinkLoyalObs.getWorkStateOf(this.obs).mMode
                            + " workState:"
                            + this.obs.getWorkState().mState
                            + " mInTransPage:"
                            + QlinkLoyalObs.isInTransPageOf(this.obs)
                            + " mInSearchPage:"
                            + QlinkLoyalObs.isInSearchPageOf(this.obs));
            // Neither this branch nor the default-flag branch changes the state; both leave
            // finishtrans false.
            if (QlinkLoyalObs.isWorkEndedOf(this.obs)) {
                QlinkAppUtil.Log.warn(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                        "UI_LOG: onMessageStoreChanged trans finish. but had finish state:" + this.obs
                                .getWorkState().mState);
                finishtrans = false;
            } else if (QlinkLoyalObs.STATE_DEFAULT_FLAG == this.obs.getWorkState().mState) {
                QlinkAppUtil.Log.warn(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                        "UI_LOG: onMessageStoreChanged. but had stop");
                finishtrans = false;
            } else {
                QlinkAppUtil.Log.info(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                        "UI_LOG: onMessageStoreChanged trans finish");
                if (0 != this.obs.getPendingMsgState()) {
                    finishtrans = false;
                    // Only mState changes here; mTransferingCount already holds leftmsg from the
                    // direct write above.
                    WorkState state =
                            new WorkState(this.obs.getWorkState().mWorking, QlinkLoyalObs.STATE_WORKING,
                                    this.obs.getWorkState().mPeerUin,this.obs.getWorkState().mPeerNick,
                                    this.obs.getWorkState().mMode,
                                    this.obs.getWorkState().mTransferingCount,
                                    this.obs.getWorkState().mForIphone);
                    this.obs.updateWorkState(state);
                } else {
                    finishtrans = true;
                    WorkState state =
                            new WorkState(this.obs.getWorkState().mWorking, QlinkLoyalObs.STATE_FINISHED,
                                    this.obs.getWorkState().mPeerUin ,this.obs.getWorkState().mPeerNick,
                                    this.obs.getWorkState().mMode,
                                    this.obs.getWorkState().mTransferingCount,
                                    this.obs.getWorkState().mForIphone);
                    this.obs.updateWorkState(state);
                }
            }
        } else if (QlinkLoyalObs.STATE_STOPPED == this.obs.getWorkState().mState
                || QlinkLoyalObs.STATE_PAUSED == this.obs.getWorkState().mState) {
            // Transfers remain but the link is stopped or paused, so this only logs; the state and
            // finishtrans are left as they are.
            QlinkAppUtil.Log.warn(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                    "UI_LOG: onMessageStoreChanged has ProcessingMsg. but conn dis state:"
                            + this.obs.getWorkState().mState);
        } else {
            // Otherwise the state becomes STATE_START_OTHER. A queued change outside MODE_RECV leaves
            // STATE_START_SEND unchanged.
            if (!fromque || QlinkLoyalObs.MODE_RECV == this.obs.getWorkState().mMode) {
                // Both branches build the same STATE_START_OTHER state and keep every other field.
                WorkState state =
                        new WorkState(this.obs.getWorkState().mWorking, QlinkLoyalObs.STATE_START_OTHER,
                                this.obs.getWorkState().mPeerUin ,this.obs.getWorkState().mPeerNick,
                                this.obs.getWorkState().mMode,
                                this.obs.getWorkState().mTransferingCount,
                                this.obs.getWorkState().mForIphone);
                this.obs.updateWorkState(state);
            } else if (QlinkLoyalObs.STATE_START_SEND != this.obs.getWorkState().mState
                    && QlinkLoyalObs.STATE_PAUSED != this.obs.getWorkState().mState) {
                WorkState state =
                        new WorkState(this.obs.getWorkState().mWorking, QlinkLoyalObs.STATE_START_OTHER,
                                this.obs.getWorkState().mPeerUin,this.obs.getWorkState().mPeerNick,
                                this.obs.getWorkState().mMode,
                                this.obs.getWorkState().mTransferingCount,
                                this.obs.getWorkState().mForIphone);
                this.obs.updateWorkState(state);
            }
        }

        // 如果发送数量有变化就通知界面更新.
        if (QlinkLoyalObs.getSendStatus(this.obs) != leftmsg) {
            // 计算完成个数
            QlinkLoyalObs.setSuccessCount(this.obs, QlinkLoyalObs.getAppInterface(this.obs)
                    .getLogicEngine().getFinishedCount());
            // 未finish时直接通知界面，finish了只有在界面上才通知。
            if (!finishtrans || QlinkLoyalObs.isInTransPageOf(this.obs)
                    || QlinkLoyalObs.isInSearchPageOf(this.obs)) {
                QlinkAppUtil.Log.info(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                        "UI_LOG: onMessageStoreChanged notifyGoingonTransChanged:" + leftmsg);
                QlinkProxyForQQ.getInstance().notifyGoingonTransChanged(leftmsg);
            }
        }
        // Stored on every call, whether or not anything was announced, so the next call compares
        // against this count.
        QlinkLoyalObs.setSendStatus(this.obs, leftmsg);

        // 传输全部完成了.
        if (finishtrans) {
            // Tells callNormalFinish whether the user is on the transfer or search page.
            QlinkLoyalObs.callNormalFinish(this.obs, QlinkLoyalObs.isInTransPageOf(this.obs)
                    || QlinkLoyalObs.isInSearchPageOf(this.obs));
        }
    }

    /**
     * Sets STATE_START_RECV whatever the mode, then asks the engine for the peer's head path.
     */
    @Override
    public void onConnectedSuccess() {
        QlinkAppUtil.Log.info(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                "UI_LOG: onConnectedSuccess: uin:"
                        + QlinkAppUtil.maskUin(QlinkLoyalObs.getWorkStateOf(this.obs).mPeerUin));
        // Connected moves to STATE_START_RECV and keeps the working flag.
        WorkState state =
                new WorkState(this.obs.getWorkState().mWorking, QlinkLoyalObs.STATE_START_RECV,
                        this.obs.getWorkState().mPeerUin ,this.obs.getWorkState().mPeerNick,
                        this.obs.getWorkState().mMode,
                        this.obs.getWorkState().mTransferingCount,
                        this.obs.getWorkState().mForIphone);
        this.obs.updateWorkState(state);

        // mPeerUin is a String parsed with Long.valueOf, so a non-numeric uin throws
        // NumberFormatException; the returned path is not used here.
        if (QlinkLoyalObs.getWorkStateOf(this.obs).mPeerUin != null) {
            QlinkLoyalObs.getAppInterface(this.obs).getLogicEngine().getHeadPath(
                    Long.valueOf(QlinkLoyalObs
                            .getWorkStateOf(this.obs).mPeerUin));
        } else {
            QlinkAppUtil.Log.error(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                    "UI_LOG: onConnectedSuccess no uin");
        }
    }

    /**
     * Unlike onDisconnected there is no STATE_DEFAULT_FLAG check and no save-to-album prompt, so a
     * default-flag state also becomes STATE_PAUSED.
     */
    @Override
    public void onConnectFailed(int errcode) {
        QlinkAppUtil.Log.info(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                "UI_LOG: onConnectedFailed. errcode:" + errcode);
        // Working is cleared first. Ended states are kept. Any other state becomes STATE_PAUSED and a zero
        // count is announced.
        WorkState state = new WorkState(false,this.obs.getWorkState( ).mState,
                this.obs.getWorkState().mPeerUin,this.obs.getWorkState().mPeerNick,this.obs.getWorkState().mMode,
                this.obs.getWorkState().mTransferingCount,this.obs.getWorkState().mForIphone);
        this.obs.updateWorkState(state);

        if (QlinkLoyalObs.isWorkEndedOf(this.obs)) {
            QlinkAppUtil.Log.warn(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                    "UI_LOG: onConnectedFailed. but had finish state:" + this.obs.getWorkState().mState);
            return;
        }
        state.mState = QlinkLoyalObs.STATE_PAUSED;
        this.obs.updateWorkState(state);
        QlinkProxyForQQ.getInstance().notifyGoingonTransChanged(0);

        // Off the transfer and search pages work is stopped first, before the log and the dialog;
        // on those pages nothing else happens.
        if (QlinkLoyalObs.isInSearchPageOf(this.obs) || QlinkLoyalObs.isInTransPageOf(this.obs)) {

        } else {
            this.obs.stopWork();
            QlinkAppUtil.Log.info(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                    "UI_LOG: onConnectedFailed. no in search or trans page show dailog");
            Intent intent = new Intent(QlinkLoyalObs.getAppInterface(this.obs).getBaseApp()
                    .getApplicationContext(), QlinkStandardDialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("param_send", QlinkLoyalObs.getWorkStateOf(this.obs).mMode == QlinkLoyalObs.MODE_SEND ? true
                    : false);
            // The dialog gets only param_send and this type; no content or iOS extra is passed,
            // unlike the disconnect dialog.
            intent.putExtra("str_type", 9);
            QlinkLoyalObs.getAppInterface(this.obs).getBaseApp().startActivity(intent);
        }
    }

    /**
     * Same state handling as onConnectFailed minus the dialog and stopWork: working is cleared,
     * ended states are kept, and anything else is paused with zero transfers announced.
     */
    @Override
    public void onWaitComeTimeout(String uin) {
        QlinkAppUtil.Log.info(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                "UI_LOG: onWaitComeTimeout.:");
        WorkState state = new WorkState(false,this.obs.getWorkState().mState,
                this.obs.getWorkState().mPeerUin,this.obs.getWorkState().mPeerNick,this.obs
                .getWorkState().mMode, this.obs.getWorkState().mTransferingCount,this.obs.getWorkState().mForIphone);
        this.obs.updateWorkState(state);
        if (QlinkLoyalObs.isWorkEndedOf(this.obs)) {
            QlinkAppUtil.Log.warn(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                    "UI_LOG: onWaitComeTimeout. but had finish state:" + this.obs.getWorkState().mState);
            return;
        }
        state.mState = QlinkLoyalObs.STATE_PAUSED;
        this.obs.updateWorkState(state);
        QlinkProxyForQQ.getInstance().notifyGoingonTransChanged(0);
    }

    @Override
    public void onConnectedPeerBusy() {
        QlinkAppUtil.Log.info(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                "UI_LOG: onConnectedPeerBusy: ");
        // Busy always sets STATE_ABORTED with count 0 and not working, even after the work has ended.
        WorkState state = new WorkState(false, QlinkLoyalObs.STATE_ABORTED,
                this.obs.getWorkState().mPeerUin,this.obs.getWorkState().mPeerNick,this.obs.getWorkState()
                .mMode, 0,this.obs.getWorkState().mForIphone);
        this.obs.updateWorkState(state);
        // Reported with value 1 on every busy callback.
        QlinkProxyForQQ.getInstance().reportClickEvent("0X8004764", 1);
    }

    /**
     * Fetches the head path for uin from the engine and publishes it only when FileUtil finds the
     * file; a missing file is only logged.
     */
    @Override
    public void onHeadPathChanged(long uin) {
        String headPath = QlinkLoyalObs.getAppInterface(this.obs).getLogicEngine()
                .getHeadPath(uin);
        if (FileUtil.fileExists(headPath)) {
            // The head is keyed by the uin as a decimal String, the same form sent to observers.
            this.obs.setHeadOf(String.valueOf(uin),
                    headPath);
            // The hub is marked changed before observers are notified with event 8 and a nested
            // array of uin string and path, as ScreenStateReceiver does before its own event.
            QlinkLoyalObs.touchChanged(this.obs);
            this.obs.notifyObservers(new Object[] { Integer.valueOf(8),
                    new Object[] { String.valueOf(uin), headPath } });
        } else {
            QlinkAppUtil.Log.error(QlinkLoyalObs.getTag(), QlinkAppUtil.Log.DEFAULT_LEVEL,
                    "UI_LOG: onHeadPathChanged: but is null."
                            + QlinkAppUtil.maskUin(uin));
        }
    }

    /**
     * Stores the engine's bundle on the hub as given, with no null check.
     */
    @Override
    public void onDataReceived(Bundle data) {
        QlinkLoyalObs.setExtraBundle(this.obs, data);
    }
}
