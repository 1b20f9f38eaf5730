package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * The reliable end-of-trip location post queued by LiveTracker.scheduleReliableUpload. A failure
 * other than a client error is retried with the request's backoff.
 */
public class LiveTrackingUploadWorker extends Worker {
    private static final String TAG = "LiveTrackingUploadWorker";
    public final Context appContext;

    public LiveTrackingUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        appContext = context.getApplicationContext();
    }

    @Override
    public @NonNull ListenableWorker.Result doWork() {
        Sdk.init(appContext, TAG);
        CoreEnv env = new DefaultCoreEnv(appContext);
        if (!env.getUserManager().isAuthenticated()) {
            CLog.w(TAG, "not authenticated", null);
            return ListenableWorker.Result.success();
        }
        String mac = getInputData().getString("LIVE_TRACKER_WORK_TAG_MAC_ADDRESS_KEY");
        CLog.i(TAG, null, "doWork mac=" + mac + " id=" + getId(), null);
        if (LiveTracker.get(env).postLocation(mac)) {
            return ListenableWorker.Result.retry();
        }
        return ListenableWorker.Result.success();
    }
}
