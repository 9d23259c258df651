/*
 * Watches the accelerometer to track a coarse screen rotation and to detect shakes, which it
 * reports through OnShakeListener.onShake. Each event first updates the rotation from the X and Y
 * values. Samples at least 100 ms apart are then compared with the previous one. Three strong
 * changes, each within 300 ms of the previous strong change and at least 1000 ms after the last
 * reported shake, fire onShake. resume must be called to start receiving events and pause stops
 * them.
 */
package com.miretra.api;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 *
 * Provides callback when the device has been shaken for a certain period.
 */
public class ShakeListener implements SensorEventListener  {
    
    // Flick directions
    public static final int FLICK_LEFT = 0;
    public static final int FLICK_RIGHT = 1;
    public static final int FLICK_UP = 2;
    public static final int FLICK_DOWN = 3;

    // Shake thresholds
    private static final int FORCE_THRESHOLD = 500;
    /**
     * Samples closer than TIME_THRESHOLD ms to the last kept sample are skipped for shake
     * detection. A gap longer than SHAKE_TIMEOUT since the last strong change resets the count.
     */
    private static final int TIME_THRESHOLD = 100;
    private static final int SHAKE_TIMEOUT = 300;
    private static final int SHAKE_DURATION = 1000;
    /**
     * SHAKE_DURATION is the minimum gap in milliseconds between two reported shakes.
     */
    private static final int SHAKE_COUNT = 3;

    // Shake readings
    private float mLastX=-1.0f, mLastY=-1.0f, mLastZ=-1.0f;
    private float mNowX=-1.0f, mNowY=-1.0f, mNowZ=-1.0f;
    /**
     * mLastTime and mLastForce start at 0, so the first event is always kept and starts with a
     * count of 0. Its huge time gap makes the computed speed tiny.
     */
    private long mLastTime;
    private long mLastShake;
    private long mLastForce;
    private int mShakeCount = 0;
    
    // Accelerometer rotation
    private int rotation;

    private Context mContext;

    private SensorManager mSensorMgr;
    private Sensor accelerometer;
    
    //
    // EVENT LISTENER
    //
    private OnShakeListener mShakeListener;

    public interface OnShakeListener {
        public void onShake();
        public void onFlick(int direction, float velX, float velY, float velZ);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.mShakeListener = listener;
    }

    // Setup
    public ShakeListener(Context context) {
        this.mContext = context;
    }

    // Resume listener
    public void resume() {
        // The manager is fetched again on each resume, because pause sets it to null.
        mSensorMgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorMgr == null) {
            throw new UnsupportedOperationException("Sensors not supported");
        }

        // Shake listener
        accelerometer = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        boolean supported = mSensorMgr.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        if (!supported) {
            mSensorMgr.unregisterListener(this, accelerometer);
            throw new UnsupportedOperationException("Accelerometer not supported");
        }
    }

    // Pause listener
    public void pause() {
        if (mSensorMgr != null) {
            mSensorMgr.unregisterListener(this, accelerometer);
            // Clearing the manager lets pause be called twice without a second unregister.
            mSensorMgr = null;
        }
    }

    // Trigger shake
    public void triggerShake() {
        // Calls the listener directly, so setOnShakeListener must have been called first.
        mShakeListener.onShake();
    }
    
    //
    // SENSOR EVENT LISTENER
    //
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == accelerometer) {
            long now = System.currentTimeMillis();
            float accelX = event.values[0];
            float accelY = event.values[1];
            float accelZ = event.values[2];

            // The first matching branch wins, and no change is made when none match. For example,
            // x=5, y=0 gives 0; x=-5, y=0 fails the first two tests and gives 180; x=0, y=0 keeps
            // the old rotation.
            if ((accelX > 4) && (accelY < 4)) {
                setRotation(0);
            } else if ((accelX < 4) && (accelY > 4)) {
                setRotation(90);
            } else if ((accelX < -4) && (accelY < 4)) {
                setRotation(180);
            } else if ((accelX > -4) && (accelY < -4)) {
                setRotation(270);
            }
            
            if ((now - mLastForce) > SHAKE_TIMEOUT) {
                mShakeCount = 0;
            }

            if ((now - mLastTime) > TIME_THRESHOLD) {
                long diff = now - mLastTime;
                mNowX = accelX;
                mNowY = accelY;
                mNowZ = accelZ;

                // Uses the change in the sum of the three axes per millisecond, scaled by 10000.
                // For example, a sum change of 6 over 110 ms gives about 545, which is above 500
                // and counts as a strong change.
                float speed = Math.abs(mNowX + mNowY + mNowZ - mLastX - mLastY - mLastZ) / diff * 10000;
                if (speed > FORCE_THRESHOLD) {
                    FQUtils.logEvent(Log.DEBUG, "ShakeListener", "onSensorChanged", "mShakeCount: " + mShakeCount);
                    // The pre-increment counts this change first. The third strong change in a row
                    // fires onShake only if more than 1000 ms have passed since the last shake;
                    // otherwise the count keeps rising until that gap is met.
                    if ((++mShakeCount >= SHAKE_COUNT) && (now - mLastShake > SHAKE_DURATION)) {
                        mLastShake = now;
                        mShakeCount = 0;
                        if (mShakeListener != null) {
                            mShakeListener.onShake();
                        }
                    } else {
                        FQUtils.logEvent(Log.DEBUG, "ShakeListener", "onSensorChanged", "check for flick");
                    }
                    // Every strong change, fired or not, restarts the 300 ms window checked at the
                    // top of the method.
                    mLastForce = now;
                }

                mLastTime = now;
                mLastX = mNowX;
                mLastY = mNowY;
                mLastZ = mNowZ;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return this.rotation;
    }
}
