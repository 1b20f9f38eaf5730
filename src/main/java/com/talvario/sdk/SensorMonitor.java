/*
 * Checks whether one hardware sensor type actually produces changing readings, and records a
 * device failure event for the accelerometer or gyroscope when it does not. The second call to
 * requestSampling starts a sampling burst: it stamps samplingStartMs and registers the listener.
 * onSensorChanged counts samples, flags motion when any axis differs from the previous reading,
 * and unregisters after 30 seconds. At onTripStop, once 10 minutes have passed since sampling
 * began, no samples or no motion counts as a failure.
 */
package com.talvario.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.talvario.sdk.tuple.DeviceEvent;

public class SensorMonitor implements SensorEventListener {

    /**
     * Null when there is no sensor manager or no default sensor of the type, and every trip then
     * ends in a failure state.
     */
    public final Sensor sensor;
    public final int sensorType;
    public final DeviceEventsManager deviceEvents;
    public final SensorManager sensorManager;
    /**
     * Zero means sampling has never started; reset leaves this value unchanged.
     */
    public long samplingStartMs = 0; // elapsedRealtime reported at monitoring start
    public int sampleCount = 0;
    public int listenerRequests = 0;
    public boolean motionDetected = false;
    /**
     * The previous values start at zero, so a first reading with any non-zero axis counts as
     * motion.
     */
    public float lastX = 0;
    public float lastY = 0;
    public float lastZ = 0;

    public SensorMonitor(Context context, int type, DeviceEventsManager deviceEvents) {
        this.sensorType = type;
        this.deviceEvents = deviceEvents;
        Sensor monitoredSensor = null;
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                CLog.e("SensorMonitor", "Cannot access SensorManager");
                return;
            }

            monitoredSensor = sensorManager.getDefaultSensor(type);
            if (monitoredSensor == null) {
                CLog.e("SensorMonitor", "Cannot access sensor " + type);
            }
        } finally {
            // set even in case of exception
            this.sensor = monitoredSensor;
        }
    }

    /**
     * Returns -1 for failure or a missing sensor, 1 for a working sensor, and 0 when fewer than 10
     * minutes have passed. Example: a start at 1000000 elapsed ms is judged from 1600000 onward.
     */
    private synchronized int getSamplingState() {
        if (sensor == null) {
            return -1;
        }
        if (samplingStartMs != 0 && getSamplingDurationMs() >= 600000 /*last 10 mins*/) {
            if (sampleCount <= 0 || !motionDetected) {
                // no samples or no motion - sensor failure
                return -1;
            }
            return 1;
        }
        return 0; // not sampled for long enough so far
    }

    /** @return length of current sampling period, or zero if not active
     */
    private long getSamplingDurationMs() {
        if (samplingStartMs <= 0) {
            return 0;
        }
        return (SystemClock.elapsedRealtime() - samplingStartMs);
    }

    /**
     * Starts sampling by registering the listener
     */
    private synchronized void startSampling() {
        CLog.i("SensorMonitor", null, "starting sampleCount=" + sampleCount, null);
        samplingStartMs = SystemClock.elapsedRealtime();
        setListening(true);
    }

    /** sampling starts on the second request
     */
    public void requestSampling() {
        // Only the exact second request starts sampling; later requests do nothing until reset
        // sets the count back to zero.
        if (++listenerRequests == 2) {
            startSampling();
        }
    }

    public synchronized void reset() {
        sampleCount = 0;
        motionDetected = false;
        listenerRequests = 0;
    }

    public synchronized void onTripStop() {
        int state = getSamplingState();
        CLog.v("SensorMonitor", "onTripStop " + sensorType + " " + state);
        // A missing sensor also yields -1, so it is reported here as a failure of its type.
        if (state == -1) {
            // fail
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                CLog.w("SensorMonitor", "onTripStop ACCEL_FAILURE, trip duration="+getSamplingDurationMs(), null);
                deviceEvents.record(DeviceEvent.ACCEL_FAILURE);
            } else if (sensorType == Sensor.TYPE_GYROSCOPE) {
               CLog.w("SensorMonitor", "onTripStop GYRO_FAILURE, trip duration="+getSamplingDurationMs(), null);
                deviceEvents.record(DeviceEvent.GYRO_FAILURE);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y =  event.values[1];
        float z =  event.values[2];
        long now = SystemClock.elapsedRealtime(); // since boot
        synchronized (this) {
            sampleCount++;
            // Any change on any axis between consecutive readings marks the sensor as working.
            if (x != lastX || y != lastY || z != lastZ) {
                motionDetected = true;
            }

            // Unregisters once more than 30 seconds have passed since the start; samples delivered
            // before unregistration takes effect are still counted.
            if (samplingStartMs+30000/*30 seconds*/ < now) { // no point continuing...
                setListening(false);
            }
        }
        // do these calls without holding lock
        lastX = x;
        lastY = y;
        lastZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // ignore
    }

    private void setListening(boolean on) {
        if (on) {
            // Registers at the normal delay rate; registration is the only thing that causes
            // onSensorChanged calls.
            sensorManager.registerListener(this,
                    sensor,
                    SensorManager.SENSOR_DELAY_NORMAL
            );
        } else {
            sensorManager.unregisterListener(this,
                    sensor);
        }
    }
}
