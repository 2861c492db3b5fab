/*
 * Runnable that registers the activity class's shared sensor listener for the default
 * accelerometer at the fastest delivery rate.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.tencent.qlink.activity.base.QlinkBaseActivity;

public class SensorRegisterTask implements Runnable {
    final QlinkBaseActivity activity;
    public SensorRegisterTask(QlinkBaseActivity act)
    {
        this.activity=act;
    }
    @Override
    public void run()
    {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without an accelerometer, and registerListener
        // then returns false without registering.
        manager.registerListener(QlinkBaseActivity.getSensorListener(), manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_FASTEST);
    }
}
