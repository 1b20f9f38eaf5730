/*
 * Looks once per instance for a drive recording that DriveDb reports as interrupted. A restartable
 * drive has its pending table cleaned and gets a delayed WorkManager job that runs
 * EndInterruptedTripWorker for that drive id. A drive that cannot restart is closed at once: a
 * TRIP_INTERRUPTED device event is recorded, the pending table is cleaned and an interrupted stop
 * tuple is written. End-trip work is keyed by a tag derived from the drive id, so scheduling again
 * replaces it and cancelEndTrip removes it.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Checks once for a drive that was interrupted, and either schedules its end or records it as stopped.
 */
@SuppressLint("StaticFieldLeak")
public class InterruptedTripManager {

    public static InterruptedTripManager instance;

    public final Context context;
    public final DeviceEventsManager deviceEvents;
    /**
     * Guards checkInterruptedTrip so the lookup runs at most once for this instance.
     */
    public boolean checkedForTrip = false;

    public InterruptedTripManager(Context mc) {
        this.context = mc;
        deviceEvents = DeviceEventsManager.getInstance(mc);
    }

    synchronized public static InterruptedTripManager getInstance(Context mc) {
        if (instance == null) {
            CLog.d("InterruptedTripManager", "get");
            // Only the application context is kept in the static instance.
            instance = new InterruptedTripManager(mc.getApplicationContext());
        }
        return instance;
    }

    public void checkInterruptedTrip() {
        // The flag is tested and set under the lock so that two concurrent callers cannot both
        // proceed; the database work after it runs outside the lock.
        synchronized (this) {
            if (checkedForTrip) {
                CLog.v("InterruptedTripManager", "already checked");
                return;
            }
            checkedForTrip = true;
        }
        DriveDb driveDb = DriveDb.get(context);
        RecordingDrive lastRecording = driveDb.getInterruptedDrive();
        if (lastRecording != null) {
            if (lastRecording.isRestartable()) {
                //give it a maximum time window to be restartable
                int max_minutes = Sp.getPreferenceAsPositiveInteger(Sp.get(), 10, "is_restartable_max_minutes", "10");
                long timeSinceUpdate = Clock.now() - lastRecording.lastUpdateTs;
                // wait the remaining window plus a 15 second margin
                long waitTime =  max_minutes * 60*1000 - timeSinceUpdate  +15000L;
                CLog.d("InterruptedTripManager","Found restartable trip "+ StringUtils.getShortenedString(lastRecording.driveId) + " waiting " + max_minutes +"m");
                CLog.d("InterruptedTripManager", "Time elapsed since last update=" + timeSinceUpdate);
                driveDb.cleanPendingTable(lastRecording);
                scheduleEndTrip(lastRecording.driveId,(int)(waitTime /1000) /*seconds*/ );
            } else {
                deviceEvents.record(DeviceEvent.TRIP_INTERRUPTED);
                // Called with null here, while the restartable branch passes the drive itself.
                driveDb.cleanPendingTable(null);
                TupleWriter.writeStartStop(context, StartStopTuple.getInterruptedStop(lastRecording.driveId));
            }
        } else {
            CLog.i("InterruptedTripManager",null,"No restartable trip found",null);
        }
    }

    synchronized public EnqueuedWorkRequest scheduleEndTrip(final String driveId, final int delaySeconds) {
        CLog.i("InterruptedTripManager", null, "schedule "+driveId+" delay="+delaySeconds, null);
        String tag = EndInterruptedTripWorker.getLogTag(driveId);

        WorkManager workManager = WorkManager.getInstance(context);
        // Both the cancel and the REPLACE enqueue below use the same unique name, so afterwards at
        // most one end-trip job exists per drive.
        workManager.cancelUniqueWork(tag);

        WorkRequest.Builder<?, ?> builder = new OneTimeWorkRequest.Builder(EndInterruptedTripWorker.class);

        builder.setInitialDelay(delaySeconds, TimeUnit.SECONDS);
        // Failed runs retry with exponential backoff starting at 30 seconds.
        builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS);
        Map<String, Object> dataMap = new HashMap<>();
        // The worker reads the drive id from its input data under this key.
        dataMap.put("DRIVE_ID_DATA_KEY", driveId);
        Data inputData = new Data.Builder().putAll(dataMap).build();
        builder.setInputData(inputData);

        OneTimeWorkRequest workRequest = (OneTimeWorkRequest)builder.build();
        // replaces any end-trip work already scheduled for this drive
        Operation operation = workManager.enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, workRequest);

        // Returns the request id together with the enqueue operation so callers can follow the
        // job.
        return new EnqueuedWorkRequest(workRequest.getId(), operation);
    }

    /**
     * Uses the context passed in for WorkManager, not the stored one.
     */
    synchronized public void cancelEndTrip(Context context, String driveId) {
        WorkManager.getInstance(context).cancelUniqueWork(EndInterruptedTripWorker.getLogTag(driveId));
    }
}
