package calrira.android;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * A basic Calrira SensorService.  This implements a service for any static value
 * from an Android Sensor object, such as an accelerometer.
 */
public class BasicSensorService implements SensorService, SensorEventListener {
    private Sensor sensor;
    private SensorManager sensorMgr;

    private float[] rawValues;

    private int accuracy = 0;

    private boolean waiting = false;
    private boolean latestFresh = false; // Do we have a value that hasn't
                                         // been retrieved yet?

    public BasicSensorService(int type, SensorManager sensorMgr) {
        this(type, sensorMgr, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public BasicSensorService(int type, SensorManager sensorMgr, int delayClass) {
        sensor = sensorMgr.getDefaultSensor(type);
        this.sensorMgr = sensorMgr;

        // getRawValues() returns null until the first sensor event arrives.
        sensorMgr.registerListener(this, sensor, delayClass);

        rawValues = null;
    }

    public String getSensorName() {
        return sensor.getName();
    }

    public int getType() {
        return sensor.getType();
    }

    /*  SensorEventListener interface */

    // This is called when the accuracy of the registered sensor has changed.

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        this.accuracy = accuracy;
    }

    public int getAccuracy() {
        return accuracy;
    }


    // This is called when the sensor has new values.  We store them in
    // rawValues while holding the lock.

    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            rawValues = event.values.clone();
            latestFresh = true;
            if (waiting) {
                notifyAll();
            }
        }
    }

    /*  SensorService */

    // Unregister ourselves from the SensorManager.
    public void shutdown() {
        // After this, sensor is null, so getSensorName() and getType() must only be called before
        // shutdown.
        sensorMgr.unregisterListener(this);
        sensorMgr = null;
        sensor = null;
    }


    // Return the latest raw values from the sensor.
    public float[] getRawValues() {
        synchronized (this) {
            // Reading marks the value as consumed, so the next waitForValues() waits for a new
            // event.
            latestFresh = false;
            return rawValues;
        }
    }


    // Wait for a new value from the sensor, and then return it.
    public float[] waitForValues() {
        // A timeout of 0 means Object.wait(0), which waits with no time limit.
        return waitForValues(0);
    }

    // Wait for a new value for no longer than ms milliseconds, and then
    // return it.

    public float[] waitForValues(long ms) {
        synchronized (this) {
            // A fresh value is returned at once. After a timeout or interrupt, the old, possibly
            // null, values are returned.
            if (!latestFresh) {
                synchronized (this) {
                    waiting = true;
                    try {
                        wait(ms);
                    } catch (InterruptedException ie) {
                    }
                }
            }
            waiting = false;

            return getRawValues();
        }
    }
}
