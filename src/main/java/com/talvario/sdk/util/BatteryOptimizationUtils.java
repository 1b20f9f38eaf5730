/*
 * Asks the platform how it is limiting this app's power use and background work, one
 * system-service query per method. Most methods catch any exception, log it and return null, or
 * false for power save, so callers must treat null as unknown rather than false. The checks marked
 * API 28 skip the query on older releases and also return null. Doze and importance lookups have
 * no catch, so their failures reach the caller.
 */
package com.talvario.sdk.util;

import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppImportance;

import app.text.TextHelper;

public class BatteryOptimizationUtils {

    public static final String TAG="BatteryOptimizationUtils";

    public static AppImportance getAppImportance() {
        ActivityManager.RunningAppProcessInfo myPidState = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the passed struct for the calling process, so the importance
        // describes this app's own process.
        ActivityManager.getMyMemoryState(myPidState);
        TextHelper.logVerboseObject("getAppImportance ", myPidState, TAG);
        return AppImportance.getAppImportance(myPidState.importance);
    }

    public static boolean isInDozeMode(final Context context) {
        // This returns a primitive and has no catch, so any exception from the service propagates
        // to the caller.
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isDeviceIdleMode();
    }

    public static boolean isInPowerSave(final Context context) {
        try {
            return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
        } catch (Exception e) {
            CLog.e(TAG, "isPowerSaveMode", e);
            return false;
        }
    }

    public static Boolean getIsIgnoringBatteryOptimizations(Context context) {
        // Stays null if the service call throws, so a caller can tell a failed check from a false
        // answer.
        Boolean result = null;
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            result = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Exception e) {
            CLog.e(TAG, "getIsIgnoringBatteryOptimizations", e);
        }
        return result;
    }

    // Added at API level 28
    public static Boolean isBackgroundRestricted(Context context) {
        Boolean result = null;
        // Below Android P (API 28) the query is skipped and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                result = am.isBackgroundRestricted();
            } catch (Exception e) {
                CLog.e(TAG, "isBackgroundRestricted", e);
            }
        }
        return result;
    }

    // added  API level 28
    public static String getAppStandbyBucket(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                int state = ((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE))
                        .getAppStandbyBucket();
                // Maps the bucket constant to a short label. Any value not listed here becomes
                // "unknown" rather than null.
                switch (state) {
                    case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                        return "active";
                    case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                        return "workingSet";
                    case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                        return "frequent";
                    case UsageStatsManager.STANDBY_BUCKET_RARE:
                        return "rare";
                    case UsageStatsManager.STANDBY_BUCKET_RESTRICTED:
                        return "restricted";
                    default:
                        return "unknown";
                }
            } catch (Exception e) {
                CLog.e(TAG, "getAppStandbyBucket", e);
            }
        }
        // Reached on releases before P, or after the query threw and was logged.
        return null;
    }

    public static Boolean isAppInactive(Context context) {
        Boolean result = null;
        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            result = usageStatsManager.isAppInactive(context.getPackageName());
        } catch (Exception e) {
            CLog.e(TAG, "isAppInactive", e);
        }
        return result;
    }
}
