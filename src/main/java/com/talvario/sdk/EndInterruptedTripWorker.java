/*
 * A WorkManager worker that ends a drive left unfinished, given the drive id in its input data. It
 * first checks that the id still names the newest visible unended drive and that this drive is not
 * being recorded again. If so, it pushes an interrupted stop record, asks TickUploader to upload
 * the trip and stamps end_ts. A failed check returns failure. An exception after the input is read
 * is logged and still ends in success.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.reflect.TypeToken;

/** Ends an interrupted trip that was not resumed: pushes an interrupted stop, uploads the trip
 * and sets the end timestamp */
public class EndInterruptedTripWorker extends Worker {

    public final Context appContext;

    public EndInterruptedTripWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context.getApplicationContext();
    }

    /**
     * For driveIdToEnd "abc" this returns "EndIntTripWorker-abc".
     */
    public static @NonNull String getLogTag(@NonNull String driveIdToEnd) {
        return String.format("%1$s-%2$s", "EndIntTripWorker", driveIdToEnd);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Initialisation runs before any DriveDb, Fe or TickUploader access in this worker.
        Sdk.init(appContext, "EndIntTripWorker");
        @Nullable String driveId = getInputData().getString("DRIVE_ID_DATA_KEY");
        try {
            CLog.i("EndIntTripWorker", null, "doWork driveId=" + driveId + " Worker id: " + getId(), null);
            if (driveId == null || driveId.isEmpty()) {
                CLog.e("EndIntTripWorker", "Invalid driveId: " + driveId);
                return Result.failure();
            }

            //Verify if driveId matches the interrupted trip id from db
            @Nullable RecordingDrive interruptedDrive = DriveDb.get(appContext).getInterruptedDrive();
            // Fails when nothing is interrupted or when a different drive is now the newest
            // unended one.
            if (interruptedDrive == null || !interruptedDrive.driveId.equals(driveId)) {
                CLog.i("EndIntTripWorker", null, "driveId=" + driveId + " no longer marked as interrupted", null);
                return Result.failure();
            }

            // Check whether the trip is being recorded again
            @Nullable TripSummary recordingDriveSummary = DriveDb.get(appContext).getRecordingDriveSummary();
            // All three conditions must hold to stop here. A drive that the database shows as
            // recording while CmtService.isInDrive is false still gets ended.
            if (recordingDriveSummary != null && recordingDriveSummary.driveId.equals(driveId) && CmtService.isInDrive()) {
                CLog.i("EndIntTripWorker", null, "doWork driveId=" + driveId + " was resumed", null);
                return Result.failure();
            }
            CLog.i("EndIntTripWorker", null, "doWork driveId=" + driveId + " was not resumed, so ending now", null);
            StartStopTuple interruptedStop = StartStopTuple.getInterruptedStop(driveId);
            // The explicit TypeToken gives Gson the declared StartStopTuple type for serialising.
            Fe.get(appContext).pushJSON("start_stop", GsonHelper.getGson().toJson(interruptedStop, new TypeToken<StartStopTuple>() {}.getType()));

            // Explicitly upload the interrupted trip.
            TickUploader.get(appContext).uploadInterruptedTrip(driveId);

            ContentValues cv = new ContentValues();
            cv.put("end_ts", Clock.now());
            CLog.d("EndIntTripWorker", "updating ");
            // Stamps every row whose end_ts is 0, not only driveId.
            DriveDb.get(appContext).getDb().update("pending_drives", cv, "end_ts = 0", null);
        } catch (Exception e) {
            // The exception is not rethrown, so the result below is success and the work is not
            // retried.
            CLog.e("EndIntTripWorker", "doWork driveId=" + driveId, e);
        }
        return Result.success();
    }

    @Override
    public void onStopped() {
        CLog.w("EndIntTripWorker", "onStopped Worker id: " + getId(), null);
    }
}
