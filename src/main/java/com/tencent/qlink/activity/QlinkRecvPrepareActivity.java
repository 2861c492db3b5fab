package com.tencent.qlink.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tencent.qlink.R;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.util.QlinkAppUtil.Log;

import java.util.Random;

import unnamed.RecvPrepareEngineListener;

/**
 * Receiving from an iPhone: this phone opens a hotspot whose name carries the pair key, shows the
 * name for the iPhone to join, and hands over to the transfer screen once files come.
 */
public class QlinkRecvPrepareActivity extends QlinkBaseActivity {

    private static final String TAG = "QlinkRecvPrepareActivity";

    /** Hotspot names are this prefix and the pair key. */
    public static final String SSID_PREFIX = "Qlink_";

    public TextView statusText;

    public TextView wifiNameText;

    /** The iPhone joins this phone's hotspot, so its name is shown. */
    public boolean showWifiHint = true;

    public boolean fromQlinkStart;

    /** The sender of the files, once the first came. */
    public String connectedPeerUin;

    private TextView errorText;

    private View loadingView;

    private View preparePanel;

    private boolean recvStarted;

    private boolean inTransfer;

    private QlinkLogicEngineListenser engineListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = TAG;
        setContentView(R.layout.qlink_recv_prepare_activity);
        statusText = (TextView) findViewById(R.id.qlink_prepare_status);
        wifiNameText = (TextView) findViewById(R.id.qlink_prepare_wifi_name);
        errorText = (TextView) findViewById(R.id.qlink_prepare_error);
        loadingView = findViewById(R.id.qlink_prepare_loading);
        preparePanel = findViewById(R.id.qlink_prepare_panel);
        findViewById(R.id.qlink_prepare_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        fromQlinkStart = getIntent().getBooleanExtra("_FROM_QLINK_START_", false);

        engineListener = new RecvPrepareEngineListener(this);
        appInterface.getLogicEngine().addObserver(engineListener);
        int pairKey = 1000 + new Random().nextInt(9000);
        Log.info(TAG, Log.LEVEL_NORMAL, "UI_LOG: receive from iPhone, pairKey:" + pairKey);
        setConnecting(this, true);
        appInterface.getLoyalObs().startRecv(null, null, true, pairKey, SSID_PREFIX + pairKey);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The transfer screen was opened while in the background and now lies over this one.
        if (inTransfer) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        appInterface.getLogicEngine().deleteObserver(engineListener);
        super.onDestroy();
    }

    /**
     * Leaving (back or cancel) ends the work: the hotspot closes.
     */
    @Override
    public void onBackPressed() {
        appInterface.getLoyalObs().stopWork();
        super.onBackPressed();
    }

    public void showErrorMessage(String message) {
        loadingView.setVisibility(View.GONE);
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Files are coming: the hotspot panel goes.
     */
    public void dismissPrepare() {
        preparePanel.setVisibility(View.GONE);
    }

    public static String getLogTag() {
        return TAG;
    }

    public static Context getActivityContext(QlinkRecvPrepareActivity activity) {
        return activity;
    }

    public static Context getAppContext(QlinkRecvPrepareActivity activity) {
        return activity.getApplicationContext();
    }

    public static void setConnecting(QlinkRecvPrepareActivity activity, boolean connecting) {
        activity.loadingView.setVisibility(connecting ? View.VISIBLE : View.GONE);
    }

    public static boolean isRecvStarted(QlinkRecvPrepareActivity activity) {
        return activity.recvStarted;
    }

    public static void setRecvStarted(QlinkRecvPrepareActivity activity, boolean started) {
        activity.recvStarted = started;
    }

    public static void setInTransfer(QlinkRecvPrepareActivity activity, boolean inTransfer) {
        activity.inTransfer = inTransfer;
    }

    // ---- the app interface, under the names the listener uses

    public static QlinkAppInterface getMsgStore(QlinkRecvPrepareActivity activity) {
        return activity.appInterface;
    }

    public static QlinkAppInterface getBackgroundState(QlinkRecvPrepareActivity activity) {
        return activity.appInterface;
    }

    public static QlinkAppInterface getTransferEngine(QlinkRecvPrepareActivity activity) {
        return activity.appInterface;
    }
}
