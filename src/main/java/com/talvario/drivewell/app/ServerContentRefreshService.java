/*
 * Schedules background refreshes of marketing materials through WorkManager, either once right
 * away or on a repeating interval. Both paths enqueue the same worker under unique names with KEEP
 * policy, so repeated calls while work is still pending add no duplicates. The worker reads a
 * repeat flag only to choose its log line, then asks MarketingMaterialsManager to fetch.
 */
package com.talvario.drivewell.app;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import androidx.work.Data;
import androidx.work.WorkManager;

import com.talvario.drivewell.app.configuration.WorkManagerBaseConfig;
import com.talvario.sdk.CLog;

import java.util.HashMap;
import java.util.Map;

public class ServerContentRefreshService extends WorkManagerBaseConfig {
    public static final String TAG = "ServerContentRefreshService";

    public static ServerContentRefreshService mServerContentRefreshService;

    /**
     * Lazily creates one instance on the first call and returns that same instance afterwards.
     */
    public static ServerContentRefreshService getInstance() {
        if (mServerContentRefreshService == null) {
            mServerContentRefreshService = new ServerContentRefreshService();
        }
        return mServerContentRefreshService;
    }

    public static final String CONTENT_REFRESH_IS_REPEAT_KEY = "SERVER_CONTENT_REFRESH_IS_REPEATING_KEY";
    /**
     * 12*60*60 = 43200 seconds, twelve hours, passed to getPeriodicWork as the repeat interval.
     */
    public static final long PERIODIC_TIMER_WINDOW_START_SECONDS = 12*60*60;

    public static class PeriodicRefreshWorker extends Worker {
        public final WorkerParameters mWorkerParams;

        public PeriodicRefreshWorker(final Context appContext,
                final WorkerParameters params) {
            super(appContext, params);
            mWorkerParams = params;
        }

        @Override
        public Result doWork() {
            // A missing key defaults to false, so work enqueued without input data logs as an
            // immediate refresh.
            if (mWorkerParams.getInputData().getBoolean(CONTENT_REFRESH_IS_REPEAT_KEY, false)) {
                CLog.i(TAG, null, "doWork: periodic refresh of marketing materials", null);
            } else {
                CLog.i(TAG, null, "doWork: immediate refresh of marketing materials", null);
            }
            final Context context = getApplicationContext();
            final MarketingMaterialsManager manager = MarketingMaterialsManager.get(context);
            // Success is returned whatever this call does, so WorkManager does not retry the work.
            manager.fetchOnBackgroundThread();
            // Indicate whether the work finished successfully with the Result
            return Result.success();
        }
    }

    /**
     * Stores isRepeating under CONTENT_REFRESH_IS_REPEAT_KEY, the key doWork reads back.
     */
    @Override
    public Data getInputData(final boolean isRepeating) {
        final Map<String, Object> extras = new HashMap<String, Object>();
        extras.put(CONTENT_REFRESH_IS_REPEAT_KEY, isRepeating);
        final Data data = new Data.Builder().putAll(extras).build();
        return data;
    }

    /**
     * The unique name TAG + "isNow" differs from the periodic name, so a one-time run and the
     * periodic schedule never replace each other; KEEP ignores this call while an earlier one-time
     * run is still unfinished.
     */
    public void refreshNow(Context context) {
        // immediate run it now
        WorkManager
                .getInstance(context)
                .enqueueUniqueWork(TAG + "isNow", ExistingWorkPolicy.KEEP, getOneTimeWorkBuilder(PeriodicRefreshWorker.class).build());
        CLog.v(TAG, "refreshNow: scheduled");
    }

    public void refreshPeriodic(Context context) {
        // ensure periodic runner started
        final long repeatSeconds = PERIODIC_TIMER_WINDOW_START_SECONDS;
        // KEEP leaves an existing periodic schedule with this name in place, so calling this on
        // every start does not reset its timing.
        WorkManager
            .getInstance(context)
            .enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP,
                getPeriodicWork(PeriodicRefreshWorker.class, repeatSeconds));
        CLog.v(TAG, "refreshPeriodic: scheduled " + repeatSeconds);
    }

}
