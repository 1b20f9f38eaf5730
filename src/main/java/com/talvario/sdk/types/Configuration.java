package com.talvario.sdk.types;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * SDK settings: service setup from the app, switches set by the app or user, and values the
 * server configures. Implemented by AppConfiguration.
 */
public interface Configuration {
    boolean canShowToasts();

    void customizeService(ServiceConfiguration serviceConfig);

    boolean doesServiceRunInBackground();

    void enableToasts(boolean enabled);

    void enableVerboseLogcat(boolean enabled);

    DriveDetectorType getActiveDriveDetector();

    String getApiKey();

    String getAppVersion();

    String getDeviceID();

    String getEndpoint();

    int getMinBatteryLevelToStartTrip();

    byte[] getOverrideTagUuid();

    String getProdVersionOrDev();

    String getSdkVersion();

    List<Short> getTagCompanyIds();

    TagEncryptionMode getTagEncryptionMode();

    Set<String> getValidCountries();

    int getVersionCode();

    boolean hasApiKey();

    boolean isCustomDriveIdEnabled();

    boolean isDriveDetectionAllowedByClient();

    boolean isDriveDetectionAllowedByServer();

    boolean isFleetUser();

    boolean isLogcatVerbose();

    boolean isManualRecordEnabled();

    boolean isRecordBicycleTrips();

    boolean isReleaseMode();

    boolean isRunningServiceInForegroundPreferred();

    boolean isServiceForegroundForced();

    boolean isSvrEnabled();

    boolean isSvrEnabledByClient();

    boolean isSvrEnabledByServer();

    boolean isUploadOnWifiOnly();

    boolean isUserPreferenceServiceForeground();

    void onLocationPermissionGranted();

    void reinitialize();

    boolean setActiveDriveDetector(DriveDetectorType type);

    void setAppVersion(String appVersion);

    void setConfigurationDefaults(HashMap<String, Object> appDefaults, boolean enableRemote);

    void setDriveDetectionAllowedByClient(boolean allowed, String detail);

    void setOverrideTagUuid(byte[] uuid);

    void setRecordBicycleTrips(boolean recordBicycleTrips);

    void setRunServiceInBackground(boolean runInBackground);

    void setServerConfiguration(HashMap<String, String> configHashMap);

    void setSvrEnabledByClient(boolean enabled);

    void setUploadOnWifiOnly(boolean wifiOnly);

    void setUserPreferenceForServiceForeground(boolean foreground);
}
