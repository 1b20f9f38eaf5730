/*
 * Detects a trip service that was asked to start but never came up. A launch request arms a
 * 25-second timer on the main-thread handler, and onServiceStarted or onServiceStopSelf disarms
 * it. If the timer fires while CmtService is not running, the code sets a persisted flag and
 * AnomalyChecker runs a check. A later successful start clears that flag.
 */
package com.talvario.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talvario.sdk.util.Sp;

public class ServiceLaunchWatchdog {
    private static final String TAG = "ServiceWatchdog";

    public static ServiceLaunchWatchdog instance;

    public final Context appContext;
    public final Handler handler;

    /**
     * Set by onLaunchRequested and cleared by either service callback. It only gates the log
     * lines; the timer is removed regardless.
     */
    public boolean launchRequested = false;

    public ServiceLaunchWatchdog(Context context) {
        // do not hold on to an activity
        this.appContext = context.getApplicationContext();

        handler = new Handler(Looper.getMainLooper());
    }

    public void onServiceStarted() {
        if (launchRequested) {
            CLog.i(TAG,null,"onStarted",null);
            launchRequested = false;
        }
        // service has started so no need to check
        handler.removeCallbacks(launchWatchdog);
        // Clears the flag that an earlier failed launch may have set, so every start withdraws a
        // pending anomaly.
        Sp.get(appContext).edit().remove(AnomalyChecker.appLaunchRequiredFlag).apply();
    }

    public void onServiceStopSelf() {
        if (launchRequested) {
            CLog.i(TAG,null,"onStopSelf",null);
            launchRequested = false;
        }
        // service has just stopped itself so no need to check
        handler.removeCallbacks(launchWatchdog);
    }

    public static synchronized ServiceLaunchWatchdog getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceLaunchWatchdog(context);
        }
        return instance;
    }

    public void onLaunchRequested() {
        launchRequested = true;

        CLog.i(TAG,null,"onLaunchRequested",null);

        handler.removeCallbacks(launchWatchdog);
        // Removing first keeps a single pending check. A second request within 25 seconds (25 *
        // 1000 ms) restarts the window instead of queueing another run.
        handler.postDelayed(launchWatchdog, 25 * 1000);
    }

    public final Runnable launchWatchdog = new Runnable() {
        @Override
        public void run() {
            if (CmtService.isRunning()) {
                CLog.e(TAG, "Launch watchdog fired but service running");
            } else {
                CLog.w(TAG, "Launch Failed", null);
                Sp.get(appContext).edit().putBoolean(AnomalyChecker.appLaunchRequiredFlag, true).apply();
                AnomalyChecker.get(appContext).checkNow(TAG);
            }
        }
    };
}
