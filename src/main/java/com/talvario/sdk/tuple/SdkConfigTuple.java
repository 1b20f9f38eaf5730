package com.talvario.sdk.tuple;

import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.Device;

/** Diagnostics of the SDK's runtime state sent with device settings. */
public class SdkConfigTuple {
    public final Integer gmsVersionCode;
    public final String gmsStatus;
    public final Integer hmsVersionCode;
    public final String hmsStatus;
    public final boolean serviceForegroundPreference;
    public final AppImportance appImportance;
    public final boolean appInForeground;
    public final long bgTripUaReceivedMillis;
    public final long bgTripLocationReceivedMillis;
    public final boolean serviceRunning;
    public final boolean still;
    public final boolean batteryLow;
    public final Boolean ignoringBatteryOptimizations;
    public final boolean dozeMode;
    public final String appStandbyBucket;
    public final Boolean appInactive;
    public final Boolean backgroundRestricted;
    public final boolean powerSave;
    public final Device.LocationPermissionState netlocPermission;
    public final Device.LocationPermissionState gpsPermission;
    public final boolean userActivityPermission;
    public final Boolean autoRevokeWhitelisted;
    public final Boolean personalTimeVideoOutward;
    public final Boolean riderIncidentAutorespond;
    public final Boolean notificationForIncidents;
    public final Boolean personalTimeVideoInward;

    public SdkConfigTuple(Integer gmsVersionCode, String gmsStatus, Integer hmsVersionCode, String hmsStatus,
                          boolean serviceForegroundPreference, AppImportance appImportance, boolean appInForeground,
                          long bgTripUaReceivedMillis, long bgTripLocationReceivedMillis, boolean serviceRunning,
                          boolean still, boolean batteryLow, Boolean ignoringBatteryOptimizations, boolean dozeMode,
                          String appStandbyBucket, Boolean appInactive, Boolean backgroundRestricted, boolean powerSave,
                          Device.LocationPermissionState netlocPermission, Device.LocationPermissionState gpsPermission,
                          boolean userActivityPermission, Boolean autoRevokeWhitelisted, Boolean personalTimeVideoOutward,
                          Boolean riderIncidentAutorespond, Boolean notificationForIncidents, Boolean personalTimeVideoInward) {
        this.gmsVersionCode = gmsVersionCode;
        this.gmsStatus = gmsStatus;
        this.hmsVersionCode = hmsVersionCode;
        this.hmsStatus = hmsStatus;
        this.serviceForegroundPreference = serviceForegroundPreference;
        this.appImportance = appImportance;
        this.appInForeground = appInForeground;
        this.bgTripUaReceivedMillis = bgTripUaReceivedMillis;
        this.bgTripLocationReceivedMillis = bgTripLocationReceivedMillis;
        this.serviceRunning = serviceRunning;
        this.still = still;
        this.batteryLow = batteryLow;
        this.ignoringBatteryOptimizations = ignoringBatteryOptimizations;
        this.dozeMode = dozeMode;
        this.appStandbyBucket = appStandbyBucket;
        this.appInactive = appInactive;
        this.backgroundRestricted = backgroundRestricted;
        this.powerSave = powerSave;
        this.netlocPermission = netlocPermission;
        this.gpsPermission = gpsPermission;
        this.userActivityPermission = userActivityPermission;
        this.autoRevokeWhitelisted = autoRevokeWhitelisted;
        this.personalTimeVideoOutward = personalTimeVideoOutward;
        this.riderIncidentAutorespond = riderIncidentAutorespond;
        this.notificationForIncidents = notificationForIncidents;
        this.personalTimeVideoInward = personalTimeVideoInward;
    }

    @Override
    public String toString() {
        return "SdkConfigTuple{gms=" + gmsVersionCode + "/" + gmsStatus + ", hms=" + hmsVersionCode + "/" + hmsStatus
                + ", appImportance=" + appImportance + ", serviceRunning=" + serviceRunning + ", still=" + still
                + ", batteryLow=" + batteryLow + ", ignoringBatteryOptimizations=" + ignoringBatteryOptimizations
                + ", doze=" + dozeMode + ", standbyBucket=" + appStandbyBucket + ", backgroundRestricted="
                + backgroundRestricted + ", powerSave=" + powerSave + ", netloc=" + netlocPermission + ", gps="
                + gpsPermission + ", userActivity=" + userActivityPermission + '}';
    }
}
