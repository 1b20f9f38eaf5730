package com.talvario.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talvario.sdk.types.FleetSchedule;
import com.talvario.sdk.types.RecordingSchedule;
import com.talvario.sdk.types.ServiceConstants;
import com.talvario.sdk.util.GsonHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The fleet recording schedule: weekly off-duty (standby) periods, fetched by
 * AppServerRecordingScheduleTask and stored as RECORDING_SCHEDULE_JSON. An alarm at the end of the
 * current period wakes AutoStartReceiver with ACTION_RECORDING_SCHEDULE_PERIOD_ENDED.
 */
public class FleetScheduleManager {
    private static final String TAG = "FleetScheduleManager";
    public static final String ACTION_PERIOD_ENDED = "com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED";
    private static final long WEEK_MS = TimeUnit.DAYS.toMillis(7);

    public static FleetScheduleManager instance;
    public final CoreEnv env;
    /** Time of the armed period-end alarm, 0 when none is armed. */
    public long alarmTs = 0;

    public FleetScheduleManager(CoreEnv env) {
        this.env = env;
    }

    public static synchronized FleetScheduleManager get(Context context) {
        if (instance == null) {
            instance = new FleetScheduleManager(new DefaultCoreEnv(context.getApplicationContext()));
        }
        return instance;
    }

    /** True for a fleet user inside a standby period of the schedule. */
    public boolean isOffDuty() {
        if (!env.getConfiguration().isFleetUser()) {
            return false;
        }
        FleetSchedule schedule = getSchedule();
        updateAlarm(schedule);
        return schedule != null && schedule.inStandby;
    }

    /** The current period, or null without a stored schedule. */
    public FleetSchedule getSchedule() {
        return getSchedule(System.currentTimeMillis());
    }

    public FleetSchedule getSchedule(long now) {
        String json = env.getSp().getString("RECORDING_SCHEDULE_JSON", null);
        if (json == null) {
            return null;
        }
        RecordingSchedule schedule;
        try {
            schedule = GsonHelper.getGson().fromJson(json, RecordingSchedule.class);
        } catch (Exception e) {
            CLog.e(TAG, "bad schedule " + json, e);
            return null;
        }
        if (schedule == null || schedule.standbyTime == null || schedule.standbyTime.isEmpty()) {
            return null;
        }
        long nextStart = -1;
        for (RecordingSchedule.StandbyTime period : schedule.standbyTime) {
            long start = occurrence(period.start, now, false);
            long end = start < 0 ? -1 : occurrence(period.end, start, true);
            if (end < 0) {
                continue;
            }
            if (now >= start && now < end) {
                return new FleetSchedule(true, new Date(end));
            }
            long next = occurrence(period.start, now, true);
            if (nextStart < 0 || next < nextStart) {
                nextStart = next;
            }
        }
        return new FleetSchedule(false, nextStart < 0 ? null : new Date(nextStart));
    }

    /**
     * Weekly time such as "FRI 18:00": its last occurrence at or before ts, or with next its first
     * occurrence after ts; -1 if unreadable.
     */
    private static long occurrence(String weekTime, long ts, boolean next) {
        if (weekTime == null) {
            return -1;
        }
        Calendar spec = Calendar.getInstance();
        try {
            spec.setTime(new SimpleDateFormat("EEE HH:mm", Locale.US).parse(weekTime.trim()));
        } catch (ParseException e) {
            CLog.w(TAG, "unreadable schedule time " + weekTime, null);
            return -1;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        c.set(Calendar.DAY_OF_WEEK, spec.get(Calendar.DAY_OF_WEEK));
        c.set(Calendar.HOUR_OF_DAY, spec.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, spec.get(Calendar.MINUTE));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long t = c.getTimeInMillis();
        while (next ? t <= ts : t > ts) {
            t += next ? WEEK_MS : -WEEK_MS;
        }
        while (next ? t - WEEK_MS > ts : t + WEEK_MS <= ts) {
            t += next ? -WEEK_MS : WEEK_MS;
        }
        return t;
    }

    /** Fetches the schedule from the server (blocking) and re-arms the alarm. */
    public void refresh() {
        AppServerRecordingScheduleTask task = new AppServerRecordingScheduleTask(env.getContext());
        CLog.i(TAG, null, "refresh status=" + task.makeRequest(), null);
        FleetSchedule schedule = getSchedule();
        updateAlarm(schedule);
        broadcastChange(schedule);
    }

    /** Drops the stored schedule and its alarm, e.g. on logout or when the schedule is turned off. */
    public void clear() {
        CLog.i(TAG, null, "clear", null);
        env.getSp().edit().remove("RECORDING_SCHEDULE_JSON").apply();
        updateAlarm(null);
        broadcastChange(null);
    }

    /** Tells the recording service (TelematicsManager) to redisplay its state. */
    private void broadcastChange(FleetSchedule schedule) {
        Intent intent = new Intent(ServiceConstants.ACTION_RECORDING_SCHEDULE_CHANGED);
        intent.putExtra(ServiceConstants.EXTRA_RECORDING_SCHEDULE_END_TS, schedule == null || schedule.endTime == null ? 0L : schedule.endTime.getTime());
        intent.putExtra(ServiceConstants.EXTRA_RECORDING_SCHEDULE_IN_STANDBY, schedule != null && schedule.inStandby);
        env.getLocalBroadcastManager().sendBroadcast(intent);
    }

    private synchronized void updateAlarm(FleetSchedule schedule) {
        long ts = (schedule == null || schedule.endTime == null || !env.getConfiguration().isFleetUser())
                ? 0 : schedule.endTime.getTime();
        if (ts == alarmTs) {
            return;
        }
        AlarmManager am = (AlarmManager) env.getContext().getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            CLog.e(TAG, "Alarm manager does not exist");
            return;
        }
        Intent intent = new Intent(env.getContext(), AutoStartReceiver.class);
        intent.setAction(ACTION_PERIOD_ENDED);
        PendingIntent pi = PendingIntent.getBroadcast(env.getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        if (ts > 0) {
            CLog.i(TAG, null, "period ends at " + new Date(ts), null);
            am.set(AlarmManager.RTC_WAKEUP, ts, pi);
        }
        alarmTs = ts;
    }
}
