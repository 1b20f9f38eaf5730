/*
 * Starts the SDK's app-wide components once and records install and initialization events. Every
 * init overload funnels into initCore, which checks and sets a flag under a lock to skip repeat
 * calls, then sets up logging and the components from the application context. The overloads only
 * add a debug log line naming the entry point. initTestEnv sets the same flag without starting any
 * components, so calling it first turns later init calls into no-ops.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;

import app.text.TextHelper;

public class Sdk {

    /**
     * Set by initCore or initTestEnv; once it is true, both return immediately.
     */
    public static boolean initialized = false;

    /**
     * enables more thorough logging
     */
    public static boolean debugLogging = false;

    public static void initCore(Context context, String tag) {
        // The test and the set happen inside one lock, so two threads calling init at once cannot
        // both run the setup below.
        synchronized (CmtService.class) {
            if (initialized) return;
            initialized = true;
        }
        // The application context is used for every component so that none keeps a reference to a
        // short-lived Activity context passed in by the caller.
        Context appContext = context.getApplicationContext();
        CoreEnv env = new DefaultCoreEnv(appContext);
        RemoteActionDispatcher.get(env);

        // CLog is set up here, before the first log line of this method.
        CLog.init(appContext);
        CLog.i(tag, null, TextHelper.newBuilderFrom("init pid=").append(android.os.Process.myPid()).toString(), null);
        Fe.get(appContext);
        PassiveManager.getInstance(appContext);
        BgTripDetector.getInstance(appContext);

        CmtLocationManager.get(env);
        CountryValidator.getInstance(env);

        // Handle the first init after install
        SharedPreferences persistedSp = Sp.getPersisted(appContext);
        // The default of true makes a missing key count as a first install.
        if (persistedSp.getBoolean("SDK_FIRST_INSTALL", true)) {
            CLog.v("Sdk", "SDK_FIRST_INSTALL");
            env.getPersistedSp().edit()
                .putBoolean("SDK_FIRST_INSTALL", false)
                .apply();

            // Background jobs are scheduled and APP_INSTALLED is recorded only on that
            // first-install branch.
            ServiceUtils.scheduleBackgroundJobs("Sdk", appContext);
            env.getEventsManager().record(DeviceEvent.APP_INSTALLED);
        }
        // Recorded on every initCore call that gets past the flag, whether or not it is the first
        // install.
        env.getEventsManager().record(DeviceEvent.LIBRARY_INITIALIZED);
    }

    /**
     * performs SDK initialization that occurs on all App Entry Points
     */
    public static void init(Context context, String tag, Intent intent) {
        initCore(context, tag);

        // The intent is only formatted into a string when debug logging is on.
        if (debugLogging) {
            CLog.i(TextHelper.concatPair(tag, "-INIT"), null, (intent != null) ? StringUtils.getString(intent) : "null intent", null);
        }
    }

    public static void init(Context context, String tag) {
        initCore(context, tag);

        if (debugLogging) {
            CLog.i(tag + "-INIT", null, "null trigger", null);
        }
    }

    /**
     * performs SDK initialization that occurs on all App Entry Points
     */
    public static void init(Context context, String tag, String trigger) {
        initCore(context, tag);

        if (debugLogging) {
            CLog.i(TextHelper.concatPair(tag, "-INIT"), null, (trigger != null) ? trigger : "null trigger", null);
        }
    }

    public static void shutdown() {
        // Only resets logging; initialized stays true, so a later init call will not set the
        // components up again.
        CLog.reset();
    }

    public static void initTestEnv(Context context, String tag) {
        synchronized (CmtService.class) {
            if (initialized) return;
            initialized = true;
        }

        CLog.enableVerboseLogcat(true);
        CLog.i(tag, null, "initTestEnv", null);
    }
}
