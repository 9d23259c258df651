/*
 * Turns proximity sensor readings into covered and woken callbacks using a four-state machine and
 * two countdown timers. A reading below 1.0 moves AWAKE to COVERING and starts a 5 second timer;
 * if it finishes, the state becomes COVERED and onCovered fires. A later far reading moves COVERED
 * to WAKING and starts a 1 second timer that ends in AWAKE and onWake. An opposite reading before
 * a timer finishes cancels it and returns to the previous stable state. resume registers with the
 * sensor service and pause unregisters.
 */
package com.miretra.api;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.util.Log;

/**
 *
 * Provides callback when the proximity sensor has been triggered for a certain period.
 * Callback can be set to track covered and woken states.
 */
public class ProximityListener implements SensorEventListener  {

    private Context mContext;

    private SensorManager mSensorMgr;
    private Sensor proximity;

    // Proximity sensor and timers
    private static int mProximityState;
    /**
     * Timer lengths in milliseconds; both timers tick every 1000 ms, and onTick does nothing.
     */
    private static int PROXIMITY_COVER_COUNTDOWN = 5000; // 5 seconds
    private static int PROXIMITY_WAKE_COUNTDOWN = 1000; // 1 second
    
    /**
     * COVERING and WAKING are transitional states; only COVERED and AWAKE are reached through the
     * timers' onFinish.
     */
    private static int PROXIMITY_STATE_COVERING = 0;
    private static int PROXIMITY_STATE_COVERED = 1;
    private static int PROXIMITY_STATE_WAKING = 2;
    private static int PROXIMITY_STATE_AWAKE = 3;
    
    private CountDownTimer mProximityCoverTimer;
    private CountDownTimer mProximityWakeTimer;
    
    //
    // EVENT LISTENER
    //
    private OnProximityListener mProximityListener;

    /**
     * Callbacks run from the timers on the thread the timers were created on.
     */
    public interface OnProximityListener {
        public void onWave();
        public void onCovered();
        public void onWake();
    }

    public void setOnProximityListener(OnProximityListener listener) {
        this.mProximityListener = listener;
    }

    // Setup
    public ProximityListener(Context context) {
        this.mContext = context;
        // mProximityState is static, so this resets the state shared by every instance.
        mProximityState = PROXIMITY_STATE_AWAKE;

        this.proximity = null;
        
        // Covered
        this.mProximityCoverTimer = new CountDownTimer(PROXIMITY_COVER_COUNTDOWN, 1000L) {
            @Override
            public void onFinish() {
                // Runs only if no far reading cancelled the timer during the 5 seconds. A listener
                // must be set by then, because it is called without a null check.
                mProximityState = PROXIMITY_STATE_COVERED;
                mProximityListener.onCovered();
            }

            @Override
            public void onTick(long millisUntilFinished) {}
        };

        // Woken
        this.mProximityWakeTimer = new CountDownTimer(PROXIMITY_WAKE_COUNTDOWN, 1000L) {
            @Override
            public void onFinish() {
                // Reached 1 second after uncovering with no new near reading; like onCovered, it
                // needs a non-null listener.
                mProximityState = PROXIMITY_STATE_AWAKE;
                mProximityListener.onWake();
            }

            @Override
            public void onTick(long millisUntilFinished) {}
        };
    }

    // Resume listener
    public void resume() {
        // The sensor manager is looked up once and kept across pause and resume.
        if (mSensorMgr == null) {
            mSensorMgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorMgr == null) {
                throw new UnsupportedOperationException("Sensors not supported");
            }
        }

        // Proximity listener
        proximity = mSensorMgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // registerListener returns false when the device has no proximity sensor (getDefaultSensor
        // gave null) or registration fails. The listener is then removed and an exception is
        // thrown.
        boolean supported = mSensorMgr.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        if (!supported) {
            mSensorMgr.unregisterListener(this, proximity);
            throw new UnsupportedOperationException("Proximity sensor not supported");
        }
    }

    // Pause listener
    public void pause() {
        // Unregistering stops sensor events, but running timers are not cancelled and can still
        // fire their callbacks.
        if (mSensorMgr != null) {
            mSensorMgr.unregisterListener(this, proximity);
        }
    }

    //
    // SENSOR EVENT LISTENER
    //
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == proximity) {
            long timeNow = System.currentTimeMillis();
            float distance = event.values[0];
            FQUtils.logEvent(Log.INFO, "ProximityListener", "onSensorChanged", "Proximity: " + distance);

            // Distances under 1.0 count as covered; any other value counts as uncovered.
            if (distance < 1.0) {
                // Proximity: covered
                if (mProximityWakeTimer != null) {
                    mProximityWakeTimer.cancel();
                }
                // A near reading in the COVERED or COVERING state changes nothing, so repeated
                // near readings don't restart the 5 second timer.
                if (mProximityState == PROXIMITY_STATE_AWAKE) {
                    // Start listening for cover timeout to trigger an event
                    mProximityState = PROXIMITY_STATE_COVERING;
                    mProximityCoverTimer.start();
                } else if (mProximityState == PROXIMITY_STATE_WAKING) {
                    // Covered again
                    mProximityState = PROXIMITY_STATE_COVERED;
                }

            } else {
                // Proximity: woken
                if (mProximityCoverTimer != null) {
                    mProximityCoverTimer.cancel();
                }
                // A far reading in AWAKE or WAKING leaves the state alone, so the wake timer is
                // not restarted.
                if (mProximityState == PROXIMITY_STATE_COVERED) {
                    // Start listening for wake timeout to trigger an event
                    mProximityState = PROXIMITY_STATE_WAKING;
                    mProximityWakeTimer.start();
                } else if (mProximityState == PROXIMITY_STATE_COVERING) {
                    // Awake again
                    mProximityState = PROXIMITY_STATE_AWAKE;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

}
