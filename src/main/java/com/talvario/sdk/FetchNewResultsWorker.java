package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.types.TripListChange;

/**
 * Run after a NEW_RESULTS push: once a network is there, tells the trip list that results changed
 * on the server, so it reloads its trips and the user summary.
 */
public class FetchNewResultsWorker extends Worker {
    private static final String TAG = "FetchNewResultsWorker";
    public final Context appContext;

    public FetchNewResultsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        appContext = context.getApplicationContext();
    }

    public static EnqueuedWorkRequest schedule(Context context) {
        CLog.i(TAG, null, "schedule", null);
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FetchNewResultsWorker.class)
                .setConstraints(constraints)
                .addTag(TAG)
                .build();
        // KEEP: several pushes before the work runs need only one refresh.
        Operation operation = WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.KEEP, request);
        return new EnqueuedWorkRequest(request.getId(), operation);
    }

    @Override
    public @NonNull ListenableWorker.Result doWork() {
        Sdk.init(appContext, TAG);
        if (!UserManager.get(appContext).isAuthenticated()) {
            CLog.v(TAG, "NOAUTH");
            return ListenableWorker.Result.success();
        }
        CLog.i(TAG, null, "posting " + TripListChange.REMOTE, null);
        BusProvider.bus.post(TripListChange.REMOTE);
        return ListenableWorker.Result.success();
    }
}
