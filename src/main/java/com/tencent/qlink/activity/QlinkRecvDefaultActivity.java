/*
 * Runs the first receive screen's search-and-connect flow. About 200 ms after creation
 * qrRefreshRunnable starts the engine's search. Found phones become rows in contactList, tracked
 * by uin in contactRows. connectToUin swaps the list for the connecting panel and asks the engine
 * to connect. Progress comes back through setConnState, which stores connState, sets the status
 * text and shows the refresh and retry buttons for states 7 and 8; a phone recorded in pendingUins
 * is then dropped and the list returns. The engine and hub observers are added in onCreate and
 * removed in onDestroy, and the static accessors, each taking the activity first, expose the
 * private fields and views to other classes.
 */
package com.tencent.qlink.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.R;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.util.QlinkAppUtil.Log;
import com.tencent.qlink.widget.QlinkContactsRelativeLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import cooperation.qlink.QlAndQQInterface;
import unnamed.ContactItemClickListener;
import unnamed.DialogDismissListener;
import unnamed.DialogNegativeClickListener;
import unnamed.EnterRecvModeClickListener;
import unnamed.EnterSendModeClickListener;
import unnamed.ExitConfirmClickListener;
import unnamed.RecvActivityEngineListener;
import unnamed.RefreshClickListener;
import unnamed.RetryClickListener;
import unnamed.SwitchToFileViewClickListener;
import unnamed.SwitchToScanViewClickListener;

/**
 * The first screen. In receive mode it looks for phones nearby that send, lists them and connects
 * to one (on its own to the first found, or to the one tapped); once files come the transfer
 * screen takes over. In send mode it shows this phone's QR code. It also opens the screen for
 * receiving from an iPhone.
 */
public class QlinkRecvDefaultActivity extends QlinkBaseActivity {

    /**
     * Also copied into the base class's tag in onCreate and returned by getLogTag.
     */
    private static final String TAG = "QlinkRecvDefaultActivity";

    /** The connection with connUin, as RecvActivityEngineListener sets it; 0 before any. */
    private int connState;

    /**
     * The phone being connected to or connected with; 0 means none, as set by retryRecv and
     * handleUserGone. Compared as a string with the uins the hub reports, so at 0 it only matches
     * a uin of "0".
     */
    private long connUin;

    /** Receive mode: a phone the search finds is joined on its own. */
    private boolean autoConnect = true;

    /** The current connection was started by the search, not by a tap. */
    private boolean searching;

    /**
     * Set only by qrRefreshRunnable once the search has started; isQrShown also needs the panel to
     * be visible.
     */
    private boolean qrShown;

    /** The transfer screen has been opened for this receive. */
    private boolean recvStarted;

    /**
     * When set, the next onResume closes this screen.
     */
    private boolean inTransfer;

    /** Phones that left while a connection with them was under way. */
    private final Set<Long> pendingUins = new HashSet<Long>();

    /**
     * One inflated row per listed phone, keyed by uin. handleUserCome, removeUin and retryRecv
     * change this map and contactList's children together, so a uin is never listed twice.
     */
    private final Map<Long, QlinkContactsRelativeLayout> contactRows = new HashMap<Long, QlinkContactsRelativeLayout>();

    /**
     * Kept so onDestroy and dismissExitDialog can close it.
     */
    private QQCustomDialog exitDialog;

    /**
     * Kept so onDestroy can remove the same instance it added.
     */
    private QlinkLogicEngineListenser engineListener;

    /**
     * Each view is looked up once in onCreate and reused by the methods and static getters below.
     */
    private View rootView;
    private View sendModeButton;
    private View recvModeButton;
    private View backToRecvButton;
    private View loadingView;
    private View qrCodeImage;
    private View recvHint;
    private View sendHint;
    private View sendTipView;
    private View qrPanel;
    private TextView hintText;
    private View contactListPanel;
    private View refreshHint;
    private ViewGroup contactList;
    private View connectingPanel;
    private View peerAvatar;
    private TextView peerNameText;
    private TextView connStatusText;
    private View refreshButton;
    private View retryButton;

    /** The hub's news for what this screen shows: a phone's head, and a name the host sends. */
    private final QlinkLoyalObs.Cb hubListener = new QlinkLoyalObs.Cb() {
        // Updates the head in the phone's list row, if it has one, and in the connecting panel
        // when it is the current peer; both can apply to the same uin.
        @Override
        public void onStringPair(String uin, String headPath) {
            // The string uin is turned into a Long so it matches the map's keys.
            QlinkContactsRelativeLayout row = contactRows.get(Long.valueOf(uin));
            if (row != null) {
                showHead(row.findViewById(R.id.qlink_contact_avatar), uin);
            }
            if (String.valueOf(connUin).equals(uin)) {
                showHead(peerAvatar, uin);
            }
        }

        // A name is shown only if it is present and is not just the uin again; comparing "12345"
        // with "12345" skips it, so the number is never shown as a name.
        @Override
        public void onUserInfo(QlAndQQInterface.UserInfo info) {
            if (info.nick != null && !info.nick.equalsIgnoreCase(info.uin)) {
                showPeerName(QlinkRecvDefaultActivity.this, info.uin, info.nick);
            }
        }
    };

    /** Starts the search for phones nearby that send; runs once the scan panel shows. */
    public Runnable qrRefreshRunnable = new Runnable() {
        // Posted on qrPanel from onCreate and removed in onDestroy.
        @Override
        public void run() {
            qrShown = true;
            appInterface.getLogicEngine().startForAutoDiscover();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the base class log under this screen's name.
        tag = TAG;
        setContentView(R.layout.qlink_recv_default_activity);
        // Defined outside this class; it runs before any view is looked up.
        initFileRecord();
        rootView = findViewById(R.id.qlink_root);
        sendModeButton = findViewById(R.id.qlink_send_mode_btn);
        recvModeButton = findViewById(R.id.qlink_recv_mode_btn);
        backToRecvButton = findViewById(R.id.qlink_back_to_recv);
        loadingView = findViewById(R.id.qlink_loading);
        qrCodeImage = findViewById(R.id.qlink_qr_code);
        recvHint = findViewById(R.id.qlink_recv_hint);
        sendHint = findViewById(R.id.qlink_send_hint);
        sendTipView = findViewById(R.id.qlink_send_tip);
        qrPanel = findViewById(R.id.qlink_qr_panel);
        hintText = (TextView) findViewById(R.id.qlink_hint_text);
        contactListPanel = findViewById(R.id.qlink_contact_panel);
        refreshHint = findViewById(R.id.qlink_refresh_hint);
        contactList = (ViewGroup) findViewById(R.id.qlink_contact_list);
        connectingPanel = findViewById(R.id.qlink_connecting_panel);
        peerAvatar = findViewById(R.id.qlink_peer_avatar);
        peerNameText = (TextView) findViewById(R.id.qlink_peer_name);
        connStatusText = (TextView) findViewById(R.id.qlink_conn_status);
        refreshButton = findViewById(R.id.qlink_refresh_btn);
        retryButton = findViewById(R.id.qlink_retry_btn);

        // The send tab is clickable in receive mode; the receive tab and "back" in send mode.
        sendModeButton.setOnClickListener(new EnterSendModeClickListener(this));
        recvModeButton.setOnClickListener(new EnterRecvModeClickListener(this));
        backToRecvButton.setOnClickListener(new EnterRecvModeClickListener(this));
        findViewById(R.id.qlink_recv_iphone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRecvPrepare();
            }
        });
        refreshButton.setOnClickListener(new RefreshClickListener(this));
        retryButton.setOnClickListener(new RetryClickListener(this));
        findViewById(R.id.qlink_switch_to_list).setOnClickListener(new SwitchToFileViewClickListener(this));
        findViewById(R.id.qlink_switch_to_scan).setOnClickListener(new SwitchToScanViewClickListener(this));

        // The engine listener gets this activity and calls back through the static methods.
        engineListener = new RecvActivityEngineListener(this);
        appInterface.getLogicEngine().addObserver(engineListener);
        appInterface.getLoyalObs().addObserver(hubListener);
        // Cleared again in onDestroy; the two calls must stay paired.
        appInterface.getLoyalObs().setInSearchPage(true);

        // The screen opens in receive mode: the scan panel shows and the search starts.
        qrPanel.setVisibility(View.VISIBLE);
        // The search starts 200 ms later, not at once.
        qrPanel.postDelayed(qrRefreshRunnable, 200L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The transfer screen was opened while in the background and now lies over this one.
        if (inTransfer) {
            // Closing here, rather than when the transfer screen opens, lets that screen open
            // while this one is in the background.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Without this, the delayed search could start after the screen is gone.
        qrPanel.removeCallbacks(qrRefreshRunnable);
        appInterface.getLogicEngine().deleteObserver(engineListener);
        appInterface.getLoyalObs().deleteObserver(hubListener);
        appInterface.getLoyalObs().setInSearchPage(false);
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Leaving while a connection is under way asks first; otherwise the search stops.
     */
    @Override
    public void onBackPressed() {
        // Only states 0, 7 and 8 count as no connection under way, so state 9 still asks before
        // leaving.
        if (isConnecting()) {
            // The dialog's leave button is handled by ExitConfirmClickListener and its stay button
            // by DialogNegativeClickListener.
            exitDialog = DialogUtil.createCustomDialog(this, 230, getString(R.string.qlink_exit_title),
                    getString(R.string.qlink_exit_message), getString(R.string.qlink_exit_stay),
                    getString(R.string.qlink_exit_leave), new DialogNegativeClickListener(this),
                    new ExitConfirmClickListener(this));
            exitDialog.setOnDismissListener(new DialogDismissListener(this));
            exitDialog.show();
            return;
        }
        // Without a connection under way, the hub's work is stopped before the screen closes.
        appInterface.getLoyalObs().stopWork();
        super.onBackPressed();
    }

    /**
     * A shake in receive mode with no connection under way searches again.
     */
    @Override
    protected void onShake() {
        // When autoConnect is false, or a connection is in states 1 to 6 or 9, a shake does
        // nothing.
        if (autoConnect && !isConnecting()) {
            retryRecv();
        }
    }

    private boolean isConnecting() {
        // For example, state 1 (just requested) gives true and state 8 gives false.
        return connState != 0 && connState != 7 && connState != 8;
    }

    /**
     * Receiving from an iPhone: its screen opens this phone's hotspot and takes over.
     */
    private void openRecvPrepare() {
        // The flag tells the next screen it was opened from here, and this screen finishes once it
        // has started.
        Intent intent = new Intent(this, QlinkRecvPrepareActivity.class);
        intent.putExtra("_FROM_QLINK_START_", true);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
        finish();
    }

    /**
     * Drops the phones found so far and the connection, and searches again.
     */
    public void retryRecv() {
        Log.info(TAG, Log.LEVEL_NORMAL, "UI_LOG: retryRecv");
        // Resetting connUin first means a later connectToUin does not re-list the old peer.
        connUin = 0;
        connState = 0;
        recvStarted = false;
        // The old phones are dropped from the pending set, the map and the view together, so none
        // of them can come back from stale state.
        pendingUins.clear();
        contactRows.clear();
        contactList.removeAllViews();
        connectingPanel.setVisibility(View.GONE);
        contactListPanel.setVisibility(View.VISIBLE);
        appInterface.getLogicEngine().startForAutoDiscover();
    }

    private String getDisplayName(long uin) {
        // The engine's name comes first; the hub's name for the uin is used only when the engine
        // has none.
        String nick = appInterface.getLogicEngine().getNickName(uin);
        return (nick != null) ? nick : appInterface.getLoyalObs().getNickOf(String.valueOf(uin));
    }

    /**
     * The phone's head as the hub finds it; where it finds none the placeholder shows and the hub
     * is asked, and its avatar notification shows the head.
     */
    private void showHead(View avatar, String uin) {
        // A path to the head image, or null when the hub has none yet.
        String head = appInterface.getLoyalObs().getContactHead(uin);
        if (head != null) {
            avatar.setBackground(Drawable.createFromPath(head));
        } else {
            avatar.setBackgroundResource(R.drawable.qlink_avatar);
            // The answer arrives later through hubListener.onStringPair, which sets the head on
            // the row and on the peer.
            appInterface.getLoyalObs().fetchAvatarAsync(uin);
        }
    }

    public static String getLogTag() {
        return TAG;
    }

    // ---- the connection

    /**
     * Asks the phone to connect. In send mode a phone the search finds is only listed.
     */
    public static void connectToUin(QlinkRecvDefaultActivity activity, long uin) {
        // A connection the search started is ignored when autoConnect is off, which leaves the
        // found phone only listed; a tap with searching false always goes through.
        if (activity.searching && !activity.autoConnect) {
            return;
        }
        Log.info(TAG, Log.LEVEL_NORMAL, "UI_LOG: connectToUin " + uin);
        // The phone joined before goes back to the list while it is still heard.
        if (activity.connUin != 0 && activity.connUin != uin && !activity.pendingUins.contains(activity.connUin)) {
            handleUserCome(activity, activity.connUin);
        }
        // connUin is set before showHead, getDisplayName and setConnState, because setConnState's
        // text for state 1 reads connUin.
        activity.connUin = uin;
        activity.showHead(activity.peerAvatar, String.valueOf(uin));
        activity.peerNameText.setText(activity.getDisplayName(uin));
        activity.contactListPanel.setVisibility(View.GONE);
        activity.connectingPanel.setVisibility(View.VISIBLE);
        // The status shows "requested" before the engine is asked, so a quick reply from the
        // engine is not overwritten.
        setConnState(activity, 1);
        activity.appInterface.getLogicEngine().connectById(uin);
    }

    public static long getConnUin(QlinkRecvDefaultActivity activity) {
        return activity.connUin;
    }

    public static void setConnUin(QlinkRecvDefaultActivity activity, long uin) {
        activity.connUin = uin;
    }

    public static int getConnState(QlinkRecvDefaultActivity activity) {
        return activity.connState;
    }

    /**
     * Shows the state; reconnecting and searching again are offered once the connection failed or
     * was lost. A phone that left meanwhile is then dropped.
     */
    public static void setConnState(QlinkRecvDefaultActivity activity, int state) {
        // Stored before the text is chosen, so isConnecting sees the new value even while the view
        // updates.
        activity.connState = state;
        switch (state) {
            case 1:
                activity.connStatusText.setText(activity.getString(R.string.qlink_conn_requested, activity.getDisplayName(activity.connUin)));
                break;
            case 2:
            case 5:
                activity.connStatusText.setText(R.string.qlink_conn_connected);
                break;
            case 4:
                activity.connStatusText.setText(R.string.qlink_conn_receiving);
                break;
            case 7:
                activity.connStatusText.setText(R.string.qlink_conn_failed);
                break;
            case 8:
                activity.connStatusText.setText(R.string.qlink_conn_lost);
                break;
            case 9:
                activity.connStatusText.setText(R.string.qlink_conn_finished);
                break;
            // States 0, 3, 6 and any number not listed above all show the "connecting" text.
            default:
                activity.connStatusText.setText(R.string.qlink_conn_connecting);
                break;
        }
        // Only 7 and 8 show the buttons; every other state hides them.
        boolean ended = (state == 7 || state == 8);
        activity.refreshButton.setVisibility(ended ? View.VISIBLE : View.GONE);
        activity.retryButton.setVisibility(ended ? View.VISIBLE : View.GONE);
        // remove returns true only if the peer was in the set. For example, a phone that left
        // during state 1 is dropped when state 7 comes, and the list shows again.
        if (ended && activity.pendingUins.remove(activity.connUin)) {
            handleUserGone(activity);
        }
    }

    public static void setSearching(QlinkRecvDefaultActivity activity, boolean searching) {
        activity.searching = searching;
    }

    public static void setAutoConnect(QlinkRecvDefaultActivity activity, boolean autoConnect) {
        activity.autoConnect = autoConnect;
    }

    public static Set<Long> getPendingUins(QlinkRecvDefaultActivity activity) {
        return activity.pendingUins;
    }

    public static boolean isRecvStarted(QlinkRecvDefaultActivity activity) {
        return activity.recvStarted;
    }

    public static void setRecvStarted(QlinkRecvDefaultActivity activity, boolean started) {
        activity.recvStarted = started;
    }

    public static void setInTransfer(QlinkRecvDefaultActivity activity, boolean inTransfer) {
        activity.inTransfer = inTransfer;
    }

    // ---- phones nearby

    public static void handleUserCome(QlinkRecvDefaultActivity activity, long uin) {
        // A phone heard twice keeps its single row.
        if (activity.contactRows.containsKey(uin)) {
            return;
        }
        QlinkContactsRelativeLayout row = (QlinkContactsRelativeLayout) activity.getLayoutInflater()
                .inflate(R.layout.qlink_contact_item, activity.contactList, false);
        // The row's tag carries the uin, for ContactItemClickListener to read.
        row.setTag(new QlinkContactsRelativeLayout.ContactData(uin));
        row.setOnClickListener(new ContactItemClickListener(activity));
        ((TextView) row.findViewById(R.id.qlink_contact_name)).setText(activity.getDisplayName(uin));
        activity.showHead(row.findViewById(R.id.qlink_contact_avatar), String.valueOf(uin));
        activity.contactList.addView(row);
        activity.contactRows.put(uin, row);
    }

    public static void removeUin(QlinkRecvDefaultActivity activity, long uin) {
        // An unknown uin does nothing.
        QlinkContactsRelativeLayout row = activity.contactRows.remove(uin);
        if (row != null) {
            activity.contactList.removeView(row);
        }
    }

    /**
     * The phone being connected to left: back to the list.
     */
    public static void handleUserGone(QlinkRecvDefaultActivity activity) {
        // The row, if any, is left in the list; removeUin removes it.
        activity.connUin = 0;
        activity.connState = 0;
        activity.connectingPanel.setVisibility(View.GONE);
        activity.contactListPanel.setVisibility(View.VISIBLE);
    }

    public static void showPeerName(QlinkRecvDefaultActivity activity, String uin, String name) {
        // Long.valueOf gives the map's key type.
        QlinkContactsRelativeLayout row = activity.contactRows.get(Long.valueOf(uin));
        if (row != null) {
            ((TextView) row.findViewById(R.id.qlink_contact_name)).setText(name);
        }
        if (String.valueOf(activity.connUin).equals(uin)) {
            activity.peerNameText.setText(name);
        }
    }

    // ---- the exit dialog

    public static void setExitDialog(QlinkRecvDefaultActivity activity, QQCustomDialog dialog) {
        // Replaces any dialog stored before without dismissing it.
        activity.exitDialog = dialog;
    }

    public static void dismissExitDialog(QlinkRecvDefaultActivity activity) {
        if (activity.exitDialog != null) {
            activity.exitDialog.dismiss();
        }
    }

    /**
     * Lets classes outside this one close the screen.
     */
    public static void finishActivity(QlinkRecvDefaultActivity activity) {
        activity.finish();
    }

    // ---- views

    public static View getRootView(QlinkRecvDefaultActivity activity) {
        return activity.rootView;
    }

    public static View getSendModeButton(QlinkRecvDefaultActivity activity) {
        return activity.sendModeButton;
    }

    public static View getRecvModeButton(QlinkRecvDefaultActivity activity) {
        return activity.recvModeButton;
    }

    public static View getBackToRecvButton(QlinkRecvDefaultActivity activity) {
        return activity.backToRecvButton;
    }

    public static View getLoadingView(QlinkRecvDefaultActivity activity) {
        return activity.loadingView;
    }

    public static View getQrCodeImage(QlinkRecvDefaultActivity activity) {
        return activity.qrCodeImage;
    }

    public static View getRecvHint(QlinkRecvDefaultActivity activity) {
        return activity.recvHint;
    }

    public static View getSendHint(QlinkRecvDefaultActivity activity) {
        return activity.sendHint;
    }

    public static View getSendTipView(QlinkRecvDefaultActivity activity) {
        return activity.sendTipView;
    }

    public static View getQrPanel(QlinkRecvDefaultActivity activity) {
        return activity.qrPanel;
    }

    /**
     * Returns the same view as getQrPanel.
     */
    public static View getQrHandlerView(QlinkRecvDefaultActivity activity) {
        return activity.qrPanel;
    }

    /**
     * True only after qrRefreshRunnable has run and while the panel is visible.
     */
    public static boolean isQrShown(QlinkRecvDefaultActivity activity) {
        // Send mode hides the panel: back in receive mode it shows again.
        return activity.qrShown && activity.qrPanel.getVisibility() == View.VISIBLE;
    }

    public static TextView getHintText(QlinkRecvDefaultActivity activity) {
        return activity.hintText;
    }

    public static View getContactListPanel(QlinkRecvDefaultActivity activity) {
        return activity.contactListPanel;
    }

    public static View getRefreshHint(QlinkRecvDefaultActivity activity) {
        return activity.refreshHint;
    }

    public static View getConnectingPanel(QlinkRecvDefaultActivity activity) {
        return activity.connectingPanel;
    }

    // ---- the app interface, under the names the listeners use

    public static QlinkAppInterface getLogicEngine(QlinkRecvDefaultActivity activity) {
        // This getter and each one after it return the same appInterface object.
        return activity.appInterface;
    }

    public static QlinkAppInterface getPeerNickManager(QlinkRecvDefaultActivity activity) {
        return activity.appInterface;
    }

    public static QlinkAppInterface getFileManager(QlinkRecvDefaultActivity activity) {
        return activity.appInterface;
    }

    public static QlinkAppInterface getRecvEngine(QlinkRecvDefaultActivity activity) {
        return activity.appInterface;
    }

    public static QlinkAppInterface getNickManager(QlinkRecvDefaultActivity activity) {
        return activity.appInterface;
    }

    public static QlinkAppInterface getPeerInfo(QlinkRecvDefaultActivity activity) {
        return activity.appInterface;
    }

    public static QlinkAppInterface getMsgStore(QlinkRecvDefaultActivity activity) {
        return activity.appInterface;
    }

    public static QlinkAppInterface getBackgroundState(QlinkRecvDefaultActivity activity) {
        return activity.appInterface;
    }

    public static QlinkAppInterface getTransferEngine(QlinkRecvDefaultActivity activity) {
        return activity.appInterface;
    }
}
