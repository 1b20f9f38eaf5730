package com.talvario.sdk;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import b.D.m_2;
import b.D.n;

import com.talvario.sdk.internal.types.BtScanRestart;
import com.talvario.sdk.internal.types.EnqueuedWorkRequest;

import java.util.concurrent.TimeUnit;

public class BatteryChargingWorker extends Worker {
    private static final String TAG = "BatteryChargingWorker";
    private static final String ONE_OFF_TAG = "BatteryChargingWorker";
    public final Context appContext;

    public BatteryChargingWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context.getApplicationContext();
    }

    @Override
    public Result doWork() {
        // Initialise the SDK first, because the scheduler can start this worker without any other
        // SDK entry point having run.
        Sdk.init(appContext, "BatteryChargingWorker");
        CLog.i(TAG, null, "doWork", null);
        try {
            CoreEnv env = new DefaultCoreEnv(appContext);

            UserManager userManager = env.getUserManager();
            if (!userManager.isAuthenticated()) {
                CLog.w(TAG, "User is not authenticated", null);
                return Result.a();
            }

            CLog.v(TAG, "Checking services");

            TripServiceManager tripServiceManager = TripServiceManager.getInstance(env);

            final DeviceInfoProvider deviceInfo = DeviceInfoProvider.getInstance(env);
            deviceInfo.logDiagnostics(TAG);

            // When CmtService is already running, the wakeup steps below are skipped.
            if (CmtService.isRunning()) {
                CLog.v(TAG, "CmtService already running");
                return Result.a();
            }

            // Poking is limited to one bootstrap per five minutes, so repeated charging runs do
            // not queue repeated bootstraps.
            BgTripReceiver.poke(TAG, appContext);

            BtScanBootstraper.get(appContext).restartIfElapsed(BtScanRestart.BATTERY_CHARGING);

            tripServiceManager.backstopServiceWakeup();

            BluetoothDistractionMonitor.getInstance(env).onBackgroundEvent();
        } catch (Exception e) {
            CLog.e(TAG, e.getMessage(), e);

            return new Result.a_3();
        }
        return Result.a();
    }

    @Override
    public void onStopped() {}

    public static EnqueuedWorkRequest scheduleRecurring(Context context) {
        CLog.i(TAG, null, "scheduleRecurring", null);

        // This repeats every 30 minutes, and retries back off linearly in steps of 20 minutes.
        n.a_2 workRequestBuilder = new n.a_2(BatteryChargingWorker.class, 30, TimeUnit.MINUTES);
        // The same string is used as the unique work name when enqueueing below.
        workRequestBuilder.d.add(ONE_OFF_TAG);
        workRequestBuilder.c();

        workRequestBuilder = workRequestBuilder.a(BackoffPolicy.LINEAR, 20, TimeUnit.MINUTES);

        // only run while the device is charging
        b.D.b_2.a_2 constraintBuilder = new b.D.b_2.a_2();
        constraintBuilder.a = true;
        b.D.b_2 constraints = new b.D.b_2(constraintBuilder);

        workRequestBuilder.c.k = constraints;

        workRequestBuilder.c();
        n pendingWorkRequest = workRequestBuilder.a();

        // KEEP leaves an existing schedule under this name in place, so calling this again does
        // not restart the period.
        m_2 operation = b.D.a.s.a(context).a(ONE_OFF_TAG, ExistingPeriodicWorkPolicy.KEEP, pendingWorkRequest);
        return new EnqueuedWorkRequest(pendingWorkRequest.a, operation);
    }
}
