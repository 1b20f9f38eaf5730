/*
 * Downloads the drive recording schedule and keeps the raw response body in shared preferences
 * under RECORDING_SCHEDULE_JSON. The parsed RecordingSchedule only decides which branch runs. An
 * absent or empty schedule removes the stored key. A schedule whose body matches the stored text
 * exactly skips the write. Every path through handleResult returns SUCCESS.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.RecordingSchedule;
import com.talvario.sdk.util.Sp;
import com.google.gson.reflect.TypeToken;

/**
 * {@link AppServerTask} subclass to grab the recording schedule.
 */
public class AppServerRecordingScheduleTask extends AppServerTask<Void, RecordingSchedule> {

    public AppServerRecordingScheduleTask(Context context) {
        super(context, null, null, new TypeToken<RecordingSchedule>() {}.getType(), TAG);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private static final String TAG = "AppServerRecordingScheduleTask";

    @Override
    public String getPath() {
        return "/mobile/v3/get_drive_recording_schedule";
    }

    @Override
    public void handleNetworkError(NetworkException ne) {
        CLog.w(TAG, "failed, code=" + code, null);
    }

    @Override
    public NetworkResultStatus handleResult(RecordingSchedule schedule) {
        CLog.v(TAG, "schedule=" + schedule);
        SharedPreferences prefs = Sp.get();
        // A null schedule, a null standbyTime and an empty standbyTime all count as no schedule.
        if (schedule == null || null == schedule.standbyTime || schedule.standbyTime.size() == 0) {
            CLog.v(TAG, "no schedule");

            // The editor is opened only when a stored schedule exists, so an empty reply with
            // nothing stored writes nothing.
            if (prefs.contains("RECORDING_SCHEDULE_JSON")) {
                CLog.i(TAG, null, "clearing existing schedule", null);
                SharedPreferences.Editor ed = prefs.edit();
                ed.remove("RECORDING_SCHEDULE_JSON");
                ed.apply();
            }
        } else {
            // the raw response body is stored as the schedule
            String recordingScheduleJson = responseBody;
            boolean rescheduleRequired = true;
            String existingSchedule = prefs.getString("RECORDING_SCHEDULE_JSON", null);
            // The comparison is on raw text, so a body that differs only in whitespace or field
            // order still counts as changed and is rewritten.
            if (existingSchedule != null && existingSchedule.equals(recordingScheduleJson)) {
                CLog.d(TAG, "recording schedule unchanged");
                rescheduleRequired = false;
            }

            if (rescheduleRequired) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("RECORDING_SCHEDULE_JSON", recordingScheduleJson);
                // apply() commits asynchronously, so the new value is visible in prefs at once but
                // may reach disk later.
                ed.apply();
                CLog.i(TAG, null, "updated recording schedule", null);
            }
        }

        return NetworkResultStatus.SUCCESS;
    }
}
