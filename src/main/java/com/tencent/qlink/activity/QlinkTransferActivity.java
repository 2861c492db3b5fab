/*
 * Shows the files of the current transfer and keeps the list in step with the engine. The adapter
 * is filled from the engine's messages at creation; after that each store change adds the new
 * messages, redraws the list and refreshes the finished-of-total count. The first time the list
 * has files and none is still moving, the hub's finish dialog is shown, and confirming it stops
 * the work and closes the screen. Leaving while files move goes through a stop dialog first. On
 * the sending side, tapping a file in state 101 or 104 offers to send its path again.
 */
package com.tencent.qlink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.R;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.adapter.QlinkTransferFilesAdapter;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.util.QlinkAppUtil.Log;
import com.tencent.qlink.widget.QlinkXListView;

import cooperation.qlink.QlAndQQInterface;

import java.util.ArrayList;

import unnamed.TransferConfirmListener;
import unnamed.TransferDismissListener;
import unnamed.TransferRetryListener;
import unnamed.TransferScrollListener;
import unnamed.TransferStopConfirmListener;
import unnamed.TransferStopDismissListener;

/**
 * The files of the current work, newest first, with their state; refreshed as the engine's store
 * changes. Stopping asks first; when nothing is left to move the hub's finish dialog offers to
 * end the work. On the sending side a file that failed can be sent again.
 */
public class QlinkTransferActivity extends QlinkBaseActivity {

    private static final String TAG = "QlinkTransferActivity";

    /**
     * Fixed in onCreate from the "_MODE_" extra and passed to the adapter and the header text.
     */
    private boolean isSend;

    private TextView titleView;

    private View headerView;

    private TextView countText;

    /**
     * A pixel height read from a dimension; scroll code outside this class reads it through
     * getTitleFadeHeight.
     */
    private int titleFadeHeight;

    private QlinkTransferFilesAdapter adapter;

    private QQCustomDialog stopDialog;

    private QQCustomDialog retryDialog;

    /**
     * The file the open retry dialog is about; retryTransfer sends its path.
     */
    private QlinkMessage retryMessage;

    /**
     * Makes sure the finish dialog shows at most once for this screen.
     */
    private boolean finishShown;

    private final QlinkLogicEngineListenser engineListener = new QlinkLogicEngineListenser() {
        // The isLocalSendToAdd flag is not used; every change goes through the same refresh.
        @Override
        public void onMessageStoreChanged(boolean isLocalSendToAdd, ArrayList<QlinkMessage> addMsg) {
            onStoreChanged(addMsg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = TAG;
        setContentView(R.layout.qlink_transfer_activity);
        Intent intent = getIntent();
        // Receivers open this screen with mode 0; mode 1 is the sending side.
        isSend = (intent.getIntExtra("_MODE_", 0) == 1);
        String peerUin = intent.getStringExtra("_UIN_");
        Log.info(TAG, Log.LEVEL_NORMAL, "UI_LOG: transfer page. isSend:" + isSend + " uin:" + peerUin);

        titleView = (TextView) findViewById(R.id.qlink_transfer_title);
        QlinkXListView listView = (QlinkXListView) findViewById(R.id.qlink_transfer_list);
        headerView = getLayoutInflater().inflate(R.layout.qlink_transfer_header, listView, false);
        countText = (TextView) headerView.findViewById(R.id.qlink_transfer_count);
        // With no uin extra the header's name is empty.
        String peerName = (peerUin != null) ? appInterface.getLoyalObs().getNickOf(peerUin) : "";
        ((TextView) headerView.findViewById(R.id.qlink_transfer_peer)).setText(
                getString(isSend ? R.string.qlink_transfer_to : R.string.qlink_transfer_from, peerName));
        // Passing false makes the header not selectable, so it never reaches the row click
        // handler.
        listView.addHeaderView(headerView, null, false);
        titleFadeHeight = getResources().getDimensionPixelSize(R.dimen.qlink_title_height);
        // The scroll listener fades the title through getHeaderView, getTitleFadeHeight and
        // setTitleAlpha.
        listView.setScrollChangedLis(new TransferScrollListener(this));

        adapter = new QlinkTransferFilesAdapter(this, isSend, new ArrayList<QlinkMessage>(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row's tag holds its view holder, which carries the row's message.
                onFileClick(((QlinkTransferFilesAdapter.ItemViewHolder) v.getTag()).message);
            }
        });
        // Copying the engine's list gives the adapter its own list, so later additions do not
        // change the engine's list.
        adapter.addMessages(new ArrayList<QlinkMessage>(appInterface.getLogicEngine().getTransferMessages()));
        listView.setAdapter(adapter);
        findViewById(R.id.qlink_transfer_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        appInterface.getLogicEngine().addObserver(engineListener);
        appInterface.getLoyalObs().setInTransPage(true);
        // Only the "_RECV_MEDIAFILE_" extra sets the hub's pending-save flag; when it is absent,
        // the flag is left as it was.
        if (intent.getBooleanExtra("_RECV_MEDIAFILE_", false)) {
            appInterface.getLoyalObs().setHasPendingSave(true);
        }
        // The last file may have ended before the observer was added: the finish check runs once now.
        onStoreChanged(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The base class decides on each return whether a save dialog is needed.
        showSaveDialogIfNeeded();
    }

    @Override
    protected void onDestroy() {
        appInterface.getLogicEngine().deleteObserver(engineListener);
        // Closes the hub's finish dialog, if shown, so it does not outlive the screen.
        appInterface.getLoyalObs().dismissDialog();
        clearStopDialog(this);
        if (retryDialog != null) {
            retryDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * While files still move, leaving asks to stop them first; otherwise the work ends.
     */
    @Override
    public void onBackPressed() {
        // When files are moving, a stop dialog is shown. With no negative listener, cancelling
        // only dismisses it, and TransferStopDismissListener runs.
        if (appInterface.getLogicEngine().getTransferingCount() > 0) {
            stopDialog = DialogUtil.createCustomDialog(this, 230, getString(R.string.qlink_stop_title),
                    getString(R.string.qlink_stop_message), getString(R.string.qlink_cancel),
                    getString(R.string.qlink_transfer_stop), null, new TransferStopConfirmListener(this));
            stopDialog.setOnDismissListener(new TransferStopDismissListener(this));
            stopDialog.show();
        } else {
            // When nothing is moving, leaving is the same as confirming the finish dialog: the
            // work stops and the screen closes.
            doConfirm(this);
        }
    }

    private void onStoreChanged(ArrayList<QlinkMessage> addMsg) {
        // A null list, as from onCreate, skips adding but still redraws, recounts and runs the
        // finish check.
        if (addMsg != null) {
            adapter.addMessages(addMsg);
        }
        adapter.notifyDataSetChanged();
        refreshCount();
        // The count check keeps the dialog away while the list is empty. For example, with 3 files
        // listed and 0 moving, it shows once; a later change with 0 moving does not show it again.
        if (!finishShown && adapter.getCount() > 0 && appInterface.getLogicEngine().getTransferingCount() == 0) {
            finishShown = true;
            // Both the confirm and the third listener are TransferConfirmListener, so either
            // button ends the work.
            appInterface.getLoyalObs().showFinishDialog(this, new TransferConfirmListener(this), null,
                    new TransferConfirmListener(this), new TransferDismissListener(this));
        }
    }

    private void refreshCount() {
        // Shows the engine's finished count and total count, for example 2 of 5.
        countText.setText(getString(R.string.qlink_transfer_count,
                appInterface.getLogicEngine().getFinishedCount(), appInterface.getLogicEngine().getTransferCount()));
    }

    /**
     * On the sending side, a file that could not be sent is offered again.
     */
    private void onFileClick(QlinkMessage msg) {
        // On the receiving side, or for any other status, a tap does nothing.
        if (isSend && (msg.getStatus() == 101 || msg.getStatus() == 104)) {
            retryMessage = msg;
            retryDialog = DialogUtil.createCustomDialog(this, 230, getString(R.string.qlink_retry_title),
                    getString(R.string.qlink_retry_message, msg.getFileSendInfo().getFileName()),
                    getString(R.string.qlink_cancel), getString(R.string.qlink_retry_ok), null,
                    new TransferRetryListener(this));
            retryDialog.show();
        }
    }

    public static void retryTransfer(QlinkTransferActivity activity) {
        // Relies on onFileClick having set retryDialog and retryMessage first.
        activity.retryDialog.dismiss();
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(activity.retryMessage.getFileSendInfo().getFilePath());
        // Sends only that one path, as a new send through the engine.
        activity.appInterface.getLogicEngine().sendFiles(new QlAndQQInterface.SendFileInfos(paths));
    }

    /**
     * The finish dialog's confirm: the work ends and the screen closes.
     */
    public static void doConfirm(QlinkTransferActivity activity) {
        // The hub's work stops before the page flag is cleared and the screen closes.
        activity.appInterface.getLoyalObs().stopWork();
        exitTransfer(activity);
    }

    public static void exitTransfer(QlinkTransferActivity activity) {
        // Undoes onCreate's setInTransPage(true).
        activity.appInterface.getLoyalObs().setInTransPage(false);
        activity.finish();
    }

    public static void clearConfirmDialog(QlinkTransferActivity activity) {
        activity.appInterface.getLoyalObs().dismissDialog();
    }

    public static void clearStopDialog(QlinkTransferActivity activity) {
        // Setting the field to null makes a second call, as from onDestroy, do nothing.
        if (activity.stopDialog != null) {
            activity.stopDialog.dismiss();
            activity.stopDialog = null;
        }
    }

    public static QlinkAppInterface getAppInterface(QlinkTransferActivity activity) {
        return activity.appInterface;
    }

    public static View getHeaderView(QlinkTransferActivity activity) {
        return activity.headerView;
    }

    public static int getTitleFadeHeight(QlinkTransferActivity activity) {
        return activity.titleFadeHeight;
    }

    public static void setTitleAlpha(QlinkTransferActivity activity, float alpha) {
        activity.titleView.setAlpha(alpha);
    }
}
