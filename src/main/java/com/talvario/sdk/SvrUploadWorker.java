/*
 * Background work that rebuilds an alert from its input data (timestamp, mac string, optional JSON
 * location and beacon type code) and posts it to the app server once per run. The outcome becomes
 * a WorkManager result: success on a successful status, final failure on a 4xx code, and retry
 * otherwise, so WorkManager schedules transient errors again.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.SvrAlert;
import com.talvario.sdk.internal.types.SvrBeaconType;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import app.text.TextHelper;

public class SvrUploadWorker extends Worker {

    public final Context appContext;

    public SvrUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        appContext = context.getApplicationContext();
    }

    @Override
    public @NonNull ListenableWorker.Result doWork() {
        Sdk.init(appContext, "SvrUploadWorker");

        Data inputData = getInputData();

        final String mac = inputData.getString("mac");
        // Missing keys give -1 for ts and beacon and null for mac, and these values go into the
        // alert as they are.
        final long ts = inputData.getLong("ts", -1L);
        final int beaconType = inputData.getInt("beacon", -1);
        Location location = null;
        final String locationJson = inputData.getString("location");
        if (locationJson != null) {
            try {
                location = GsonHelper.getGson().fromJson(locationJson,
                        new TypeToken<Location>() {}.getType());
            } catch (JsonSyntaxException ex) {
                CLog.e("SvrUploadWorker", "Failed to parse location " + locationJson, ex);
            }
        }

        final SvrAlert alert = new SvrAlert(ts, mac, location, SvrBeaconType.getBeaconType(beaconType));
        CLog.i("SvrUploadWorker", null, "doWork ts=" + ts + " mac=" + mac + " loc=" + location
                + " beaconType=" + SvrBeaconType.getBeaconType(beaconType)
                + " sending " + alert + ".  Worker started with id: " + getId(),
                null);

        AppServerSVRTask task = new AppServerSVRTask(appContext, alert);
        NetworkResultStatus status = task.makeRequest();
        CLog.v("SvrUploadWorker", TextHelper.newBuilderWithObject("status=", status, " code=").append(task.getCode()).toString());
        if (status == NetworkResultStatus.SUCCESS) {
            return ListenableWorker.Result.success();
        } else if (task.getCode() >= 400 && task.getCode() < 500) {
            CLog.w("SvrUploadWorker", TextHelper.newBuilderWithObject("sent ", alert, " rejected, code=").append(task.getCode()).toString(), null);
            return new ListenableWorker.Result.Failure();
        } else {
            CLog.i("SvrUploadWorker", null, TextHelper.newBuilderWithObject("send ", alert, " transient network error, code=").append(task.getCode()).toString(), null);
            return new ListenableWorker.Result.Retry();
        }
    }

    @Override
    public void onStopped() {
        // Only logs the stop together with the work id.
        CLog.w("SvrUploadWorker", TextHelper.newBuilderFrom("Worker stopped with id: ").append(getId()).toString(), null);
    }
}
