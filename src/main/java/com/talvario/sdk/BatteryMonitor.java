/*
 * Tracks the phone battery in order to decide whether drive recording may run and to estimate how
 * fast the battery drains. readBatteryTuple reads the sticky ACTION_BATTERY_CHANGED intent, brings
 * the cached OS low-battery flag in line with it, and keeps an unplugged reference point (a level
 * and a timestamp) in shared preferences. getBatteryDrainRate later compares the current level
 * with that point. checkBatteryOk and broadcastBatteryStatus combine a reading with the configured
 * minimum level and power-save mode and send a local ACTION_BATTERY_STATUS broadcast. pointLock
 * serialises access to the reference point, and the instance monitor guards phoneBatteryLow.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.tuple.BatteryTuple;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.Sp;

import app.text.TextHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BatteryMonitor {
    private static final String TAG = "BatteryMonitor";
    public final Context context;
    /**
     * Makes the two preference keys for the reference point read and write as a pair, so no caller
     * sees a level from one point and a timestamp from another.
     */
    public final Object pointLock = new Object();
    /**
     * Filled lazily by get(), but the constructor is public, so other instances can also exist.
     */
    public static BatteryMonitor instance;
    public final DeviceEventsManager deviceEvents;
    /**
     * Starts as false, so a first report of "not low" records no event in setPhoneBatteryLow.
     */
    public Boolean phoneBatteryLow = false; // low-battery state reported by the OS
    /**
     * Both stay null until the first checkBatteryOk(true), which makes that first call always
     * record events and broadcast.
     */
    public Boolean recordingOk = null;
    public Boolean lastBatteryOk = null;

    public BatteryMonitor(Context context) {
        this.context = context.getApplicationContext();
        deviceEvents = DeviceEventsManager.getInstance(this.context);
    }

    /**
     * The method is synchronized so that concurrent first callers share a single instance.
     */
    public static synchronized BatteryMonitor get(Context context) {
        if (instance == null) {
            instance = new BatteryMonitor(context);
        }
        return instance;
    }

    public void broadcastBatteryStatus() {
        BatteryTuple tuple = readBatteryTuple();
        // The level is checked as raw EXTRA_LEVEL without dividing by EXTRA_SCALE; a null tuple or
        // a level outside 0..100 sends nothing.
        if (tuple == null || tuple.level < 0 || tuple.level > 100) {
            TextHelper.logWarnObject("ignoring bogus battery changed reading=", tuple, TAG, null);
            return;
        }

        // The tuple is written before the broadcast, even when recording turns out to be
        // disallowed.
        TupleWriter.writeBatteryTuple(tuple);

        boolean isRecordingAllowed = isRecordingAllowed(tuple);
        // Power-save mode turns recording off even when the battery level alone would allow it.
        boolean isRecording = isRecordingAllowed && !tuple.powerSave;
        CLog.v(TAG, "sending intent: batteryOk=" + isRecording);
        // Unlike checkBatteryOk, this broadcasts every time, with no comparison against the
        // previous state.
        Intent intent = new Intent("action.ACTION_BATTERY_STATUS");
        intent.putExtra("extra.EXTRA_IS_RECORDING_ACTIVE", isRecording);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public synchronized void setPhoneBatteryLow(boolean isLow) {
        // An event is recorded only when the flag changes. For example, going from false to true
        // records DEVICE_LOW_BATTERY, and a repeated true records nothing.
        if ((phoneBatteryLow == null) || (isLow != phoneBatteryLow)) {
            CLog.i(TAG, null, "setPhoneBatteryLow " + phoneBatteryLow + "->" + isLow, null);
            deviceEvents.record(new DeviceEventTuple(isLow ? DeviceEvent.DEVICE_LOW_BATTERY : DeviceEvent.DEVICE_OKAY_BATTERY));
            this.phoneBatteryLow = isLow;
        }
    }

    public BatteryTuple readBatteryTuple() {
        // Passing a null receiver returns the current sticky battery intent without registering
        // anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            CLog.w(TAG, "read: could not access battery state", null);
            return null;
        }
        // Missing integer extras default to 0, present defaults to false, and tech may be null.
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL,0);
        int health = battery.getIntExtra(BatteryManager.EXTRA_HEALTH,0);
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED,0);
        boolean present = battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE,0);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS,0);
        String tech = battery.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        int temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        int voltage = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        // Starts from the flag cached on the singleton from get(), not on this instance.
        boolean battery_low =  get(context).isPhoneBatteryLow();
        // From API 28 the intent carries the OS low-battery flag. When it disagrees with the
        // cache, the OS value wins and is recorded as an event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && battery.hasExtra(BatteryManager.EXTRA_BATTERY_LOW)) {
            boolean battery_low_at_os = battery.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false);
            if (battery_low == battery_low_at_os) {
                // already in sync with the OS
            } else {
                CLog.w(TAG, "Battery intent reported battery_low=" + battery_low_at_os, null);
                setPhoneBatteryLow(battery_low_at_os);
                battery_low = battery_low_at_os;
            }
        } else {
            // Older devices have no OS flag, so this branch can only clear a cached low state,
            // once the level rises above 15. For example, a low flag with level 16 is cleared,
            // while level 15 keeps it.
            final int level_okay = 15;
            if (battery_low && level > level_okay) {
                CLog.w(TAG, "Setting battery_low false. Level=" + level, null);
                setPhoneBatteryLow(false);
                battery_low = false;
            }
        }
        boolean powerSave = BatteryOptimizationUtils.isInPowerSave(context);
        // Keep the unplugged reference point; drop it while charging
        if (plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS
                || plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            // AC, wireless and USB charging discard the reference point. Any other plugged value,
            // including 0, saves one, and saveBatteryPoint keeps only the first, so the point
            // marks the first unplugged reading after charging.
            discardBatteryPoint();
        } else {
            saveBatteryPoint(level);
        }

        // The constructor takes scale before present, which is not the order in which they were
        // read above.
        return new BatteryTuple(
                level, health, plugged, scale, present, status, tech,
                temperature, voltage, battery_low, powerSave
        );
    }

    public void discardBatteryPoint() {
        synchronized (this.pointLock) {
            // A value of -1 means the key is absent.
            int level = Sp.get(context).getInt("battery_state_since_last_unplugged", -1);
            long timestamp = Sp.get(context).getLong("battery_epoch_timestamp_since_last_unplugged", -1);
            // Writes only when something is stored. apply() commits asynchronously.
            if(level != -1 || timestamp != -1){
                CLog.di(TAG, "discardBatteryPoint", "Discarding existing battery point at level: " + level + " at time: "  + new Date(timestamp), null);
                SharedPreferences.Editor editor = Sp.get(context).edit();
                editor.remove("battery_state_since_last_unplugged");
                editor.remove("battery_epoch_timestamp_since_last_unplugged");
                editor.apply();
            }
        }
    }

    /**
     * Returns the number of battery levels lost per hour since the unplugged reference point,
     * rounded to four decimals, or -1 when there is no reference point, less than an hour has
     * passed, the battery cannot be read, the phone is charging, or the level has risen.
     */
    public double getBatteryDrainRate() {
        // Get the battery state since last unplugged
        int levelAtLastUnplugged = -1;
        long timestampAtLastUnplugged = -1;
        // Reads both keys under pointLock so a concurrent save or discard cannot produce a
        // mismatched pair.
        synchronized (pointLock) {
            levelAtLastUnplugged = Sp.get(context).getInt("battery_state_since_last_unplugged", -1);
            timestampAtLastUnplugged = Sp.get(context).getLong("battery_epoch_timestamp_since_last_unplugged", -1);
        }
        if( levelAtLastUnplugged == -1 || timestampAtLastUnplugged == -1){
            CLog.di(TAG, "getBatteryDrainRate","No valid reference point to calculate drain rate from", null);
            return -1;
        }
        // Require at least an hour between the reference point and now
        long minuteInterval = 60 * 1000;
        // 60 minutes, in milliseconds.
        long minTimeToCalculateAt = 60 * minuteInterval;
        long timeNow = Clock.now();
        long timeSince = timeNow - timestampAtLastUnplugged;
        // For example, a point stored 40 minutes ago gives -1.
        if( timeSince < minTimeToCalculateAt){
            CLog.di(TAG, "getBatteryDrainRate", "Not enough time passed to calculate battery drain rate", null);
            return -1;
        }
        // Read the battery level
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            CLog.di(TAG, "getBatteryDrainRate","rate: could not access battery state", null);
            return -1;
        }
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED,0);
        boolean charging = (plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS
                || plugged == BatteryManager.BATTERY_PLUGGED_USB);
        // While charging, this returns -1 and leaves the reference point in place;
        // readBatteryTuple is what discards it.
        if (charging) {
            CLog.di(TAG, "getBatteryDrainRate", "cannot calculate battery drain rate when plugged in", null);
            return -1;
        }
        int currentLevel = battery.getIntExtra(BatteryManager.EXTRA_LEVEL,0);

        // Calculate the drain rate in battery levels per hour
        int levelChange = currentLevel - levelAtLastUnplugged;
        // The clock is read again here, and the difference is held as a double for the division
        // below.
        double elapsed = Clock.now() - timestampAtLastUnplugged;
        // A rise in level since the point, or a clock that has moved back behind the stored
        // timestamp, yields -1.
        if(levelChange > 0 || elapsed < 0){
            return -1;
        }
        long hourInMillis = 60 * 60 * 1000;
        // levelChange is zero or negative, so multiplying by the negated hour gives a positive
        // value. For example, a point at 80 and a current level of 70 after two hours gives -10 *
        // -3,600,000 / 7,200,000 = 5.0 levels per hour.
        BigDecimal bdDrain = BigDecimal.valueOf(levelChange * -hourInMillis / elapsed);
        // HALF_UP to four places, for example 3.33335 becomes 3.3334.
        bdDrain = bdDrain.setScale(4, RoundingMode.HALF_UP);
        double val = bdDrain.doubleValue();

        CLog.di(TAG, "getBatteryDrainRate","Battery drain rate calculated to be " + val, null);
        return val;
    }

    /**
     * Records no events and sends no broadcasts, although readBatteryTuple may still update the
     * low flag and the reference point.
     */
    public boolean isBatteryOkToRecordDrive() {
        return checkBatteryOk(false);
    }

    public synchronized boolean isPhoneBatteryLow() {
        return phoneBatteryLow;
    }

    /**
     * The order of checks matters: any non-zero plugged value allows recording before the low flag
     * is looked at, so a charging phone that is flagged low still records.
     */
    public boolean isRecordingAllowed(BatteryTuple battery) {
        if (battery == null) {
            // something not right with the batterylevel measurement
            // return true to record anyways.
            return true;
        } else if (battery.plugged != 0) {
            // not discharging? allow recording
            return true;
        } else if (battery.low) {
            // the phone battery was reported low. stop recording.
            return false;
        } else if (battery.level < AppConfiguration.getConfiguration().getMinBatteryLevelToStartTrip()) {
            // level below the configured minimum to start a trip. stop recording.
            return false;
        }
        return true;
    }

    /**
     * Same checks as isRecordingAllowed except the OS low flag. The result drives the OKAY_BATTERY
     * and LOW_BATTERY events below.
     */
    public boolean isLevelOk(BatteryTuple battery) {
        if (battery == null) {
            // something not right with the batterylevel measurement
            // return true to record anyways.
            return true;
        } else if (battery.plugged != 0) {
            // not discharging? allow recording
            return true;
        } else if (battery.level < AppConfiguration.getConfiguration().getMinBatteryLevelToStartTrip()) {
            // level below the configured minimum to start a trip. stop recording.
            return false;
        }
        return true;
    }

    /**
     * Checks if recording is ok based on latest known batterylevel.
     * If sendIntent is set, records battery events and broadcasts an ACTION_BATTERY_STATUS intent on change,
     * saving the current state to detect future changes.
     */
    public boolean checkBatteryOk(boolean sendIntent) {
        // Reading the battery here can also update the low flag and the unplugged reference point.
        BatteryTuple battery = readBatteryTuple();
        if (battery == null) {
            // unable to read battery state to determine low state. be optimistic and record.
            return true;
        }

        boolean levelOk = isLevelOk(battery);

        if (sendIntent) {
            // The level event fires only when levelOk differs from the last recorded value, and it
            // carries the current level as a property.
            if (lastBatteryOk == null || lastBatteryOk != levelOk) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("level", battery.level);
                deviceEvents.record(new DeviceEventTuple(levelOk ? DeviceEvent.OKAY_BATTERY : DeviceEvent.LOW_BATTERY, properties));
                lastBatteryOk = levelOk;
            }
        }

        boolean isRecordingAllowed = isRecordingAllowed(battery);
        boolean isRecording = isRecordingAllowed && !battery.powerSave;

        if (sendIntent) {
            // Everything below runs only on a change. For example, a previous true followed by a
            // new false shows the notification and broadcasts false.
            if (recordingOk == null || isRecording != recordingOk) {
                CLog.i(TAG, null, "isBatteryOkToRecordDrive " + recordingOk + "->" + isRecording, null);

                // The notification follows isRecordingAllowed, not isRecording. A change caused
                // only by power-save mode therefore broadcasts false but cancels the notification.
                if(!isRecordingAllowed) {
                    ServiceNotifier.getInstance(context).display(ServiceNotificationType.SUSPENDED_LOW_BATTERY, -1);
                } else {
                    ServiceNotifier.getInstance(context).cancel(ServiceNotificationType.SUSPENDED_LOW_BATTERY);
                }

                Intent intent = new Intent("action.ACTION_BATTERY_STATUS");
                intent.putExtra("extra.EXTRA_IS_RECORDING_ACTIVE", isRecording);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                TupleWriter.writeBatteryTuple(battery);

                // Stored here so the next call compares against the state that was just broadcast.
                recordingOk = isRecording;

                // A second, extra-less broadcast tells listeners that state changed.
                Intent intent2 = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
            }
        }
        return isRecording;
    }

    /**
     * Keeps only the first point. Once a level and timestamp are stored, later calls leave them
     * unchanged until discardBatteryPoint clears them. The timestamp is taken before the lock is
     * acquired.
     */
    private void saveBatteryPoint(int level) {
        long timestamp = Clock.now();
        synchronized (this.pointLock) {
            int existingLevel = Sp.get(context).getInt("battery_state_since_last_unplugged", -1);
            long existingTimestamp = Sp.get(context).getLong("battery_epoch_timestamp_since_last_unplugged", -1);
            // If either key is missing, both are overwritten together.
            if(existingLevel == -1 || existingTimestamp == -1){
                // No value exists
                CLog.di(TAG, "saveBatteryPoint", "Saving battery point at " + level + " at time: "  + new Date(timestamp), null);
                SharedPreferences.Editor editor = Sp.get(context).edit();
                editor.putInt("battery_state_since_last_unplugged", level);
                editor.putLong("battery_epoch_timestamp_since_last_unplugged", timestamp);
                editor.apply();
            }
        }
    }
}
