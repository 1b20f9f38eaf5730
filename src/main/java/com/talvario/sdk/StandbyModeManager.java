/*
 * Tracks a timed standby period whose end timestamp lives in shared preferences; isInStandby
 * reports only whether that key exists. setStandbyMinutes starts or clears standby: it stores or
 * removes the end time, shows or hides the standby notification and sets or cancels a broadcast
 * alarm to StandbyModeReceiver. It then records a device event, re-bootstraps BgTripReceiver and
 * notifies local listeners. exitStandby takes the automatic path, removing the key and recording
 * STANDBY_OFF with method automatic, while get lazily creates a single shared instance.
 */
package com.talvario.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.Sp;

import app.text.TextHelper;

import java.util.HashMap;
import java.util.Map;

public class StandbyModeManager {
    public static StandbyModeManager instance;
    public final CoreEnv env;
    public final ServiceNotifier serviceNotificationManager;

    public StandbyModeManager(CoreEnv env, ServiceNotifier serviceNotificationManager) {
        this.env = env;
        this.serviceNotificationManager = serviceNotificationManager;
        long mswasStandby = getStandbyEndTime();
        long now = System.currentTimeMillis();
        // A stored end time more than 10 seconds in the past means the wakeup alarm was missed.
        if (mswasStandby > 0 && now - 10000 > mswasStandby) {
            CLog.w("StandbyModeManager", TextHelper.buildWithLong("Missed our wakeup alarm was=", mswasStandby, " now=").append(now).toString(), null);
            // Example: stored end 1,000,000 and now 1,015,000 gives 1,005,000 > 1,000,000, so
            // standby is cleared and a manual STANDBY_OFF event is recorded.
            setStandbyMinutes(0);
        }
    }

    /**
     * msend is an absolute wall-clock time in milliseconds; the pending alarm is always cancelled
     * first, so at most one standby alarm exists, and a value of 0 or less only cancels.
     */
    private void setAlarm(long msend) {
        AlarmManager am = (AlarmManager) this.env.getContext().getSystemService("alarm");
        // Without the alarm service neither the cancel nor a new alarm happens.
        if (am == null) {
            CLog.e("StandbyModeManager", "Alarm manager does not exist");
            return;
        }
        Intent intent = new Intent(this.env.getContext(), StandbyModeReceiver.class);
        intent.setAction("com.talvario.action.ACTION_STANDBY_MODE_ENDED");
        PendingIntent pi = PendingIntent.getBroadcast(this.env.getContext(), 0, intent, 268435456);
        am.cancel(pi);
        if (msend > 0) {
            CLog.i("StandbyModeManager", null, TextHelper.concatWithLong("setAlarm for ", msend), null);
            am.set(1, msend, pi);
        } else {
            CLog.i("StandbyModeManager", null, "cleared alarm (if one existed)", null);
        }
    }

    public static synchronized StandbyModeManager get(Context context) {
        StandbyModeManager standbyModeManager;
        synchronized (StandbyModeManager.class) {
            if (instance == null) {
                // The first caller's context builds the env and notifier used for the life of the
                // process.
                instance = new StandbyModeManager(new DefaultCoreEnv(context), ServiceNotifier.getInstance(context));
            }
            standbyModeManager = instance;
        }
        return standbyModeManager;
    }

    /**
     * Cancels only the wakeup alarm; the stored end time and the standby notification are left as
     * they are.
     */
    public void deregisterDevice() {
        CLog.d("StandbyModeManager", "deregisterDevice");
        setAlarm(0L);
    }

    public void exitStandby() {
        long mswasStandby;
        long now = System.currentTimeMillis();
        mswasStandby = this.env.getSp().getLong("com.talvario.drivewell.PREF_STANDBY_END_TIME", 0L);
        CLog.i("StandbyModeManager", null, TextHelper.buildWithLong("exiting standby mode at ", now, ", supposed to exit at ").append(mswasStandby).toString(), null);
        // A missing end time is logged but the exit still removes the key, records the event,
        // hides the notification and broadcasts.
        if (mswasStandby == 0) {
            CLog.w("StandbyModeManager", "recordExit: did not think we were in standby mode", null);
        }
        this.env.getSp().edit().remove("com.talvario.drivewell.PREF_STANDBY_END_TIME").apply();
        DeviceEventTuple event = buildDeviceEventTuple(DeviceEvent.STANDBY_OFF, "automatic", null);
        this.env.getEventsManager().record(event);
        this.serviceNotificationManager.hide(ServiceNotificationType.STANDBY_MODE);
        Intent intent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
        this.env.getLocalBroadcastManager().sendBroadcast(intent);
    }

    public long getStandbyEndTime() {
        return Sp.get().getLong("com.talvario.drivewell.PREF_STANDBY_END_TIME", 0L);
    }

    public boolean isInStandby() {
        return Sp.get().contains("com.talvario.drivewell.PREF_STANDBY_END_TIME");
    }

    public void setStandbyMinutes(int minutes) {
        long millisecondDuration;
        DeviceEventTuple event = null;
        CLog.i("StandbyModeManager", null, "setStandbyMinutes duration=" + minutes, null);
        DeviceEvent deviceEvent = null;
        String method = "manual";
        if (minutes > 0) {
            // Example: 30 minutes with Clock.now at 1,000,000 gives 1,000,000 + 1,800,000 =
            // 2,800,000 ms as the stored end and alarm time.
            millisecondDuration = minutes * 60000L + Clock.now();
            this.env.getSp().edit().putLong("com.talvario.drivewell.PREF_STANDBY_END_TIME", millisecondDuration).apply();
            this.serviceNotificationManager.display(ServiceNotificationType.STANDBY_MODE, minutes);
            setAlarm(millisecondDuration);
            if (CmtService.isInDrive()) {
                DriveDetectorType activeDriveDetector = this.env.getConfiguration().getActiveDriveDetector();
                // Only the PHONE_ONLY detector lets standby stop an active drive by broadcasting a
                // STANDBY stop tuple; with any other detector the trip continues and a warning is
                // logged.
                if (activeDriveDetector != DriveDetectorType.PHONE_ONLY) {
                    CLog.w("StandbyModeManager", "setStandbyMinutes not ending trip because " + activeDriveDetector + " drive detector", null);
                } else {
                    StartStopTuple tuple = StartStopTuple.getStop(DriveStartStopMethod.STANDBY);
                    Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
                    intent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
                    this.env.getLocalBroadcastManager().sendBroadcast(intent);
                }
            }
            deviceEvent = DeviceEvent.STANDBY_ON;
        } else {
            // STANDBY_OFF is recorded only if standby was actually set, so clearing when not in
            // standby records nothing but still hides the notification and cancels the alarm.
            if (this.env.getSp().contains("com.talvario.drivewell.PREF_STANDBY_END_TIME")) {
                this.env.getSp().edit().remove("com.talvario.drivewell.PREF_STANDBY_END_TIME").apply();
                deviceEvent = DeviceEvent.STANDBY_OFF;
            }
            this.serviceNotificationManager.hide(ServiceNotificationType.STANDBY_MODE);
            millisecondDuration = 0;
            setAlarm(0L);
        }
        if (deviceEvent != null) {
            // end_ts is added only on the start path, because millisecondDuration is 0 after
            // clearing.
            event = buildDeviceEventTuple(deviceEvent, method, millisecondDuration > 0 ? Long.valueOf(millisecondDuration) : null);
        }
        if (event != null) {
            this.env.getEventsManager().record(event);
        }
        // Runs on both the start and clear paths, after the preference and alarm changes.
        BgTripReceiver.bootstrap("StandbyModeManager", this.env.getContext());
        Intent intent2 = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
        this.env.getLocalBroadcastManager().sendBroadcast(intent2);
    }

    public DeviceEventTuple buildDeviceEventTuple(DeviceEvent event, String method, Long end_ts) {
        // The details map always carries method and carries end_ts only when a non-null end time
        // is given.
        Map<String, Object> details = new HashMap<>();
        details.put("method", method);
        if (end_ts != null) {
            details.put("end_ts", end_ts);
        }
        return new DeviceEventTuple(event, details);
    }
}
