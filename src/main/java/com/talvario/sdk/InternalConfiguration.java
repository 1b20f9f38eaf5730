package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.clog.LogFormat;
import com.talvario.sdk.internal.types.CrashDetectorAppNotificationPolicy;
import com.talvario.sdk.internal.types.CrashDetectorSimultaneousCrashesPolicy;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.util.Sp;

import java.util.Locale;

import static com.talvario.sdk.AppConfiguration.*;

/**
 * SDK-internal settings. Values come from the merged app/server config that AppConfiguration
 * writes into the SDK preferences; a missing or unparsable value gives the coded default.
 */
@SuppressLint("StaticFieldLeak")
public class InternalConfiguration {
    private static final String TAG = "InternalConfiguration";
    private static InternalConfiguration instance;

    // settings that AppConfiguration has no key for
    public static final String TAG_LIVE_TRACKING_KEY = "enable_tag_tracking";
    public static final String IMPACT_ALERT_REPORT_TICKS_KEY = "impact_alert_report_ticks_mode";
    public static final String TAG_CLOSE_CONNECTION_DELAY_CAP_KEY = "tag_close_connection_delay_cap_ms";
    public static final String UPLOADS_BUCKET_KEY = "uploads_bucket_name";

    public final Context context;
    public final SharedPreferences prefs;
    public final SharedPreferences persistedPrefs;

    public InternalConfiguration(Context context, SharedPreferences prefs, SharedPreferences persistedPrefs) {
        this.context = context;
        this.prefs = prefs;
        this.persistedPrefs = persistedPrefs;
    }

    public static synchronized InternalConfiguration get(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            instance = new InternalConfiguration(appContext, Sp.get(appContext), Sp.getPersisted(appContext));
        }
        return instance;
    }

    /** Only valid after get(Context) has run once. */
    public static synchronized InternalConfiguration get() {
        if (instance == null) {
            throw new IllegalStateException("InternalConfiguration.get(Context) must be called first");
        }
        return instance;
    }

    private String getString(String key, String def) {
        Object v = prefs.getAll().get(key);
        return v == null ? def : v.toString();
    }

    private long getLong(String key, String def) {
        try {
            return Long.parseLong(getString(key, def).trim());
        } catch (Exception e) {
            CLog.w(TAG, "bad value for " + key, null);
            return Long.parseLong(def);
        }
    }

    private int getInt(String key, String def) {
        return (int) getLong(key, def);
    }

    private boolean getBool(String key, boolean def) {
        Object v = prefs.getAll().get(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof String && !((String) v).isEmpty()) {
            return "true".equals(v) || "on".equals(v);
        }
        return def;
    }

    /** Fetched lazily: AppConfiguration's constructor calls get(Context). */
    private Configuration conf() {
        return AppConfiguration.getConfiguration(context);
    }

    public String getApiKey() {
        return conf().getApiKey();
    }

    public String getAppVersion() {
        return conf().getAppVersion();
    }

    public String getDeviceID() {
        return conf().getDeviceID();
    }

    public String getEndpoint() {
        return conf().getEndpoint();
    }

    public String getSdkVersion() {
        return conf().getSdkVersion();
    }

    /** The component stored by AppConfiguration under name + "_PACKAGE"/"_CLASS", or null. */
    public ComponentName getComponentName(String name) {
        String pkg = persistedPrefs.getString(name + "_PACKAGE", null);
        String cls = persistedPrefs.getString(name + "_CLASS", null);
        if (pkg == null || cls == null) {
            return null;
        }
        return new ComponentName(pkg, cls);
    }

    public boolean areAutomaticLocationUpdatesEnabled() {
        return getAutomaticLocationPostDelayPeriod() > 0;
    }

    public long getAutomaticLocationPostDelayPeriod() {
        return getLong(PREF_AUTOMATIC_LOCATION_POST_PERIOD_MS_KEY, PREF_AUTOMATIC_LOCATION_POST_PERIOD_MS_DEFAULT);
    }

    public int getAudioStateRecordingLevel() {
        return getInt(PREF_AUDIO_STATE_LOGGING_LEVEL_KEY, PREF_AUDIO_STATE_LOGGING_LEVEL_DEFAULT);
    }

    public String getAwsToken() {
        String token = getString(PREF_AWS_TOKEN_KEY, null);
        return token != null ? token : persistedPrefs.getString(PREF_AWS_TOKEN_KEY, PREF_AWS_TOKEN_DEFAULT);
    }

    public String getAwsRegion() {
        String region = getString(PREF_AWS_REGION_KEY, null);
        return region != null ? region : persistedPrefs.getString(PREF_AWS_REGION_KEY, PREF_AWS_REGION_DEFAULT);
    }

    public String getS3endpoint() {
        return getString(PREF_S3_ENDPOINT_KEY, PREF_S3_ENDPOINT_DEFAULT);
    }

    public String getUploadsBucketName() {
        return getString(UPLOADS_BUCKET_KEY, "cmt-" + getAwsToken() + "-mobile-uploads");
    }

    public int getBgServiceApiLevel() {
        return getInt(PREF_BT_SCAN_BG_SERVICE_MAX_API_LEVEL_KEY, PREF_BT_SCAN_BG_SERVICE_MAX_API_LEVEL_DEFAULT);
    }

    public long getBtToggleIntervalMillis() {
        return getLong(PREF_TOGGLE_BLUETOOTH_ON_SCAN_FAILED_INTERVAL_KEY, PREF_TOGGLE_BLUETOOTH_ON_SCAN_FAILED_INTERVAL_DEFAULT);
    }

    public long getCircuitBreakerDelaySecs() {
        return getLong(PREF_MAX_SECONDS_NETWORK_CAN_BE_BLOCKED_KEY, PREF_MAX_SECONDS_NETWORK_CAN_BE_BLOCKED_KEY_DEFAULT);
    }

    public int getCircuitBreakerFailureThreshold() {
        return getInt(PREF_MIN_FAILURE_COUNT_TO_BLOCK_NETWORK_KEY, PREF_MIN_FAILURE_COUNT_TO_BLOCK_NETWORK_KEY_DEFAULT);
    }

    public CrashDetectorAppNotificationPolicy getCrashDetectorClientNotificationPolicy() {
        String v = getString(PREF_CRASH_DETECTOR_APP_NOTIFICATION_POLICY_KEY, PREF_CRASH_DETECTOR_APP_NOTIFICATION_POLICY_DEFAULT);
        try {
            return CrashDetectorAppNotificationPolicy.valueOf(v);
        } catch (IllegalArgumentException e) {
            return CrashDetectorAppNotificationPolicy.valueOf(PREF_CRASH_DETECTOR_APP_NOTIFICATION_POLICY_DEFAULT);
        }
    }

    public CrashDetectorSimultaneousCrashesPolicy getCrashDetectorSimultaneousCrashesPolicy() {
        String v = getString(PREF_CRASH_DETECTOR_SIMULTANEOUS_CRASHES_POLICY_KEY, PREF_CRASH_DETECTOR_SIMULTANEOUS_CRASHES_POLICY_DEFAULT);
        try {
            return CrashDetectorSimultaneousCrashesPolicy.valueOf(v);
        } catch (IllegalArgumentException e) {
            return CrashDetectorSimultaneousCrashesPolicy.valueOf(PREF_CRASH_DETECTOR_SIMULTANEOUS_CRASHES_POLICY_DEFAULT);
        }
    }

    public long getGpsBurstDurationMs() {
        return getLong(PREF_PASSIVE_BURST_DURATION_MS_KEY, PREF_PASSIVE_BURST_DURATION_MS_DEFAULT);
    }

    public int getGpsFailureCoveragePct() {
        return getInt(PREF_GPS_FAILURE_COVERAGE_PCT_KEY, PREF_GPS_FAILURE_COVERAGE_PCT_DEFAULT);
    }

    public int getGpsFailureMinTripDurationSec() {
        return getInt(PREF_GPS_FAILURE_MIN_TRIP_DURATION_SEC_KEY, PREF_GPS_FAILURE_MIN_TRIP_DURATION_SEC_DEFAULT);
    }

    public long getImpactAlertLifespan() {
        return getLong(PREF_IMPACT_ALERT_DELAY_BEFORE_SEND_KEY, PREF_IMPACT_ALERT_DELAY_BEFORE_SEND_DEFAULT);
    }

    public long getImpactTimerExtensionSeconds() {
        return getLong(PREF_IMPACT_TIMER_EXTENSION_SECONDS_KEY, PREF_IMPACT_TIMER_EXTENSION_SECONDS_DEFAULT);
    }

    public long getMaxAppForegroundElapsed() {
        return getLong(PREF_MAX_APP_FOREGROUND_ELAPSED_KEY, PREF_MAX_APP_FOREGROUND_ELAPSED_DEFAULT);
    }

    /** Uncompressed bytes bundled into one tick upload; 0 or less uploads every file on its own. */
    public long getMaxTickUploadFileSize() {
        return getLong(PREF_MAX_TICK_UPLOAD_FILE_SIZE_KEY, PREF_MAX_TICK_UPLOAD_FILE_SIZE_DEFAULT);
    }

    public int getMaxRetainedDeviceEvents() {
        return getInt(PREF_MAX_RETAINED_DEVICE_EVENTS_KEY, PREF_MAX_RETAINED_DEVICE_EVENTS_DEFAULT);
    }

    public long getMemoryLogIntervalMillis() {
        return getLong(PREF_LOG_MEMORY_USAGE_SEC_KEY, PREF_LOG_MEMORY_USAGE_SEC_DEFAULT) * 1000L;
    }

    public long getPassiveBurstRateMillis() {
        return getLong(PREF_PASSIVE_BURST_DURATION_MS_KEY, PREF_PASSIVE_BURST_DURATION_MS_DEFAULT);
    }

    public long getPassiveBurstTimeoutMillis() {
        return getLong(PREF_PASSIVE_BURST_MIN_INTERVAL_MS_KEY, PREF_PASSIVE_BURST_MIN_INTERVAL_MS_DEFAULT);
    }

    public int getPhoneImpactBufferHistorySeconds() {
        return getInt(PREF_PHONE_IMPACT_BUFFER_HISTORY_SECONDS_KEY, PREF_PHONE_IMPACT_BUFFER_HISTORY_SECONDS_DEFAULT);
    }

    public int getTagImpactBufferHistorySeconds() {
        return getInt(PREF_TAG_IMPACT_BUFFER_HISTORY_SECONDS_KEY, PREF_TAG_IMPACT_BUFFER_HISTORY_SECONDS_DEFAULT);
    }

    public LogFormat getRequestedDeviceLogFormat() {
        String v = getString(PREF_DEVICE_LOG_FORMAT_KEY, PREF_DEVICE_LOG_FORMAT_DEFAULT);
        try {
            return LogFormat.valueOf(v.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return LogFormat.RAW;
        }
    }

    public int getTagActivationScanningTimeoutSec() {
        return getInt(PREF_TAG_ACTIVATION_SCANNING_TIMEOUT_SEC_KEY, PREF_TAG_ACTIVATION_SCANNING_TIMEOUT_SEC_DEFAULT);
    }

    public int getTagBlacklistTimeGeneralFailureSeconds() {
        return getInt(PREF_TAG_BLACK_LIST_TIME_GENERAL_FAILURE_KEY, PREF_TAG_BLACK_LIST_TIME_GENERAL_FAILURE_DEFAULT);
    }

    public int getTagBlacklistTimeServerRejectionSeconds() {
        return getInt(PREF_TAG_BLACK_LIST_TIME_SERVER_REJECTION_SECONDS_KEY, PREF_TAG_BLACK_LIST_TIME_SERVER_REJECTION_SECONDS_DEFAULT);
    }

    public long getTagCloseConnectionDelayCap() {
        return getLong(PREF_MAX_DELAY_BETWEEN_FAILED_TAG_CONNECTIONS_KEY, PREF_MAX_DELAY_BETWEEN_FAILED_TAG_CONNECTIONS_DEFAULT);
    }

    public long getTagConnectionDelayLowBatteryOrNoLocation() {
        return getLong(PREF_TAG_CONN_DELAY_LOW_BATTERY_OR_NO_LOCATION_MILLIS_KEY, PREF_TAG_CONN_DELAY_LOW_BATTERY_OR_NO_LOCATION_MILLIS_DEFAULT);
    }

    public long getTagConnectionDelayNotOnPolicy() {
        return getLong(PREF_TAG_CONN_DELAY_NOT_ON_POLICY_MILLIS_KEY, PREF_TAG_CONN_DELAY_NOT_ON_POLICY_MILLIS_DEFAULT);
    }

    public long getTagConnectionDelayPrimaryDriver() {
        return getLong(PREF_TAG_CONN_DELAY_PRIMARY_DRIVER_MILLIS_KEY, PREF_TAG_CONN_DELAY_PRIMARY_DRIVER_MILLIS_DEFAULT);
    }

    public long getTagConnectionDelaySecondaryDriver() {
        return getLong(PREF_TAG_CONN_DELAY_SECONDARY_DRIVER_MILLIS_KEY, PREF_TAG_CONN_DELAY_SECONDARY_DRIVER_MILLIS_DEFAULT);
    }

    public long getTagConnectionDelayResetMillis() {
        return getLong(PREF_TAG_CONN_DELAY_RESET_MILLIS_KEY, PREF_TAG_CONN_DELAY_RESET_MILLIS_DEFAULT);
    }

    public long getTagKeepAlivePeriod() {
        return getLong(PREF_TAG_KEEP_ALIVE_PERIOD_KEY, PREF_TAG_KEEP_ALIVE_PERIOD_DEFAULT);
    }

    public long getTripStartDetectedTimeout() {
        return getLong(PREF_DRIVE_DETECTOR_STARTMONITOR_TIMEOUT_KEY, PREF_DRIVE_DETECTOR_STARTMONITOR_TIMEOUT_DEFAULT);
    }

    public boolean isAllRestartTriggersEnabled() {
        return getBool(PREF_ENABLE_AGGRESSIVE_TAG_SCAN_RESTARTS_KEY, PREF_ENABLE_AGGRESSIVE_TAG_SCAN_RESTARTS_DEFAULT);
    }

    public boolean isBluetoothDeviceLoggingEnabled() {
        return getBool(PREF_ENABLE_BT_CONNECTED_DEVICE_LOGGING_NAME_KEY, PREF_ENABLE_BT_CONNECTED_DEVICE_LOGGING_NAME_DEFAULT);
    }

    public boolean isBluetoothDeviceNameHashed() {
        return getBool(PREF_HASH_BLUETOOTH_DEVICE_NAME_KEY, PREF_HASH_BLUETOOTH_DEVICE_NAME_DEFAULT);
    }

    public boolean isBt5ScanDisabled() {
        return getBool(PREF_TAG_FORCE_BT4_KEY, false);
    }

    public boolean isBt8Only() {
        return getBool(PREF_ENABLE_BT8_SCAN_ONLY_KEY, PREF_ENABLE_BT8_SCAN_ONLY_DEFAULT);
    }

    public boolean isBtAutoEnabled() {
        return getBool(PREF_ENABLE_BT_AUTO_MODE_KEY, PREF_ENABLE_BT_AUTO_MODE_DEFAULT);
    }

    public boolean isDockedAutoEnabled() {
        return getBool(PREF_ENABLE_DOCKED_AUTO_MODE_KEY, PREF_ENABLE_DOCKED_AUTO_MODE_DEFAULT);
    }

    public boolean isDeleteTripAfterUpload() {
        return getBool(PREF_IS_DELETE_TRIP_AFTER_UPLOAD_KEY, PREF_IS_DELETE_TRIP_AFTER_UPLOAD_DEFAULT);
    }

    public boolean isForceBtOnEnabled() {
        return getBool(PREF_TOGGLE_BLUETOOTH_FORCE_ON_KEY, PREF_TOGGLE_BLUETOOTH_FORCE_ON_DEFAULT);
    }

    public boolean isFullHttpBodyLoggingEnabled() {
        return getBool(PREF_LOG_FULL_HTTP_REQUEST_RESPONSE_BODY_KEY, PREF_LOG_FULL_HTTP_REQUEST_RESPONSE_BODY_DEFAULT);
    }

    public boolean isFullHttpHeaderLoggingEnabled() {
        return getBool(PREF_LOG_FULL_HTTP_REQUEST_HEADERS_KEY, PREF_LOG_FULL_HTTP_REQUEST_HEADERS_DEFAULT);
    }

    public boolean isIgnoringLateGattDisconnect() {
        return getBool(PREF_IGNORE_LATE_GATT_DISCONNECT_KEY, PREF_IGNORE_LATE_GATT_DISCONNECT_DEFAULT);
    }

    public boolean isImpactAlertEnabled() {
        return getBool(PREF_ENABLE_IMPACT_ALERT_KEY, PREF_ENABLE_IMPACT_ALERT_DEFAULT);
    }

    public boolean isImpactAlertReportTicksMode() {
        return getBool(IMPACT_ALERT_REPORT_TICKS_KEY, false);
    }

    public boolean isLoggingRedundantDistractionEvents() {
        return getBool(PREF_LOG_REDUNDANT_DISTRACTION_EVENTS_KEY, PREF_LOG_REDUNDANT_DISTRACTION_EVENTS_DEFAULT);
    }

    public boolean isNetworkEnvironmentLoggingEnabled() {
        return getBool(PREF_ENABLE_NETWORK_ENV_LOGGING_KEY, PREF_ENABLE_NETWORK_ENV_LOGGING_DEFAULT);
    }

    public boolean isPhoneOnlyImpactEnabled() {
        return getBool(PREF_PHONE_IMPACT_SERVER_NOTIFICATION_ENABLED_KEY, PREF_PHONE_IMPACT_SERVER_NOTIFICATION_ENABLED_DEFAULT);
    }

    public boolean isPhoneOnlyLiveTrackingEnabled() {
        return getBool(PREF_ENABLE_PHONE_ONLY_LIVE_TRACKING_KEY, PREF_ENABLE_PHONE_ONLY_LIVE_TRACKING_DEFAULT);
    }

    public boolean isTagLiveTrackingEnabled() {
        return getBool(TAG_LIVE_TRACKING_KEY, false);
    }

    public boolean isS3DownloadEnabled() {
        return getBool(PREF_ENABLE_S3_DOWNLOAD_RESULT_KEY, PREF_ENABLE_S3_DOWNLOAD_RESULT_DEFAULT);
    }

    public boolean isStoringLocationLocallyEnabled() {
        return getBool(PREF_STORE_LOCATION_LOCALLY_ENABLED_KEY, PREF_STORE_LOCATION_LOCALLY_ENABLED_DEFAULT);
    }

    public boolean onlyUploadViaProxy() {
        return getBool(PREF_PROXY_UPLOAD_ONLY_KEY, PREF_PROXY_UPLOAD_ONLY_DEFAULT);
    }
}
