/*
 * Forwards trip-related broadcasts and internal wakeups to BgTripDetector's update queue, each
 * wrapped in a TimedTask. onReceive fills in dependencies lazily and drops every intent when drive
 * scoring is off. poke limits bootstraps to one per five minutes of uptime using lastPokeUptime,
 * which is shared under the class lock. bootstrap always enqueues a bootstrap intent and resets
 * that timestamp.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.text.TextHelper;

import java.util.concurrent.TimeUnit;

public class BgTripReceiver extends BroadcastReceiver {
    private static final String TAG = "BgTripReceiver";
    /**
     * Measured in uptime milliseconds, with 0 meaning never. Uptime stops during deep sleep, so
     * five minutes of uptime can span more wall-clock time.
     */
    public static long lastPokeUptime = 0;
    public BgTripDetector tripDispatcher;
    public FeatureFlags tripGate;

    public BgTripReceiver(BgTripDetector observer, FeatureFlags tripGate) {
        this.tripDispatcher = observer;
        this.tripGate = tripGate;
    }

    /**
     * The system-created receiver uses the no-arg constructor, which leaves both fields null until
     * this runs.
     */
    private void ensureDependencies(Context context) {
        if (tripDispatcher == null) {
            tripDispatcher = BgTripDetector.getInstance(context);
        }
        if (tripGate == null) {
            tripGate = FeatureFlags.getInstance(context);
        }
    }

    public static void bootstrap(String triggerReason, Context context) {
        synchronized (BgTripReceiver.class) {
            // Direct bootstraps also reset the timestamp, so they postpone the next poke as well.
            lastPokeUptime = SystemClock.uptimeMillis();
        }
        BgTripDetector tripDispatcher = BgTripDetector.getInstance(context);
        Intent intent = new Intent("com.talvario.bgtripdetector.action.ACTION_BOOTSTRAP");
        tripDispatcher.enqueueUpdate(intent, new TimedTask(TAG + "-bootstrap", triggerReason));
        CLog.d(TAG, "bootstrap, trigger=" + triggerReason);
    }

    public static void poke(String triggerReason, Context context) {
        // bootstrap at most once every five minutes
        boolean doBootstrap = false;
        synchronized (BgTripReceiver.class) {
            long now = SystemClock.uptimeMillis();
            // For example, a last poke at 1,000,000 ms and now at 1,200,000 ms gives a gap of
            // 200,000, which is within 300,000, so the poke is skipped. Only the decision is made
            // under the lock; the bootstrap itself runs after the lock is released.
            if (lastPokeUptime != 0 && (now - lastPokeUptime) <= TimeUnit.MINUTES.toMillis(5)) {
                CLog.v(TAG, "Skipping poke, trigger=" + triggerReason);
            } else {
                CLog.i(TAG, null, "poke->bootstrap, trigger=" + triggerReason, null);
                doBootstrap = true;
                lastPokeUptime = now;
            }
        }
        if (doBootstrap) {
            bootstrap(triggerReason, context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        Sdk.init(appContext, TAG, intent);
        ensureDependencies(appContext);

        String action = intent.getAction();

        if (!tripGate.isDriveScoring()) {
            TextHelper.logVerboseObject("onReceive: dropping ", action, TAG);
            return;
        }

        TimedTask tmd = new TimedTask(TAG + "-onReceive", action);
        tripDispatcher.enqueueUpdate(intent, tmd);
        // Drops the common action prefix to keep the log line short.
        CLog.d(TAG, "start id=" + tmd.id + " " + action.replace("com.talvario.bgtripdetector.", ""));
    }

    public BgTripReceiver() {}
}
