/*
 * Static entry points: scheduleBackgroundJobs fetches configuration and schedules sync and
 * recurring battery-charging work. Trip recording counts as enabled only when NonStartManager
 * reports no reasons against starting.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

public class ServiceUtils {
    public static void scheduleBackgroundJobs(String caller, Context context) {
        AppConfiguration.fetchConfig(context, true, false);
        Syncher.get(context).scheduleWork(true);
        BatteryChargingWorker.scheduleRecurring(context);
        CLog.i(caller, null, "scheduleBackgroundJobs", null);
    }

    public static List<NonStartReasons> getNonStartReasons(Context context) {
        return NonStartManager.get(new DefaultCoreEnv(context)).getNonStartReasons();
    }

    public static boolean isTripRecordingEnabled(Context context) {
        return getNonStartReasons(context).isEmpty();
    }
}
