/*
 * Background work that initialises the SDK, marks the stillness detector as still, then reads its
 * state back. If the detector still reports not still, the work asks to be retried; otherwise it
 * clears the detector's idle-scheduled flag and succeeds.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PhoneIsIdleWorker extends Worker {

    private static final String TAG = "PhoneIsIdleWorker";

    public final Context appContext;

    public PhoneIsIdleWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        appContext = context.getApplicationContext();
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Sdk.init(appContext, "PhoneIsIdleWorker");
        StillnessDetector detector = StillnessDetector.get(appContext);
        detector.setStill();
        // Read after setStill, so a retry happens only when the detector does not report still
        // despite that call.
        boolean nowIsStill = detector.isStill();
        CLog.i(TAG, null, "doWork: isStill=" + nowIsStill + " Work id: " + getId(), null);
        if (!nowIsStill) {
            return ListenableWorker.Result.retry();
        } else {
            detector.setIdleScheduled(false);
            return ListenableWorker.Result.success();
        }
    }

    @Override
    public void onStopped() {
        CLog.w(TAG, "onStopped Work id: " + getId(), null);
    }

}
