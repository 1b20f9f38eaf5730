/*
 * Holds process-wide on/off switches for SDK features. The constructor sets every flag to true,
 * each flag is read through its matching getter, and one shared instance is created lazily by
 * getInstance.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.Context;

@SuppressLint({"StaticFieldLeak"})
public class FeatureFlags {

    public static FeatureFlags instance;
    public boolean tripTracking;

    public boolean dataUpload;

    public boolean crashDetection;

    public boolean phoneUsage;

    public boolean speedAlerts;

    // The context argument is not kept. All eight flags start enabled, and because the fields are
    // public, any holder of the shared instance can change them.
    public FeatureFlags(Context context) {
        this.tripTracking = true;
        this.dataUpload = true;
        this.crashDetection = true;
        this.phoneUsage = true;
        this.speedAlerts = true;
        this.batteryLogging = true;
        this.bluetoothAuto = true;
        this.driveScoring = true;
    }

    public boolean isBluetoothAuto() {
        return this.bluetoothAuto;
    }

    public boolean batteryLogging;

    public boolean isSpeedAlerts() {
        return this.speedAlerts;
    }

    public boolean isCrashDetection() {
        return this.crashDetection;
    }

    public boolean isTripTracking() {
        return this.tripTracking;
    }

    public boolean isDataUpload() {
        return this.dataUpload;
    }

    public boolean isPhoneUsage() {
        return this.phoneUsage;
    }

    public boolean isBatteryLogging() {
        return this.batteryLogging;
    }

    public boolean bluetoothAuto;

    public boolean isDriveScoring() {
        return this.driveScoring;
    }

    public boolean driveScoring;

    // Both the static method lock and the inner block lock FeatureFlags.class, so the instance is
    // created once. The context passed on later calls is ignored.
    public static synchronized FeatureFlags getInstance(Context appContext) {
        FeatureFlags featureFlags;
        synchronized (FeatureFlags.class) {
            if (instance == null) {
                instance = new FeatureFlags(appContext);
            }
            featureFlags = instance;
        }
        return featureFlags;
    }
}
