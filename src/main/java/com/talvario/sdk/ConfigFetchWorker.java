package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Runs a get_config fetch scheduled by ConfigFetcher.scheduleConfigFetch, one-off or every 4 hours.
 */
public class ConfigFetchWorker extends Worker {
    private static final String TAG = "ConfigFetchWorker";
    public final Context appContext;

    public ConfigFetchWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        appContext = context.getApplicationContext();
    }

    @Override
    public @NonNull ListenableWorker.Result doWork() {
        Sdk.init(appContext, TAG);
        boolean repeating = getInputData().getBoolean("CONFIG_FETCH_IS_REPEATING_KEY", false);
        ConfigFetchResult result = ConfigFetcher.getInstance(appContext).fetchConfiguration();
        CLog.i(TAG, null, "doWork repeating=" + repeating + " " + result, null);
        if (result.needsReschedule) {
            return ListenableWorker.Result.retry();
        }
        return ListenableWorker.Result.success();
    }
}
