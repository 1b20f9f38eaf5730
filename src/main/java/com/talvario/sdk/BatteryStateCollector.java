/*
 * Gathers one snapshot of the app's power, scheduling, permission and service state into an
 * SdkConfigTuple and can write it to the log. getDiagnosticsTuple reads everything again on each
 * call from CmsProvider, BatteryMonitor, StillnessDetector, static battery and permission helpers,
 * the OS and shared preferences, so no value is cached between calls. One shared collector is
 * built lazily by getInstance from the CoreEnv of the first call, and logDiagnostics simply
 * renders the current snapshot as text.
 */
package com.talvario.sdk;

import android.os.Build;

import com.talvario.sdk.cms.CmsProvider;
import com.talvario.sdk.tuple.SdkConfigTuple;
import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.PermissionUtils;

public class BatteryStateCollector {
    public final CoreEnv env;
    public final CmsProvider cmsProvider;
    public final BatteryMonitor batteryMonitor;
    public final StillnessDetector stillnessDetector;

    /**
     * Holds the lazily created shared collector that getInstance returns.
     */
    public static BatteryStateCollector instance;

    public BatteryStateCollector(CoreEnv env, BatteryMonitor batteryMonitor, StillnessDetector stillnessDetector, CmsProvider cmsProvider) {
        this.env = env;
        this.batteryMonitor = batteryMonitor;
        this.stillnessDetector = stillnessDetector;
        this.cmsProvider = cmsProvider;
    }

    //region singleton
    public static synchronized BatteryStateCollector getInstance(CoreEnv env) {
        // Only the first call's env is used to build the collector and its helpers; later calls
        // return the existing instance and ignore their env argument.
        if (instance == null) {
            instance = new BatteryStateCollector(env, BatteryMonitor.get(env.getContext()),
                    StillnessDetector.get(env.getContext()), new CmsProvider(env.getContext()));
        }
        return instance;
    }
    //endregion

    private long getBgTripUaReceivedMillis() {
        // Both timestamps default to 0 when the key was never stored, so a 0 in the tuple means no
        // time was recorded.
        return env.getSp().getLong("BG_TRIP_UA_RECEIVED_MILLIS", 0);
    }

    private long getBgTripLocationReceivedMillis() {
        return env.getSp().getLong("BG_TRIP_LOCATION_RECEIVED_MILLIS", 0);
    }

    public SdkConfigTuple getDiagnosticsTuple() {
        AppImportance appImportance = BatteryOptimizationUtils.getAppImportance();
        // Only FOREGROUND and FOREGROUND_SERVICE count as running in the foreground; every other
        // importance value gives false.
        boolean isAppInForegroundRunning = appImportance == AppImportance.FOREGROUND
                || appImportance == AppImportance.FOREGROUND_SERVICE;
        Device.LocationPermissionState netPermState = PermissionUtils.getNetLocPermissionState(env.getContext());
        // A disabled network location provider overrides the permission result, so the state reads
        // SYSTEM_DISABLED even when permission is granted; the GPS state below follows the same
        // rule.
        netPermState = PermissionUtils.isNetLocEnabled(env.getContext()) ? netPermState : Device.LocationPermissionState.SYSTEM_DISABLED;
        Device.LocationPermissionState gpsPermState = PermissionUtils.getGpsPermissionState(env.getContext());
        gpsPermState = PermissionUtils.isGpsEnabled(env.getContext()) ? gpsPermState : Device.LocationPermissionState.SYSTEM_DISABLED;
        // isAutoRevokeWhitelisted exists only from API level 30 (R), so older devices report null
        // rather than a false that would look like a real answer.
        Boolean autoRevokeWhitelisted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                ? env.getContext().getPackageManager().isAutoRevokeWhitelisted() : null;

        // Each of these four flags is null when its key was never stored and the stored boolean
        // otherwise; because contains is checked first, the false default passed to getBoolean is
        // never what gets returned.
        Boolean geminiPersonalTimeVideoOutward = env.getSp().contains("GEMINI_ENABLE_PERSONAL_TIME_VIDEO_OUTWARD")
                ? env.getSp().getBoolean("GEMINI_ENABLE_PERSONAL_TIME_VIDEO_OUTWARD", false) : null;
        Boolean geminiRIAdisable = env.getSp().contains("GEMINI_ENABLE_RIDER_INCIDENT_AUTORESPOND")
                ? env.getSp().getBoolean("GEMINI_ENABLE_RIDER_INCIDENT_AUTORESPOND", false) : null;
        Boolean geminiINC = env.getSp().contains("GEMINI_ENABLE_NOTIFICATION_FOR_INCIDENTS")
                ? env.getSp().getBoolean("GEMINI_ENABLE_NOTIFICATION_FOR_INCIDENTS", false) : null;
        Boolean geminiPersonalTimeOfficeHours = env.getSp().contains("GEMINI_ENABLE_PERSONAL_TIME_VIDEO_INWARD")
                ? env.getSp().getBoolean("GEMINI_ENABLE_PERSONAL_TIME_VIDEO_INWARD", false) : null;

        // Arguments are positional and several neighbours share the same boolean type, so a
        // swapped pair would still compile; keep this order in step with the SdkConfigTuple
        // constructor. The battery entry is negated, so the tuple holds true when checkBatteryOk
        // reports false.
        return new SdkConfigTuple(cmsProvider.getGmsVersionCode(),
                cmsProvider.getGmsStatus(),
                cmsProvider.getHmsVersionCode(),
                cmsProvider.getHmsStatus(),
                env.getConfiguration().isUserPreferenceServiceForeground(),
                appImportance,
                isAppInForegroundRunning, getBgTripUaReceivedMillis(),
                getBgTripLocationReceivedMillis(),
                CmtService.isRunning(),
                stillnessDetector.isStill(),
                !batteryMonitor.checkBatteryOk(false),
                BatteryOptimizationUtils.getIsIgnoringBatteryOptimizations(env.getContext()),
                BatteryOptimizationUtils.isInDozeMode(env.getContext()),
                BatteryOptimizationUtils.getAppStandbyBucket(env.getContext()),
                BatteryOptimizationUtils.isAppInactive(env.getContext()),
                BatteryOptimizationUtils.isBackgroundRestricted(env.getContext()),
                BatteryOptimizationUtils.isInPowerSave(env.getContext()),
                netPermState,
                gpsPermState,
                PermissionUtils.hasUserActivityPermissions(env.getContext()),
                autoRevokeWhitelisted,
                geminiPersonalTimeVideoOutward,
                geminiRIAdisable,
                geminiINC,
                geminiPersonalTimeOfficeHours);
    }

    /** Writes the diagnostics tuple to the log under the given tag. */
    public void logDiagnostics(String tag) {
        CLog.init(env.getContext());
        CLog.i(tag, null, getDiagnosticsTuple().toString(), null);
    }
}
