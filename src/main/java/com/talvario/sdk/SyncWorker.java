/*
 * Runs a background sync, either recurring or one-off. Each run first triggers an anomaly check
 * and battery diagnostics. For an authenticated user it then hands a callback to the syncher, and
 * a recurring run also schedules log and tick uploads. The retry flag set by the callback chooses
 * between retry and success, and a run without an authenticated user fails.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.atomic.AtomicBoolean;

public class SyncWorker extends Worker {

  public final TickUploader tickUploader;
  public final Syncher syncher;

  public final BatteryStateCollector syncStateTracker;

  public final CoreEnv env;
  public final AnomalyChecker anomalyChecker;

  public SyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
    Context appContext = context.getApplicationContext();
    // Runs before the singletons below are fetched.
    Sdk.init(appContext, "SyncWorker");
    env = new DefaultCoreEnv(appContext);
    anomalyChecker = AnomalyChecker.get(appContext);
    syncStateTracker = BatteryStateCollector.getInstance(env);
    syncher = Syncher.get(env.getContext());
    tickUploader = TickUploader.get(env.getContext());
  }

  @Override
  public @NonNull ListenableWorker.Result doWork() {
      boolean isRecurring = getInputData().getBoolean("IS_RECURRING", false);
      CLog.i("SyncWorker", null, "doWork isRecurring=" + isRecurring, null);

      anomalyChecker.checkNow("SyncWorker");

      syncStateTracker.logDiagnostics("SyncWorker");

      UserManager userManager = env.getUserManager();
    
      if (userManager.isAuthenticated()) {
          // Atomic holder so the anonymous callback can set the value that doWork reads after
          // process returns; if finished has not run by then, the flag is still false and the run
          // reports success.
          final AtomicBoolean retry = new AtomicBoolean(false);
          SyncCallback cb = new SyncCallback() {
              @Override
              public void finished(boolean bRetry) {
                  CLog.v("SyncWorker", "SyncCallback start");
                  // A recurring run ignores the syncher's retry request and always ends in
                  // success.
                  if (isRecurring) {
                      retry.set(false);
                  } else {
                      retry.set(bRetry);
                  }
                  CLog.v("SyncWorker", "SyncCallback end");
              }
          };

          syncher.process(cb);
          
          if (isRecurring) {
              CLog.scheduleUpload();
              tickUploader.scheduleTickUpload("SyncWorker");
          }
    
          if (retry.get()) {
              CLog.i("SyncWorker", null, "Sync done: will retry. isRecurring=" + isRecurring,null);
              return new ListenableWorker.Result.Retry();
          }
          CLog.i("SyncWorker", null, "Sync done: success. isRecurring=" + isRecurring,null);
          return ListenableWorker.Result.success();

      } else {
          CLog.v("SyncWorker", "NOAUTH");
          // Failure is final for this request, so a one-off sync is not retried while no user is
          // authenticated.
          return new ListenableWorker.Result.Failure();
      }
  }
}
