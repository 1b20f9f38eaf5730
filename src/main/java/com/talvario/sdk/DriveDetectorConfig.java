/*
 * Builds one immutable set of trip-detection tuning values from shared preferences and keeps it in
 * a static field, so every later getInstance call returns the same object without reading the
 * preferences again. getInstance reads each key through the Sp helpers, giving each call a numeric
 * fallback, a preference key and a string value. It passes the results by position to the
 * constructor, which copies them into public final fields. Because the object is cached,
 * preference changes made after the first call are not seen while instance stays non-null.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.util.Sp;

/**
 * Configuration parameters for trip detection, read from the shared preferences.
 */
public class DriveDetectorConfig {

    /**
     * Filled only by getInstance while it is null. Being public and non-final, it can also be
     * assigned directly, and getInstance then returns whatever it holds.
     */
    public static DriveDetectorConfig instance=null;

    /**
     * Read from "drive_detector_s_thr_s" with a fallback of 60 seconds.
     */
    public final float startStopThresholdSec;
    /**
     * Read from "drive_detector_b_s" with a fallback of 30; it is the second constructor argument,
     * right after startStopThresholdSec.
     */
    public final float bSec;
    // minimum required number of in_vehicle samples
    public final int minInVehicleCount;

    /**
     * Read from "drive_detector_startmonitor_s_thr" with a fallback of 30 seconds.
     */
    public final float startMonitorThresholdSec;

    /**
     * End-of-trip counterpart of startStopThresholdSec, read from "drive_detector_s_thr_e" with a
     * fallback of 150 seconds.
     */
    public final float stopThresholdEndSec;
    /**
     * Read from "drive_detector_b_e" with a fallback of 90, the end counterpart of bSec.
     */
    public final float bEndSec;
    // weights for DetectedActivity objects
    public final float stillUpWeight;
    /**
     * Read from "drive_detector_z_still" with a fallback of 90. Its constructor slot sits between
     * the two still weights, all three floats, so a swapped argument there would still compile.
     */
    public final float stillZThreshold;
    /**
     * Its fallback of -0.1 is the only negative default among the weights read in getInstance.
     */
    public final float stillDownWeight;
    public final float onFootWeight;
    public final float onBicycleWeight;
    public final float tiltingWeight;
    public final float unknownWeight;
    // for using gps speed to extend thresholds in Monitor
    public final float trafficThresholdSec;
    /**
     * Stored as an int and read through getPreferenceAsPositiveInteger from
     * "drive_detector_trafficmonitor_ramp_thr".
     */
    public final int trafficRampThreshold;
    /**
     * Read from "drive_detector_trafficmonitor_gpsspd_thr" with a fallback of 2.0.
     */
    public final float trafficGpsSpeedThreshold;
    /**
     * Read as a positive integer from "drive_detector_trafficmonitor_gpsspd_nonzero_thr" with a
     * fallback of 3.
     */
    public final int trafficGpsNonzeroThreshold;
    // stop when no location was received for this long
    public final long stopIfNoLocationMs;
    /**
     * Received as an int from a positive-integer preference and widened to float in the
     * constructor.
     */
    public final float stopRecentDistanceMeters; // 50 default
    /**
     * Read from "drive_detector_stop_if_speed_less_than" with a fallback of 1.
     */
    public final float stopSpeedThreshold;

    // phantom trip suppression
    public final boolean usePhantomDetection;

    /**
     * Read under "drive_detector_suppress_on_unchanged_wifi", with its default taken from an
     * AppConfiguration constant rather than a literal.
     */
    public final boolean suppressOnUnchangedWifi;

    /**
     * Read under "drive_detector_suppress_on_wifi_connection"; also returned by
     * isSuppressOnWifiConnection.
     */
    public final boolean suppressOnWifiConnection;

    /**
     * Read from "drive_detector_wifi_loss_distance" with a fallback of 250.
     */
    public final float wifiLossDistance;

    /**
     * The fallback is 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    public final long recentGpsWindowMs;
    /**
     * Read under "drive_detector_allow_mock_phantoms", with its default taken from an
     * AppConfiguration constant.
     */
    public final boolean allowMockPhantoms;

    /**
     * Static and synchronized, so two threads making the first call cannot both see null and build
     * two configurations. The Context is used only on that first call.
     */
    public static synchronized DriveDetectorConfig getInstance(Context context) {

        if (instance == null) {

            SharedPreferences sp = Sp.get(context);

            // Arguments bind to constructor parameters purely by position. Long runs of
            // neighbouring float, int and long parameters mean a misplaced line still compiles, so
            // any new preference must be inserted at its matching constructor slot. Worked
            // fallbacks: 2*60*1000 = 120000 ms, 5*60*1000-1000L = 299000 ms and 1000*60*30 =
            // 1800000 ms.
            instance = new DriveDetectorConfig(
                    Sp.getPreferenceAsFloat(sp, 60.0f, "drive_detector_s_thr_s", "60"),
                    Sp.getPreferenceAsFloat(sp, 30.0f, "drive_detector_b_s", "30"),
                    Sp.getPreferenceAsPositiveInteger(sp, 1, "drive_detector_c_min_in_vehicle", "1"),
                    Sp.getPreferenceAsFloat(sp,30.0f,"drive_detector_startmonitor_s_thr","30"),
                    Sp.getPreferenceAsPositiveInteger(sp,2*60*1000,"drive_detector_startmonitor_timeout_key","120000"),
                    Sp.getPreferenceAsPositiveInteger(sp,1000,"drive_detector_startmonitor_gps_intersample_time","1000"),
                    Sp.getPreferenceAsLong(sp,30*1000L,"drive_detector_startmonitor_gps_checkdur","60000"),
                    Sp.getPreferenceAsFloat(sp, 3.0f, "drive_detector_startmonitor_gpsspd_spd_thr", "3"),
                    Sp.getPreferenceAsPositiveInteger(sp, 3, "drive_detector_startmonitor_gpsspd_nonzero_thr", "3"),
                    Sp.getPreferenceAsFloat(sp, 150.0f, "drive_detector_s_thr_e", "150"),
                    Sp.getPreferenceAsFloat(sp, 90.0f, "drive_detector_b_e", "90"),
                    Sp.getPreferenceAsFloat(sp, 0.5f, "drive_detector_w_still_u", "0.5"),
                    Sp.getPreferenceAsFloat(sp, 90.0f, "drive_detector_z_still", "90"),
                    Sp.getPreferenceAsFloat(sp, -0.1f, "drive_detector_w_still_d", "-0.1"),
                    Sp.getPreferenceAsFloat(sp, 0.8f, "drive_detector_w_on_foot", "0.8"),
                    Sp.getPreferenceAsFloat(sp, 0.2f, "drive_detector_w_on_bicycle", "0.2"),
                    Sp.getPreferenceAsFloat(sp, 0.1f, "drive_detector_w_tilting", "0.1"),
                    Sp.getPreferenceAsFloat(sp, 0.2f, "drive_detector_w_unknown", "0.2"),
                    Sp.getPreferenceAsFloat(sp, 50, "drive_detector_trafficmonitor_s_thr", "50"),
                    Sp.getPreferenceAsPositiveInteger(sp, 65000, "drive_detector_trafficmonitor_ramp_thr", "25000"),
                    Sp.getPreferenceAsPositiveInteger(sp,2000,"drive_detector_trafficmonitor_gps_intersample_time","2000"),
                    Sp.getPreferenceAsLong(sp, 20*1000L, "drive_detector_trafficmonitor_gps_checkdur", "20000"),
                    Sp.getPreferenceAsFloat(sp, 2.0f, "drive_detector_trafficmonitor_gpsspd_thr", "2"),
                    Sp.getPreferenceAsPositiveInteger(sp, 3, "drive_detector_trafficmonitor_gpsspd_nonzero_thr","3"),
                    Sp.getPreferenceAsLong(sp, 5 * 60 * 1000, "drive_detector_recent_gps_window_ms", "300000"),
                    Sp.getPreferenceAsLong(sp, 5 * 60 * 1000L, "drive_detector_periodic_check_ms", "300000"),
                    Sp.getPreferenceAsLong(sp, 5 * 60 * 1000-1000L, "drive_detector_assume_still_after_ms", "299000"),
                    Sp.getPreferenceAsLong(sp, 5 * 60 * 1000L, "drive_detector_stop_if_no_location_ms_key","300000"),
                    Sp.getPreferenceAsLong(sp, 3 * 60 * 1000L, "drive_detector_in_drive_activity_check_ms_key","180000"),
                    Sp.getPreferenceAsPositiveInteger(sp,50, "drive_detector_stop_if_recent_distance_less_than_x_meters", "50"),
                    Sp.getPreferenceAsPositiveInteger(sp, 120, "netloc_override_delay_sec", "120"),
                    Sp.getBooleanPreference(sp,"use_netloc_override",AppConfiguration.PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_DEFAULT),
                    Sp.getBooleanPreference(sp, "distance_wifi_trip_start_suppression", AppConfiguration.PREF_DRIVE_DETECTOR_TRIP_START_SUPPRESSION_DEFAULT),
                    Sp.getPreferenceAsFloat(sp,1,"drive_detector_stop_if_speed_less_than","1"),
                    Sp.getPreferenceAsFloat(sp,100.0f,"drive_detector_min_distance_from_phantom","100"),
                    Sp.getPreferenceAsLong(sp,1000*60*30,"drive_detector_min_time_since_phantom","1800000"),
                    Sp.getBooleanPreference(sp,"drive_detector_use_phantom_detection",AppConfiguration.PREF_DRIVE_DETECTOR_USE_PHANTOM_DETECTION_DEFAULT),
                    Sp.getBooleanPreference(sp,"drive_detector_allow_mock_phantoms",AppConfiguration.PREF_DRIVE_DETECTOR_ALLOW_MOCK_PHANTOMS_DEFAULT),
                    Sp.getBooleanPreference(sp,"drive_detector_suppress_on_unchanged_wifi", AppConfiguration.PREF_DRIVE_DETECTOR_SUPPRESS_ON_UNCHANGED_WIFI_DEFAULT),
                    Sp.getBooleanPreference(sp,"drive_detector_suppress_on_wifi_connection", AppConfiguration.PREF_DRIVE_DETECTOR_SUPPRESS_ON_WIFI_CONNECTION_DEFAULT),
                    Sp.getPreferenceAsFloat(sp, 11.0f, "drive_detector_ignore_walk_speed", "11"),
                    Sp.getPreferenceAsFloat(sp, 250.0f, "drive_detector_wifi_loss_distance", "250")

            );
        }

        // Returns the cached object on every call after the first, even when a different Context
        // is passed.
        return instance;
    }

    /**
     * Public, so a configuration can be built from explicit values without reading preferences.
     * Doing so does not set the cached instance that getInstance returns.
     */
    public DriveDetectorConfig(float startStopThresholdSec, float bSec, int minInVehicleCount,
                               float startMonitorThresholdSec,
                               int startMonitorTimeout,
                               int startMonitorGpsInterSampleTimeMs,
                               long startMonitorCheckDuration,// [ms]
                               float startMonitorScoreThreshold,
                               int startMonitorGpsSpeedThreshold,

                               float stopThresholdEndSec,
                               float bEndSec,
                               float stillUpWeight,
                               float stillZThreshold,
                               float stillDownWeight,
                               float onFootWeight,
                               float onBicycleWeight,
                               float tiltingWeight,
                               float unknownWeight,
                               float trafficThresholdSec,
                               int trafficRampThreshold,
                               int trafficGpsInterSampleTimeMs,
                               long trafficMonitorCheckDuration,// [ms]
                               float trafficGpsSpeedThreshold,
                               int trafficGpsNonzeroThreshold,
                               long recentGpsWindowMs,
                               long periodicCheckMs,
                               long assumeStillAfterMs,
                               long stopIfNoLocationMs,
                               long inDriveActivityCheckMs,
                               int stopRecentDistanceMeters,
                               int netlocOverrideDelaySec,
                               boolean useNetlocOverride,
                               boolean tripStartSuppression,
                               float stopSpeedThreshold,
                               float minDistanceFromPhantom,
                               long minTimeSincePhantomMs,
                               boolean usePhantomDetection,
                               boolean allowMockPhantoms,
                               boolean suppressOnUnchangedWifi,
                               boolean suppressOnWifiConnection,
                               float ignoreWalkSpeed,
                               float wifiLossDistance) {
        this.startStopThresholdSec = startStopThresholdSec;
        this.bSec = bSec;
        this.minInVehicleCount = minInVehicleCount;
        this.startMonitorThresholdSec = startMonitorThresholdSec;

        this.stopThresholdEndSec = stopThresholdEndSec;
        this.bEndSec = bEndSec;
        this.stillUpWeight = stillUpWeight;
        this.stillZThreshold = stillZThreshold;
        this.stillDownWeight = stillDownWeight;
        this.onFootWeight = onFootWeight;
        this.onBicycleWeight = onBicycleWeight;
        this.tiltingWeight = tiltingWeight;
        this.unknownWeight = unknownWeight;
        this.trafficThresholdSec = trafficThresholdSec;
        this.trafficRampThreshold = trafficRampThreshold;
        this.trafficGpsSpeedThreshold = trafficGpsSpeedThreshold;
        this.trafficGpsNonzeroThreshold = trafficGpsNonzeroThreshold;
        this.stopIfNoLocationMs = stopIfNoLocationMs;
        // The int distance parameter is widened to float to match the field type; for example, 50
        // becomes 50.0f.
        this.stopRecentDistanceMeters = (float) stopRecentDistanceMeters;
        this.stopSpeedThreshold = stopSpeedThreshold;
        this.usePhantomDetection = usePhantomDetection;
        this.suppressOnUnchangedWifi = suppressOnUnchangedWifi;
        this.suppressOnWifiConnection = suppressOnWifiConnection;
        this.wifiLossDistance = wifiLossDistance;
        this.recentGpsWindowMs = recentGpsWindowMs;
        this.allowMockPhantoms = allowMockPhantoms;
    }

    /**
     * Returns the same value as the public final field of that name.
     */
    public boolean isSuppressOnWifiConnection() {
        return suppressOnWifiConnection;
    }
}
