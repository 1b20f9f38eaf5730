package com.talvario.sdk;

import android.provider.Settings;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.TagUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the reasons why trip recording cannot start now, in NonStartReasons order.
 */
public class NonStartManager {
    private static NonStartManager instance;
    public final CoreEnv env;

    public NonStartManager(CoreEnv env) {
        this.env = env;
    }

    public static synchronized NonStartManager get(CoreEnv env) {
        if (instance == null) {
            instance = new NonStartManager(env);
        }
        return instance;
    }

    public List<NonStartReasons> getNonStartReasons() {
        List<NonStartReasons> reasons = new ArrayList<>();
        UserManager userManager = env.getUserManager();
        Configuration configuration = env.getConfiguration();
        android.content.Context context = env.getContext();

        if (!userManager.isAuthenticated()) {
            reasons.add(NonStartReasons.NO_AUTH);
        }
        if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
            reasons.add(NonStartReasons.AIRPLANE_MODE);
        }
        if (!CountryValidator.getInstance(env).isValid()) {
            reasons.add(NonStartReasons.INVALID_COUNTRY);
        }
        if (!userManager.isAfterStartRecordingDate()) {
            reasons.add(NonStartReasons.BEFORE_START_RECORDING_DATE);
        }
        if (userManager.getDaysRemainingInTrial() < 0) {
            reasons.add(NonStartReasons.AFTER_EXPIRATION_DATE);
        }
        if (!configuration.isDriveDetectionAllowedByServer()) {
            reasons.add(NonStartReasons.REMOTE_DRIVE_DETECTION_DISABLED);
        }
        if (!configuration.isDriveDetectionAllowedByClient()) {
            reasons.add(NonStartReasons.USER_DRIVE_DETECTION_DISABLED);
        }
        DriveDetectorType detector = configuration.getActiveDriveDetector();
        if ((detector == DriveDetectorType.TAG || detector == DriveDetectorType.EXTERNAL_WITH_TAG)
                && !TagUtils.isBtEnabled(context)) {
            reasons.add(NonStartReasons.BT_DISABLED);
        }
        if (StandbyModeManager.get(context).isInStandby()) {
            reasons.add(NonStartReasons.STANDBY);
        }
        if (!PermissionUtils.isLocationEnabled(context)) {
            reasons.add(NonStartReasons.LOCATION_DISABLED);
        }
        if (!BatteryMonitor.get(context).isBatteryOkToRecordDrive()) {
            reasons.add(NonStartReasons.LOW_BATTERY);
        }
        if (!PermissionUtils.hasMinimalLocationPermission(context)) {
            reasons.add(NonStartReasons.LOCATION_PERMISSION_MISSING);
        }
        if (Boolean.TRUE.equals(BatteryOptimizationUtils.isBackgroundRestricted(context))) {
            reasons.add(NonStartReasons.BACKGROUND_RESTRICTED);
        }
        return reasons;
    }

    public boolean isTripRecordingEnabled() {
        return getNonStartReasons().isEmpty();
    }
}
