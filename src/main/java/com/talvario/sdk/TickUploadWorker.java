/*
 * WorkManager worker that runs one tick upload sync and maps its outcome to a work Result. doWork
 * initialises the SDK and fails when no user is authenticated. It asks for a retry while a drive
 * is in progress. Otherwise it starts TickUploader.sync and blocks on a latch until the callback
 * fires or ten minutes pass.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.sdk.util.ConcurrentUtils;
import com.talvario.sdk.util.StringUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TickUploadWorker extends Worker {

    public TickUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // Stored as the application context and used for every lookup in doWork.
        appContext = context.getApplicationContext();
    }

    public final Context appContext;

    @NonNull
    @Override
    public Result doWork() {
        Sdk.init(appContext, TAG);
        final String workerId = StringUtils.getShortenedString(getId().toString());
        final UserManager userManager = UserManager.get(appContext);
        if (!userManager.isAuthenticated()) {
            CLog.w(TAG, "doWork workerId=" + workerId + " NOAUTH", null);
            return Result.failure();
        } else if (CmtService.isInDrive()) {
            CLog.i(TAG, null, "doWork workerId=" + workerId + ", but rescheduling because currently in drive", null);
            return Result.retry();
        } else {
            // The callback may finish on another thread. The AtomicBoolean carries its flag back,
            // and the latch, with a count of 1, releases doWork once finished is called.
            final AtomicBoolean needsReschedule = new AtomicBoolean(false);
            final CountDownLatch latch = new CountDownLatch(1);
            final TickUploadCallback callback = new TickUploadCallback() {
                @Override
                public void finished(boolean needsReschedule_) {
                    CLog.i(TAG, null, "doWork workerId=" + workerId + " callbackId=" + id + " needsReschedule=" + needsReschedule_, null);
                    needsReschedule.set(needsReschedule_);
                    latch.countDown();
                }
            };
            TickUploader.get(appContext).sync(callback);
            CLog.i(TAG, null, "doWork workerId=" + workerId +  " callbackId=" + callback.id, null);
            try {
                // wait up to 10 minutes for the upload to finish
                if (ConcurrentUtils.timedAwait(latch, TAG, "doWork workerId=" + workerId +  " callbackId=" + callback.id, 10, TimeUnit.MINUTES, true)) {
                    // If the sync reports that it needs rescheduling, the worker returns retry so
                    // WorkManager runs it again; otherwise it returns success.
                    if (needsReschedule.get()) {
                        return Result.retry();
                    }
                    return Result.success();
                }
            } catch (InterruptedException e) {
                // An interrupt is only logged and falls through to the same failure result as a
                // timeout.
                CLog.e(TAG, "Interrupted");
            }
            // Reached after timedAwait returns false or after an interrupt; the running sync
            // itself is not cancelled here.
            CLog.w(TAG, "Exceeded max worker lifespan", null);
            return Result.failure();
        }
    }

    /**
     * Only logs. A doWork still blocked on the latch is not released by this method.
     */
    @Override
    public void onStopped() {
        final String workerId = StringUtils.getShortenedString(getId().toString());
        CLog.w(TAG, "onStopped workerId=" + workerId, null);
    }

    private static final String TAG = "TickUploadWorker";
}
