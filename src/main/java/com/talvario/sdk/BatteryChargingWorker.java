/*
 * Runs as WorkManager work while the device is charging, and uses each run to wake background trip
 * detection. Each run initialises the SDK and stops early, with a success result, when no user is
 * authenticated or CmtService is already running. Otherwise it pokes BgTripReceiver, restarts the
 * Bluetooth scan bootstrapper if its interval has elapsed, asks TripServiceManager for a backstop
 * wakeup and notifies the distraction monitor, in that order. scheduleRecurring registers this
 * work once as unique periodic work.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import androidx.work.Constraints;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.talvario.sdk.internal.types.BtScanRestart;
import com.talvario.sdk.internal.types.EnqueuedWorkRequest;

import java.util.concurrent.TimeUnit;

public class BatteryChargingWorker extends Worker {
    private static final String TAG = "BatteryChargingWorker";
    /**
     * Holds the same string as TAG and serves as both the work tag and the unique work name in
     * scheduleRecurring.
     */
    private static final String ONE_OFF_TAG = "BatteryChargingWorker";
    public final Context appContext;

    public BatteryChargingWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context.getApplicationContext();
    }

    @Override
    public Result doWork() {
        // Called before the try block, so an exception thrown here is not turned into
        // Result.failure below.
        Sdk.init(appContext, "BatteryChargingWorker");
        CLog.i(TAG, null, "doWork", null);
        try {
            CoreEnv env = new DefaultCoreEnv(appContext);

            UserManager userManager = env.getUserManager();
            if (!userManager.isAuthenticated()) {
                CLog.w(TAG, "User is not authenticated", null);
                // With no user there is nothing to wake, so the run still reports success.
                return Result.success();
            }

            CLog.v(TAG, "Checking services");

            TripServiceManager tripServiceManager = TripServiceManager.getInstance(env);

            final BatteryStateCollector deviceInfo = BatteryStateCollector.getInstance(env);
            // Diagnostics are logged before the CmtService check, so they appear on every
            // authenticated run.
            deviceInfo.logDiagnostics(TAG);

            if (CmtService.isRunning()) {
                CLog.v(TAG, "CmtService already running");
                return Result.success();
            }

            // BgTripReceiver.poke rate-limits itself to one bootstrap per five minutes of uptime,
            // so frequent runs do not flood the trip detector.
            BgTripReceiver.poke(TAG, appContext);

            BtScanBootstraper.get(appContext).restartIfElapsed(BtScanRestart.BATTERY_CHARGING);

            tripServiceManager.backstopServiceWakeup();

            BluetoothDistractionMonitor.getInstance(env).onBackgroundEvent();
        } catch (Exception e) {
            CLog.e(TAG, e.getMessage(), e);

            return Result.failure();
        }
        return Result.success();
    }

    @Override
    public void onStopped() {}

    public static EnqueuedWorkRequest scheduleRecurring(Context context) {
        CLog.i(TAG, null, "scheduleRecurring", null);

        // Runs every 30 minutes, which is above WorkManager's 15-minute minimum period.
        PeriodicWorkRequest.Builder workRequestBuilder = new PeriodicWorkRequest.Builder(BatteryChargingWorker.class, 30, TimeUnit.MINUTES);
        workRequestBuilder.addTag(ONE_OFF_TAG);

        // Retries back off linearly in 20-minute steps.
        workRequestBuilder = workRequestBuilder.setBackoffCriteria(BackoffPolicy.LINEAR, 20, TimeUnit.MINUTES);

        // only run while the device is charging
        Constraints.Builder constraintBuilder = new Constraints.Builder();
        constraintBuilder.setRequiresCharging(true);
        Constraints constraints = constraintBuilder.build();

        workRequestBuilder.setConstraints(constraints);

        PeriodicWorkRequest pendingWorkRequest = workRequestBuilder.build();

        // KEEP leaves an already-enqueued request with this name in place, so calling this on
        // every start does not reset its schedule.
        Operation operation = WorkManager.getInstance(context).enqueueUniquePeriodicWork(ONE_OFF_TAG, ExistingPeriodicWorkPolicy.KEEP, pendingWorkRequest);
        return new EnqueuedWorkRequest(pendingWorkRequest.getId(), operation);
    }
}
