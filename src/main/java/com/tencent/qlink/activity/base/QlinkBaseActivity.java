package com.tencent.qlink.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;

import com.tencent.qlink.R;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.data.QlinkSharedPref;
import com.tencent.qlink.util.QlinkAppUtil.Log;

import unnamed.ActivityFinishReceiver;
import unnamed.FileRecordClickListener;
import unnamed.SensorRegisterTask;
import unnamed.WorkModeCancelListener;
import unnamed.WorkModeConfirmListener;

/**
 * Base of the plug-in's screens. It holds the running app interface, closes the screen on the
 * hub's finish broadcasts, listens for a shake while the screen is in front, offers the entry to
 * the record of received files and asks once whether received photos and videos go to the album.
 */
public class QlinkBaseActivity extends Activity {

    /** The phone counts as shaken above this acceleration, in m/s² (gravity alone is about 9.8). */
    private static final float SHAKE_ACCELERATION = 19f;

    /** Shakes closer together than this, in ms, count as one. */
    private static final long SHAKE_INTERVAL = 1000L;

    /** The screen in front, which hears the shakes. */
    private static QlinkBaseActivity shakeTarget;

    private static long lastShakeTime;

    private static final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            long now = System.currentTimeMillis();
            if (Math.sqrt(x * x + y * y + z * z) > SHAKE_ACCELERATION && now - lastShakeTime > SHAKE_INTERVAL
                    && shakeTarget != null) {
                lastShakeTime = now;
                shakeTarget.onShake();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public QlinkAppInterface appInterface;

    /** The save dialog's check box: save received photos and videos to the album. */
    public CheckBox saveCheckBox;

    protected String tag = "QlinkBaseActivity";

    private View fileRecordTip;

    private AlertDialog saveDialog;

    private ActivityFinishReceiver finishReceiver;

    private final Handler handler = new Handler();

    private final Runnable sensorRegisterTask = new SensorRegisterTask(this);

    public static String getLogTag(QlinkBaseActivity activity) {
        return activity.tag;
    }

    public static View getFileRecordTip(QlinkBaseActivity activity) {
        return activity.fileRecordTip;
    }

    public static SensorEventListener getSensorListener() {
        return sensorListener;
    }

    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appInterface = QlinkAppInterface.instance;
        finishReceiver = new ActivityFinishReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tencent.qlink.finishdlg");
        filter.addAction("com.tencent.qlink.finishworkingdlg");
        registerReceiver(finishReceiver, filter, "com.qidian.permission", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appInterface.getLoyalObs().setInQlinkPage(true);
        shakeTarget = this;
        handler.post(sensorRegisterTask);
        if (fileRecordTip != null) {
            fileRecordTip.setVisibility(appInterface.getLoyalObs().hasUnreadFile() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        appInterface.getLoyalObs().setInQlinkPage(false);
        handler.removeCallbacks(sensorRegisterTask);
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(sensorListener);
        if (shakeTarget == this) {
            shakeTarget = null;
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        if (saveDialog != null) {
            saveDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The phone was shaken while this screen was in front.
     */
    protected void onShake() {
    }

    /**
     * Wires the file-record entry of the screen's layout; its tip shows while received files are
     * unread.
     */
    protected void initFileRecord() {
        findViewById(R.id.qlink_file_record).setOnClickListener(new FileRecordClickListener(this));
        fileRecordTip = findViewById(R.id.qlink_file_record_tip);
    }

    /**
     * Opening the record counts as reading the received files.
     */
    public void setFileRecordClicked(boolean clicked) {
        appInterface.getLoyalObs().setHasUnreadFile(!clicked);
    }

    /**
     * Asks where received photos and videos go, once per work and until the user confirms a
     * choice, while received ones wait to be saved.
     */
    protected void showSaveDialogIfNeeded() {
        QlinkLoyalObs obs = appInterface.getLoyalObs();
        if (saveDialog == null && obs.hasPendingSave() && obs.isNeedPromptSaveToAlbum()
                && !QlinkSharedPref.getInstance().isSaveDialogShown()) {
            Log.info(tag, Log.LEVEL_NORMAL, "UI_LOG: show save dialog");
            saveCheckBox = new CheckBox(this);
            saveCheckBox.setText(R.string.qlink_save_check);
            saveCheckBox.setChecked(QlinkSharedPref.getInstance().isSaveSelected());
            saveDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.qlink_save_title)
                    .setMessage(R.string.qlink_save_message)
                    .setView(saveCheckBox)
                    .setPositiveButton(R.string.qlink_save_ok, new WorkModeConfirmListener(this))
                    .setNegativeButton(R.string.qlink_save_later, new WorkModeCancelListener(this))
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * The save dialog was answered: it is not asked again in this work.
     */
    public void onSaveDialogDone() {
        saveDialog = null;
        appInterface.getLoyalObs().setNeedPromptSaveToAlbum(false);
    }
}
