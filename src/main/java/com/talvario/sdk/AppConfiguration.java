/*
 * Stores and serves the SDK's settings through two SharedPreferences. prefs holds tunable switches
 * and the merged app and server overrides; persistedPrefs holds identity such as the device id,
 * API key, endpoint, app version, release mode and registered components. getOrCreate builds one
 * shared instance, and its constructor migrates old entries, records the app version, creates a
 * device id and reads the API key from the manifest. App defaults and server values each live in
 * their own preference file. setConfigurationDefaults and setServerConfiguration rewrite their
 * layer, then writeConfigOverrides copies the merged result, with server values winning, into
 * prefs for the keys that collectDefaults finds by reflection.
 */
package com.talvario.sdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.core.R;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.RecordingSchedule;
import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.types.TagEncryptionMode;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TagUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements Configuration by reading the preference files on each call instead of caching values,
 * so a change written elsewhere is seen at once. The three static logging flags are the exception:
 * they change only when loadLoggingFlags runs.
 */
public class AppConfiguration implements Configuration {
    private static final String TAG = "Configuration";

    public static final String SDK_PREF_FILE = "CMT_prefs";
    public static final String RUN_SERVICE_IN_BACKGROUND = "run_service_in_background";

    /**
     * collectDefaults only finds constants whose names start with PREF and end in KEY. A matching
     * PREF...DEFAULT constant supplies the expected type and default. Keys outside this naming,
     * such as RECORD_BICYCLE_KEY or USER_ENABLE_SVR_KEY below, can never be set through app or
     * server configuration.
     */
    public static final String PREF_DISABLE_AUTO_DETECT_KEY = "disable_auto_detect";
    /**
     * A boxed Boolean default marks its key as boolean. setServerConfiguration then parses the
     * server text as on/off and writeConfigOverrides stores it with putBoolean. Keys with String
     * defaults keep their values as text.
     */
    public static final Boolean PREF_DISABLE_AUTO_DETECT_DEFAULT = false;

    public static final String PREF_STORE_LOCATION_LOCALLY_ENABLED_KEY = "store_location_locally";
    public static final Boolean PREF_STORE_LOCATION_LOCALLY_ENABLED_DEFAULT = true;
    public static final String PREF_ENABLE_S3_DOWNLOAD_RESULT_KEY = "s3_download_trip_results";
    /**
     * Aliases the store-location default, so both start as true and changing the first also
     * changes this one.
     */
    public static final Boolean PREF_ENABLE_S3_DOWNLOAD_RESULT_DEFAULT = PREF_STORE_LOCATION_LOCALLY_ENABLED_DEFAULT;

    public static final String PREF_ENABLE_UPLOAD_LOGS_AFTER_PANIC_KEY = "enable_upload_logs_after_panic";
    public static final Boolean PREF_ENABLE_UPLOAD_LOGS_AFTER_PANIC_DEFAULT = false;

    /**
     * Holds the user's own SVR choice. It lacks the PREF prefix, so merged configuration never
     * rewrites it. isSvrEnabled only consults it after the server flag PREF_ENABLE_SVR_KEY allows
     * SVR.
     */
    public static final String USER_ENABLE_SVR_KEY = "user_svr_enabled";
    public static final Boolean USER_ENABLE_SVR_DEFAULT = true;

    public static final String RECORD_BICYCLE_KEY = "record_bicycle";
    public static final Boolean RECORD_BICYCLE_DEFAULT = false;

    public static final String PREF_ALLOW_CALL_STATE_MONITORING_KEY = "allow_call_state_monitoring";
    public static final Boolean PREF_ALLOW_CALL_STATE_MONITORING_DEFAULT = false;

    public static final String PREF_ENABLE_BT8_SCAN_ONLY_KEY = "enable_bt8_scan_only";
    public static final Boolean PREF_ENABLE_BT8_SCAN_ONLY_DEFAULT = true;

    public static final String PREF_ENABLE_AGGRESSIVE_TAG_SCAN_RESTARTS_KEY = "enable_aggressive_tag_scan_restarts";
    public static final Boolean PREF_ENABLE_AGGRESSIVE_TAG_SCAN_RESTARTS_DEFAULT = false;

    /**
     * The name does not end in KEY, so collectDefaults does not register this entry as a
     * configurable key.
     */
    @Deprecated
    public static final String PREF_ALLOW_DEVELOPERS_TO_START_TRIPS_FOR_TESTING =
            "allow_developers_to_start_trips_for_testing";

    @Deprecated
    public static final Boolean PREF_ALLOW_DEVELOPERS_TO_START_TRIPS_FOR_TESTING_DEFAULT = true;

    public static final String PREF_ENABLE_POST_TAG_LOCATION_KEY = "enable_post_tag_location";
    public static final Boolean PREF_ENABLE_POST_TAG_LOCATION_DEFAULT = true;

    public static final String PREF_TAG_SEND_KEEPALIVE_KEY = "tag_send_keepalive";
    public static final Boolean PREF_TAG_SEND_KEEPALIVE_DEFAULT = true;

    /**
     * Lives in persistedPrefs. initApiKeyFromManifest or customizeService writes it, and getApiKey
     * reads it. V1APIKEY_KEY below names the same stored entry.
     */
    public static final String APIKEY_KEY = "api_key";
    public static final String APIKEY_DEFAULT = "";
    public static final String V1APIKEY_KEY = "api_key";
    public static final String V1APIKEY_DEFAULT = "";

    /**
     * A persisted entry that initDeviceId creates once and getDeviceID reads; getDeviceID throws
     * when the entry is absent.
     */
    public static final String DEVICE_ID_KEY = "device_id";

    /**
     * When present in a server map, setServerConfiguration requires this value to parse as an
     * integer. A missing entry only logs a warning.
     */
    public static final String PREF_CONFIG_VERSION_KEY = "config_version";
    public static final String PREF_CONFIG_VERSION_DEFAULT = "1";

    /**
     * getProdVersionOrDev reads this from persistedPrefs with "prod" as the default. Outside
     * release mode it becomes the prefix of the reported version.
     */
    public static final String PREF_AWS_TOKEN_KEY = "aws_token";
    public static final String PREF_AWS_TOKEN_DEFAULT = "prod";

    public static final String PREF_AWS_REGION_KEY = "aws_region";
    public static final String PREF_AWS_REGION_DEFAULT = null;

    public static final String PREF_S3_ENDPOINT_KEY = "s3_endpoint";
    public static final String PREF_S3_ENDPOINT_DEFAULT = "https://s3.amazonaws.com";

    /**
     * Stores the integer code of a DriveDetectorType. getActiveDriveDetector turns it back into
     * the enum with getEnum and uses code 0 when nothing is stored.
     */
    public static final String ACTIVE_DRIVE_DETECTOR_KEY = "active_drive_detector";
    public static final int ACTIVE_DRIVE_DETECTOR_DEFAULT = 0;

    /**
     * The client-side master switch for drive detection, changed by
     * setDriveDetectionAllowedByClient. Without the PREF prefix it stays outside remote
     * configuration.
     */
    public static final String ENABLE_ANY_DRIVE_DETECTION_KEY = "any_drive_detection_enabled";
    public static final boolean ENABLE_ANY_DRIVE_DETECTION_DEFAULT = true;

    /**
     * These four entries live in persistedPrefs. When VERSION_OVERRIDE_KEY is set, its value
     * replaces the package versionName in initAppVersion.
     */
    public static final String SERVER_ENDPOINT_KEY = "server_base_url";
    public static final String VERSION_KEY = "app_version";
    public static final String VERSION_OVERRIDE_KEY = "app_version_override";
    public static final String VERSION_CODE_KEY = "app_version_code";

    /**
     * This flag and the Wi-Fi flag below are also copied into static fields by loadLoggingFlags,
     * so the static getters return them without a preference read.
     */
    public static final String PREF_ENABLE_LOCATION_LOGGING_KEY = "enable_location_logging";
    public static final Boolean PREF_ENABLE_LOCATION_LOGGING_DEFAULT = false;
    public static final String PREF_ENABLE_WIFI_LOGGING_KEY = "enable_wifi_logging";
    public static final Boolean PREF_ENABLE_WIFI_LOGGING_DEFAULT = true;
    public static final String ENABLE_UPLOAD_ON_WIFI_ONLY_KEY = "wifi_only_upload_enabled";
    public static final Boolean ENABLE_UPLOAD_ON_WIFI_ONLY_DEFAULT = false;

    /**
     * Stored only while remote configuration is off. setConfigurationDefaults writes false and
     * clears the server layer, then removes the entry again on re-enable, so an absent entry means
     * enabled.
     */
    public static final String ENABLE_REMOTE_CONFIG_KEY = "enable_remote_config";
    public static final Boolean ENABLE_REMOTE_CONFIG = true;

    public static final String PREF_CLOG_TIME_BEFORE_SHIP_MS_KEY = "clog_time_before_ship_msecs";
    /**
     * Numeric defaults are Strings, so an app override for such a key must also be a String. A
     * Long with the same number is rejected in setConfigurationDefaults because its class differs.
     */
    public static final String PREF_CLOG_TIME_BEFORE_SHIP_MS_DEFAULT = "21600000"; // 6 hours

    public static final String PREF_DATAMANAGER_CONFIG_UPDATE_DELAY_MSECS_KEY =
        "datamanager_config_update_delay";
    public static final String PREF_DATAMANAGER_CONFIG_UPDATE_DELAY_MSECS_DEFAULT = "43200000"; // 12 hours

    public static final String PREF_NUMBER_DAY_TO_KEEP_TRIP_KEY = "number_days_to_keep_trip";
    public static final String PREF_NUMBER_DAY_TO_KEEP_TRIP_DEFAULT = "30";

    public static final String PREF_VTRACK_UPLOAD_PATH_KEY = "datamanager_url_upload_path";
    public static final String PREF_VTRACK_UPLOAD_PATH_DEFAULT = "/VTrack/mobile/submit";

    public static final String PREF_PROXY_BASE_URL_KEY = "proxy_server_base_url";
    public static final String PREF_PROXY_BASE_URL_DEFAULT = "https://mobile-proxy.example";
    public static final String PREF_PROXY_UPLOAD_ONLY_KEY = "upload_via_proxy_only";
    public static final Boolean PREF_PROXY_UPLOAD_ONLY_DEFAULT = false;

    public static final String PREF_REMOTE_LOGGING_ENDPOINT_KEY = "remote_logging_base_url";
    public static final String PREF_REMOTE_LOGGING_ENDPOINT_DEFAULT = "https://mobile-log.example";

    public static final String PREF_IS_RESTARTABLE_MAX_MINUTES_KEY = "is_restartable_max_minutes";
    public static final String PREF_IS_RESTARTABLE_MAX_MINUTES_DEFAULT = "10"; // 10 minutes

    public static final String PREF_SVR_LOCATION_TIMEOUT_KEY = "svr_location_timeout";
    public static final String PREF_SVR_LOCATION_TIMEOUT_DEFAULT = "120000";

    public static final String PREG_TAG_ACTIVATION_NEGATIVE_INDICATION_TIMEOUT_SECONDS_DEFAULT = "0";
    public static final String PREF_TAG_ACTIVATION_NEGATIVE_INDICATION_TIMEOUT_SECONDS_KEY =
            "tag_activation_negative_indication_timeout_seconds";

    public static final String PREF_TAG_ACTIVATION_SCANNING_TIMEOUT_SEC_KEY = "tag_activation_scanning_timeout_seconds";
    public static final String PREF_TAG_ACTIVATION_SCANNING_TIMEOUT_SEC_DEFAULT = "8";

    public static final String PREF_STOP_IF_RECENT_DISTANCE_LESS_THAN_X_METERS_KEY =
            "drive_detector_stop_if_recent_distance_less_than_x_meters";
    public static final String PREF_STOP_IF_RECENT_DISTANCE_LESS_THAN_X_METERS_DEFAULT = "50"; // meters

    public static final String PREF_RECORD_MAGNETOMETER_KEY = "sensor_mag_enabled";
    public static final Boolean PREF_RECORD_MAGNETOMETER_DEFAULT = true;

    public static final String PREF_RECORD_PRESSURE_KEY = "sensor_pressure_enabled";
    public static final Boolean PREF_RECORD_PRESSURE_DEFAULT = true;

    public static final String PREF_PHONE_IMPACT_SERVER_NOTIFICATION_ENABLED_KEY = "phone_impact_server_notification_enabled";
    public static final Boolean PREF_PHONE_IMPACT_SERVER_NOTIFICATION_ENABLED_DEFAULT = false;

    public static final String PREF_PHONE_IMPACT_BUFFER_HISTORY_SECONDS_KEY = "phone_impact_buffer_history_seconds";
    public static final String PREF_PHONE_IMPACT_BUFFER_HISTORY_SECONDS_DEFAULT = "35"; // 35 seconds

    public static final String PREF_ENABLE_PHONE_ONLY_LIVE_TRACKING_KEY = "enable_phone_only_tracking";
    public static final Boolean PREF_ENABLE_PHONE_ONLY_LIVE_TRACKING_DEFAULT = false;

    public static final String PREF_TAG_TRACES_TO_DEVICE_LOGS_KEY = "tag_traces_to_device_logs";
    /**
     * Aliases the proxy-upload-only default, so it is false. The ticks default on the next line
     * aliases this one in turn.
     */
    public static final Boolean PREF_TAG_TRACES_TO_DEVICE_LOGS_DEFAULT = PREF_PROXY_UPLOAD_ONLY_DEFAULT;
    public static final String PREF_TAG_TRACES_TO_TICKS_KEY = "tag_traces_to_ticks";
    public static final Boolean PREF_TAG_TRACES_TO_TICKS_DEFAULT = PREF_TAG_TRACES_TO_DEVICE_LOGS_DEFAULT;

    public static final String PREF_IMPACT_ALERT_DELAY_BEFORE_SEND_KEY = "impact_alert_time_to_send";
    public static final String PREF_IMPACT_ALERT_DELAY_BEFORE_SEND_DEFAULT = "10000"; // 10 seconds

    public static final String PREF_MAX_APP_FOREGROUND_ELAPSED_KEY = "max_app_foreground_elapsed";
    public static final String PREF_MAX_APP_FOREGROUND_ELAPSED_DEFAULT = "86400000"; // 24 hours

    public static final String PREF_DRIVE_DETECTOR_IN_DRIVE_ACTIVITY_CHECK_MS_KEY =
        "drive_detector_in_drive_activity_check_ms_key";
    public static final String PREF_DRIVE_DETECTOR_IN_DRIVE_ACTIVITY_CHECK_MS_DEFAULT = "180000"; // 3 minutes

    public static final String PREF_DRIVE_DETECTOR_STOP_IF_NO_LOCATION_MS_KEY =
        "drive_detector_stop_if_no_location_ms_key";
    public static final String PREF_DRIVE_DETECTOR_STOP_IF_NO_LOCATION_MS_DEFAULT = "300000"; // 5 minutes

    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_TIMEOUT_KEY =
        "drive_detector_startmonitor_timeout_key";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_TIMEOUT_DEFAULT = "120000"; // 2 minutes

    public static final String PREF_DRIVE_DETECTOR_ASSUME_STILL_AFTER_MS_KEY =
        "drive_detector_assume_still_after_ms";
    public static final String PREF_DRIVE_DETECTOR_ASSUME_STILL_AFTER_MS_DEFAULT = "299000";

    public static final String PREF_GEMINI_DRIVE_STATE_POLL_PERIOD_MS_KEY =
        "drive_state_poll_period_ms";
    public static final String PREF_GEMINI_DRIVE_STATE_POLL_PERIOD_MS_DEFAULT = "5000"; // 5 seconds

    /**
     * No matching DEFAULT constant exists, so collectDefaults records an empty String as this
     * key's default. getTagCompanyIds parses the stored CSV text into a list of shorts.
     */
    public static final String PREF_TAG_COMPANY_CSV_KEY = "tag_company_id_csv";

    public static final String PREF_MAX_VIEW_LOCATIONS_KEY = "max_view_locations";
    public static final String PREF_MAX_VIEW_LOCATIONS_DEFAULT = "250";

    public static final String PREF_TAG_CONN_DELAY_SECONDARY_DRIVER_MILLIS_KEY = "tag_conn_delay_secondary_driver_millis";
    public static final String PREF_TAG_CONN_DELAY_SECONDARY_DRIVER_MILLIS_DEFAULT = "0";

    public static final String PREF_TAG_CONN_DELAY_PRIMARY_DRIVER_MILLIS_KEY = "tag_conn_delay_primary_driver_millis";
    public static final String PREF_TAG_CONN_DELAY_PRIMARY_DRIVER_MILLIS_DEFAULT = "0";

    public static final String PREF_TAG_CONN_DELAY_NOT_ON_POLICY_MILLIS_KEY = "tag_conn_delay_not_on_policy_millis";
    public static final String PREF_TAG_CONN_DELAY_NOT_ON_POLICY_MILLIS_DEFAULT = "0";

    public static final String PREF_TAG_CONN_DELAY_LOW_BATTERY_OR_NO_LOCATION_MILLIS_KEY =
        "tag_conn_delay_no_location_or_low_battery_millis";
    public static final String PREF_TAG_CONN_DELAY_LOW_BATTERY_OR_NO_LOCATION_MILLIS_DEFAULT = "0";

    public static final String PREF_TAG_CONN_DELAY_RESET_MILLIS_KEY = "tag_conn_delay_reset_millis";
    public static final String PREF_TAG_CONN_DELAY_RESET_MILLIS_DEFAULT = "120000";

    public static final String PREF_FILTERENGINE_RAW_MODE_TRIP_PERCENTAGE_KEY = "filterengine_raw_mode_trip_percentage";
    public static final String PREF_FILTERENGINE_RAW_MODE_TRIP_PERCENTAGE_DEFAULT = "0";

    public static final String PREF_ENABLE_MANUAL_RECORD_KEY = "enable_manual_record";
    public static final Boolean PREF_ENABLE_MANUAL_RECORD_DEFAULT = false;

    public static final String PREF_ENABLE_SVR_KEY = "cmt_svr_enabled";
    /**
     * Aliases the manual-record default, false, so the server side leaves SVR off until
     * configuration enables it.
     */
    public static final Boolean PREF_ENABLE_SVR_DEFAULT = PREF_ENABLE_MANUAL_RECORD_DEFAULT;

    public static final String PREF_ENABLE_CUSTOM_DRIVE_ID_KEY = "enable_custom_drive_id";
    public static final Boolean PREF_ENABLE_CUSTOM_DRIVE_ID_DEFAULT = false;

    public static final String PREF_FILTERENGINE_CONFIG_JSON_KEY = "filterengine_config_json";
    public static final String PREF_FILTERENGINE_CONFIG_JSON_DEFAULT = "";

    public static final String PREF_FILTERENGINE_GYRO_DATA_FORMAT_STRING_KEY = "filterengine_gyro_data_format_string";
    public static final String PREF_FILTERENGINE_GYRO_DATA_FORMAT_STRING_DEFAULT = "%.3f";

    public static final String PREF_PASSIVE_BURST_ALLOWED_API_VERSIONS_KEY = "passive_burst_allowed_api_versions_csv";
    public static final String PREF_PASSIVE_BURST_ALLOWED_API_VERSIONS_DEFAULT = "29"; // Android 10

    public static final String PREF_BT_SCAN_BG_SERVICE_MAX_API_LEVEL_KEY = "bt_scan_bg_service_max_api_level";
    public static final String PREF_BT_SCAN_BG_SERVICE_MAX_API_LEVEL_DEFAULT = "23"; // Android 6.0

    public static final String PREF_PASSIVE_BURST_DURATION_MS_KEY = "passive_burst_duration_ms";
    public static final String PREF_PASSIVE_BURST_DURATION_MS_DEFAULT = "120000"; // 2 minutes

    public static final String PREF_PASSIVE_BURST_MIN_INTERVAL_MS_KEY = "passive_burst_min_interval_ms";
    public static final String PREF_PASSIVE_BURST_MIN_INTERVAL_MS_DEFAULT = "3600000"; // 60 minutes

    public static final String PREF_ENABLE_BT_AUTO_MODE_KEY = "enable_bt_auto";
    public static final Boolean PREF_ENABLE_BT_AUTO_MODE_DEFAULT = true;

    public static final String PREF_ENABLE_DOCKED_AUTO_MODE_KEY = "enable_docked_auto";
    public static final Boolean PREF_ENABLE_DOCKED_AUTO_MODE_DEFAULT = true;

    public static final String PREF_MAX_RETAINED_DEVICE_EVENTS_KEY = "max_retained_device_events";
    public static final String PREF_MAX_RETAINED_DEVICE_EVENTS_DEFAULT = "1000";

    public static final String PREF_MAX_TICK_UPLOAD_FILE_SIZE_KEY = "max_tick_upload_file_size";
    public static final String PREF_MAX_TICK_UPLOAD_FILE_SIZE_DEFAULT = "5242880";

    public static final String PREF_TOGGLE_BLUETOOTH_ON_SCAN_FAILED_INTERVAL_KEY = "toggle_bluetooth_on_scan_failed_interval_ms";
    public static final String PREF_TOGGLE_BLUETOOTH_ON_SCAN_FAILED_INTERVAL_DEFAULT = "-1";

    public static final String PREF_TOGGLE_BLUETOOTH_FORCE_ON_KEY = "toggle_bluetooth_force_on";
    /**
     * Aliases the upload-logs-after-panic default, so forcing Bluetooth on starts as false.
     */
    public static final Boolean PREF_TOGGLE_BLUETOOTH_FORCE_ON_DEFAULT = PREF_ENABLE_UPLOAD_LOGS_AFTER_PANIC_DEFAULT;

    public static final String PREF_IS_DELETE_TRIP_AFTER_UPLOAD_KEY = "set_trips_to_delete_after_upload";
    public static final Boolean PREF_IS_DELETE_TRIP_AFTER_UPLOAD_DEFAULT = false;

    public static final String PREF_ENABLE_KEYSTORE_KEY = "enable_keystore";
    /**
     * Aliases the docked-auto default, true. The phone telematics logging default aliases this
     * one, so editing the docked default changes all three.
     */
    public static final Boolean PREF_ENABLE_KEYSTORE_DEFAULT = PREF_ENABLE_DOCKED_AUTO_MODE_DEFAULT;

    public static final String PREF_DEVICE_LOG_FORMAT_KEY = "device_log_format";
    public static final String PREF_DEVICE_LOG_FORMAT_DEFAULT = "raw";

    public static final String PREF_IMPACT_TIMER_EXTENSION_SECONDS_KEY = "impact_timer_extension_seconds";
    public static final String PREF_IMPACT_TIMER_EXTENSION_SECONDS_DEFAULT = "120";

    public static final String PREF_SAFETY_MANAGER_DELAY_BT_CABIN_IMAGE_FETCH_SECONDS_KEY = "safety_manager_delay_bt_cabin_image_fetch_seconds";
    public static final String PREF_SAFETY_MANAGER_DELAY_BT_CABIN_IMAGE_FETCH_SECONDS_DEFAULT = "0";

    public static final String PREF_SAFETY_MANAGER_GET_VIDEO_NO_DATA_DELAY_SECONDS_KEY = "safety_manager_tag_wifi_get_video_no_data_delay_seconds";
    public static final String PREF_SAFETY_MANAGER_GET_VIDEO_NO_DATA_DELAY_SECONDS_DEFAULT = "1";

    /**
     * The name lacks the KEY suffix, so collectDefaults does not treat this entry as configurable,
     * and neither layer can set it.
     */
    public static final String PREF_SAFETY_MANAGER_OTA_CHUNK_SIZE_IN_BYTES = "safety_manager_ota_chunk_size_in_bytes";
    public static final String PREF_SAFETY_MANAGER_OTA_CHUNK_SIZE_IN_BYTES_DEFAULT = "131072";

    /**
     * The value starts with nolog, which makes writeConfigOverrides log a placeholder instead of
     * the stored value. With no DEFAULT constant it is treated as a String key whose default is
     * empty.
     */
    public static final String PREF_SAFETY_MANAGER_SSH_PRIVATE_KEY = "nolog_safety_manager_ssh_private_key";

    public static final String PREF_SAFETY_MANAGER_TAG_WIFI_SSID_KEY = "safety_manager_tag_wifi_ssid";
    public static final String PREF_SAFETY_MANAGER_TAG_WIFI_SSID_DEFAULT = "bluebell";

    public static final String PREF_SAFETY_MANAGER_GET_VIDEO_TIMEOUT_SECONDS_KEY = "safety_manager_tag_wifi_get_video_timeout_seconds";
    public static final String PREF_SAFETY_MANAGER_GET_VIDEO_TIMEOUT_SECONDS_DEFAULT = "5";

    /**
     * Like the OTA chunk size entry, this name does not end in KEY, so it is outside the
     * reflective key set.
     */
    public static final String PREF_SAFETY_MANAGER_SSH_COMMAND = "safety_manager_ssh_command";
    public static final String PREF_SAFETY_MANAGER_TAG_WIFI_CABIN_IMAGE_PATH_KEY = "safety_manager_tag_wifi_get_cabin_image_path";
    public static final String PREF_SAFETY_MANAGER_TAG_WIFI_CABIN_IMAGE_PATH_DEFAULT = "cabin-image";
    public static final String PREF_SAFETY_MANAGER_TOGGLE_WIFI_FORCE_ON_KEY = "safety_manager_toggle_wifi_force_on";
    public static final Boolean PREF_SAFETY_MANAGER_TOGGLE_WIFI_FORCE_ON_DEFAULT = false;

    public static final String PREF_CONFIG_TAG_KEY = "config_tag";
    public static final String PREF_CONFIG_TAG_DEFAULT = "cmt";

    public static final String PREF_ENABLE_NETWORK_ENV_LOGGING_KEY = "enable_network_env_logging";
    public static final Boolean PREF_ENABLE_NETWORK_ENV_LOGGING_DEFAULT = true;

    public static final String PREF_ENABLE_BT_CONNECTED_DEVICE_LOGGING_NAME_KEY = "enable_bluetooth_devices_logging";
    public static final Boolean PREF_ENABLE_BT_CONNECTED_DEVICE_LOGGING_NAME_DEFAULT = true;

    public static final String PREF_AUDIO_STATE_LOGGING_LEVEL_KEY = "audio_state_logging_level";
    public static final String PREF_AUDIO_STATE_LOGGING_LEVEL_DEFAULT = "1";

    public static final String PREF_TAG_TRIP_WAIT_END_MAX_DELAY_KEY = "tag_trip_wait_end_max_delay";
    public static final String PREF_TAG_TRIP_WAIT_END_MAX_DELAY_DEFAULT = "600000";

    public static final String PREF_TAG_TRIP_WAIT_END_MIN_SPEED_KEY = "tag_trip_wait_end_min_speed";
    public static final String PREF_TAG_TRIP_WAIT_END_MIN_SPEED_DEFAULT = "9";

    public static final String PREF_ENABLE_V2_LINKING_COMPAT_KEY = "enable_v2_linking_compatibility_mode";
    public static final Boolean PREF_ENABLE_V2_LINKING_COMPAT_DEFAULT = true;

    public static final String PREF_LOG_REDUNDANT_DISTRACTION_EVENTS_KEY = "log_redundant_distraction_events";
    public static final Boolean PREF_LOG_REDUNDANT_DISTRACTION_EVENTS_DEFAULT = false;

    public static final String PREF_TAG_COMPANY_ID_CACHE_DURATION_KEY = "tag_company_id_cache_duration";
    public static final String PREF_TAG_COMPANY_ID_CACHE_DURATION_DEFAULT = "14400000";

    public static final String PREF_TAG_KEEP_ALIVE_PERIOD_KEY = "tag_keep_alive_period";
    public static final String PREF_TAG_KEEP_ALIVE_PERIOD_DEFAULT = "60000";

    public static final String PREF_TAG_ENCRYPTION_MODE_KEY = "tag_encryption_mode";
    /**
     * getTagEncryptionMode recognizes only always_encrypt and optional_encrypt. Any other stored
     * text selects NEVER.
     */
    public static final String PREF_TAG_ENCRYPTION_MODE_DEFAULT = "optional_encrypt";

    public static final String PREF_TAG_IMPACT_BUFFER_HISTORY_SECONDS_KEY = "tag_impact_buffer_history_seconds";
    public static final String PREF_TAG_IMPACT_BUFFER_HISTORY_SECONDS_DEFAULT = "35";

    public static final String PREF_TAG_NOTIFY_STATUS_FORMAT_JSON_KEY = "tag_notify_status_format_json";
    /**
     * A JSON layout for status message 3. Each member gives a name, a type, and optionally a
     * valueScale and a bitfield width. paddingBits and paddingBytes entries skip space between
     * members.
     */
    public static final String PREF_TAG_NOTIFY_STATUS_FORMAT_JSON_DEFAULT = "{\n  \"statusMessage\": {\n    \"3\": {\n      \"members\": [\n        {\n          \"name\": \"batteryVoltage\",\n          \"type\": \"uint8\",\n          \"valueScale\": 0.05\n        },\n        {\n          \"name\": \"batteryCurrent\",\n          \"type\": \"int8\",\n          \"valueScale\": 0.125\n        },\n        {\n          \"name\": \"batterySOC\",\n          \"type\": \"int8\"\n        },\n        {\n          \"name\": \"batteryTemperature\",\n          \"type\": \"int8\"\n        },\n        {\n          \"name\": \"cameraStatus\",\n          \"type\": \"uint8\",\n          \"bitfield\": 3\n        },\n        {\n          \"name\": \"wifiConnections\",\n          \"type\": \"uint8\",\n          \"bitfield\": 3\n        },\n        {\n          \"name\": \"chargerReady\",\n          \"type\": \"bool\",\n          \"bitfield\": 1\n        },\n        {\n          \"name\": \"usomPower\",\n          \"type\": \"bool\",\n          \"bitfield\": 1\n        },\n        {\n          \"name\": \"bleConnections\",\n          \"type\": \"uint8\",\n          \"bitfield\": 3\n        },\n        {\n          \"name\": \"inMotion\",\n          \"type\": \"bool\",\n          \"bitfield\": 1\n        },\n        {\n          \"name\": \"passengerCount\",\n          \"type\": \"uint8\",\n          \"bitfield\": 4\n        },\n        {\n          \"name\": \"driverConfidence\",\n          \"type\": \"uint8\"\n        },\n        {\n          \"name\": \"cameraManagerState\",\n          \"type\": \"uint8\",\n          \"bitfield\": 3\n        },\n        {\n          \"name\": \"chargerPlugState\",\n          \"type\": \"uint8\",\n          \"bitfield\": 2\n        },\n        {\n          \"name\": \"newIncident\",\n          \"type\": \"bool\",\n          \"bitfield\": 1\n        },\n        {\n          \"paddingBits\": 2\n        },\n        {\n          \"name\": \"wifiState\",\n          \"type\": \"uint8\",\n          \"bitfield\": 2\n        },\n        {\n          \"name\": \"wifiMode\",\n          \"type\": \"uint8\",\n          \"bitfield\": 3\n        },\n        {\n          \"paddingBits\": 3\n        },\n        {\n          \"paddingBytes\": 1\n        },\n        {\n          \"name\": \"appStopCountDown\",\n          \"type\": \"uint16\"\n        }\n      ]\n    }\n  }\n}";

    /**
     * Holds the override UUID bytes as Base64 text. setOverrideTagUuid writes it and
     * getOverrideTagUuid decodes it.
     */
    public static final String TAG_DEFAULT_UUID_KEY = "tag_default_uuid";

    /**
     * PREF_SERVICE_FOREGROUND_KEY is the server-side flag and SERVICE_FOREGROUND_USER_SETTING the
     * user-side one. isRunningServiceInForegroundPreferred ORs the two unless the service is set
     * to run in the background.
     */
    public static final String PREF_SERVICE_FOREGROUND_KEY = "run_service_foreground";
    /**
     * An upper bound in MB used by initServiceForeground when no server flag exists. Devices whose
     * memory class is below it get foreground as their initial user setting.
     */
    public static final String PREF_SERVICE_FOREGROUND_MEMORY_CLASS_MAX_KEY = "run_service_foreground_memory_class_max";
    public static final String PREF_SERVICE_FOREGROUND_MEMORY_CLASS_MAX_DEFAULT = "128";
    public static final Boolean PREF_SERVICE_FOREGROUND_DEFAULT = false;
    public static final String SERVICE_FOREGROUND_USER_SETTING = "run_service_foreground_user_setting";

    public static final String PREF_MIGRATED_FLAG = "prefs_migrated";

    /**
     * A CSV of countries. When present in persistedPrefs, getValidCountries prefers it over the
     * string set stored by customizeService.
     */
    public static final String PREF_VALID_COUNTRY_CSV_KEY = "valid_country_csv";

    public static final String PREF_WIFI_MAX_LOGGED_AP_NUM_KEY = "wifi_max_logger_ap_num";
    public static final String PREF_WIFI_MAX_LOGGED_AP_NUM_DEFAULT = "5";

    //hash Bluetooth device name
    public static final String PREF_HASH_BLUETOOTH_DEVICE_NAME_KEY = "hash_bluetooth_device_name";
    public static final Boolean PREF_HASH_BLUETOOTH_DEVICE_NAME_DEFAULT = true;

    public static final String PREF_MAX_DELAY_BETWEEN_FAILED_TAG_CONNECTIONS_KEY =
            "max_delay_between_failed_tag_connections_ms";

    public static final String PREF_MAX_DELAY_BETWEEN_FAILED_TAG_CONNECTIONS_DEFAULT = "10000";

    public static final String PREF_TAG_FORCE_BT4_KEY = "tag_force_bt4";

    public static final String PREF_IGNORE_LATE_GATT_DISCONNECT_KEY = "ignore_late_gatt_disconnect";
    public static final Boolean PREF_IGNORE_LATE_GATT_DISCONNECT_DEFAULT = false;

    public static final String PREF_PANIC_ALERT_MSG_INTERVAL_MS_KEY = "panic_alert_message_interval_ms";
    public static final String PREF_PANIC_ALERT_MSG_INTERVAL_MS_DEFAULT = "10000";

    public static final String PREF_PANIC_BUTTON_ALARM_PERIOD_KEY = "panic_button_alarm_period";
    public static final String PREF_PANIC_BUTTON_ALARM_PERIOD_DEFAULT = "300000"; // 5 minutes

    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPSSPD_NONZERO_THR_KEY =
            "drive_detector_startmonitor_gpsspd_nonzero_thr";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPSSPD_NONZERO_THR_DEFAULT = "3";

    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPSSPD_SPD_THR_KEY =
            "drive_detector_startmonitor_gpsspd_spd_thr";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPSSPD_SPD_THR_DEFAULT = "3";

    public static final String PREF_USE_FILTERENGINE_IMPACT_DATA_KEY =
            "use_filterengine_impact_data";

    public static final Boolean PREF_USE_FILTERENGINE_IMPACT_DATA_DEFAULT = true;

    public static final String PREF_CRASH_DETECTOR_LOG_RESPONSE_BODY_KEY =
            "log_impact_response_body";

    public static final Boolean PREF_CRASH_DETECTOR_LOG_RESPONSE_BODY_DEFAULT = false;

    public static final String PREF_ENABLE_IMPACT_ALERT_KEY =
            "enable_impact_alert";

    public static final Boolean PREF_ENABLE_IMPACT_ALERT_DEFAULT = true;

    public static final String PREF_IMPACT_ALERT_BEFORE_SENDING_KEY =
            "impact_alert_warn_before_sending";

    public static final Boolean PREF_IMPACT_ALERT_BEFORE_SENDING_DEFAULT = false;

    public static final String PREF_CRASH_DETECTOR_APP_NOTIFICATION_POLICY_KEY =
            "crash_detector_app_notification_policy";

    public static final String PREF_CRASH_DETECTOR_APP_NOTIFICATION_POLICY_DEFAULT = "backend_verified_only";

    public static final String PREF_CRASH_DETECTOR_SIMULTANEOUS_CRASHES_POLICY_KEY =
            "phone_impact_behavior_in_tag_mode";

    public static final String PREF_CRASH_DETECTOR_SIMULTANEOUS_CRASHES_POLICY_DEFAULT =
            "suppress_phone_impacts";

    public static final String PREF_TAG_BLACK_LIST_TIME_SERVER_REJECTION_SECONDS_KEY =
            "tag_black_list_time_for_server_rejection_seconds";

    public static final String PREF_TAG_BLACK_LIST_TIME_SERVER_REJECTION_SECONDS_DEFAULT =
            "300"; // 5 minutes

    public static final String PREF_TAG_BLACK_LIST_TIME_GENERAL_FAILURE_KEY =
            "tag_black_list_time_for_general_failure_seconds";

    public static final String PREF_TAG_BLACK_LIST_TIME_GENERAL_FAILURE_DEFAULT =
            "60"; // 1 minute

    public static final String PREF_MIN_FAILURE_COUNT_TO_BLOCK_NETWORK_KEY = "min_failure_count_to_block_network";
    public static final String PREF_MIN_FAILURE_COUNT_TO_BLOCK_NETWORK_KEY_DEFAULT = "10";
    public static final String PREF_MAX_SECONDS_NETWORK_CAN_BE_BLOCKED_KEY = "max_seconds_network_can_be_blocked";
    public static final String PREF_MAX_SECONDS_NETWORK_CAN_BE_BLOCKED_KEY_DEFAULT = "120";

    public static final String PREF_JSON_STREAM_MAX_FILE_SIZE_KEY = "json_stream_max_file_size";
    public static final String PREF_JSON_STREAM_MAX_FILE_SIZE_DEFAULT = "65536";

    public static final String PREF_JSON_STREAM_MAX_AGE_FORCE_UPLOAD_KEY = "json_stream_max_age_force_upload";
    public static final String PREF_JSON_STREAM_MAX_AGE_FORCE_UPLOAD_DEFAULT = "259200000";

    public static final String PREF_ENABLE_TAG_TELEMATICS_LOGGING_KEY = "enable_tag_telematics_logging";
    public static final Boolean PREF_ENABLE_TAG_TELEMATICS_LOGGING_DEFAULT = true;

    public static final String PREF_ENABLE_PHONE_TELEMATICS_LOGGING_KEY = "enable_phone_telematics_logging";
    public static final Boolean PREF_ENABLE_PHONE_TELEMATICS_LOGGING_DEFAULT = PREF_ENABLE_KEYSTORE_DEFAULT;

    public static final String PREF_LOG_MEMORY_USAGE_SEC_KEY = "memory_usage_log_interval_sec";
    public static final String PREF_LOG_MEMORY_USAGE_SEC_DEFAULT = "0";

    public static final String PREF_LOG_FULL_HTTP_REQUEST_HEADERS_KEY = "log_full_http_request_headers";
    public static final Boolean PREF_LOG_FULL_HTTP_REQUEST_HEADERS_DEFAULT = false;

    public static final String PREF_LOG_FULL_HTTP_REQUEST_RESPONSE_BODY_KEY = "log_full_http_request_and_response_body";
    public static final Boolean PREF_LOG_FULL_HTTP_REQUEST_RESPONSE_BODY_DEFAULT = false;

    public static final String PREF_ACCEL_GYRO_SAMPLE_RATE_HZ_KEY = "accel_gyro_sample_rate_hz";
    public static final String PREF_ACCEL_GYRO_SAMPLE_RATE_HZ_DEFAULT = "-1";

    public static final String PREF_AUTOMATIC_LOCATION_POST_PERIOD_MS_KEY = "automatic_location_post_period_ms";
    public static final String PREF_AUTOMATIC_LOCATION_POST_PERIOD_MS_DEFAULT = "-1";

    public static final String PREF_DRIVE_DETECTOR_B_S_KEY = "drive_detector_b_s";
    public static final String PREF_DRIVE_DETECTOR_B_S_DEFAULT = "30";

    public static final String PREF_DRIVE_DETECTOR_B_E_KEY = "drive_detector_b_e";
    public static final String PREF_DRIVE_DETECTOR_B_E_DEFAULT = "90";

    public static final String PREF_DRIVE_DETECTOR_Z_STILL_KEY = "drive_detector_z_still";
    public static final String PREF_DRIVE_DETECTOR_Z_STILL_DEFAULT = "90";

    public static final String PREF_DRIVE_DETECTOR_S_THR_S_KEY = "drive_detector_s_thr_s";
    public static final String PREF_DRIVE_DETECTOR_S_THR_S_DEFAULT = "60";

    public static final String PREF_DRIVE_DETECTOR_S_THR_E_KEY = "drive_detector_s_thr_e";
    public static final String PREF_DRIVE_DETECTOR_S_THR_E_DEFAULT = "150";

    public static final String PREF_DRIVE_DETECTOR_C_MIN_IN_VEHICLE_KEY = "drive_detector_c_min_in_vehicle";
    public static final String PREF_DRIVE_DETECTOR_C_MIN_IN_VEHICLE_DEFAULT = "1";

    public static final String PREF_DRIVE_DETECTOR_W_ON_FOOT_KEY = "drive_detector_w_on_foot";
    public static final String PREF_DRIVE_DETECTOR_W_ON_FOOT_DEFAULT = "0.8";

    public static final String PREF_DRIVE_DETECTOR_W_ON_BICYCLE_KEY = "drive_detector_w_on_bicycle";
    public static final String PREF_DRIVE_DETECTOR_W_ON_BICYCLE_DEFAULT = "0.2";

    public static final String PREF_DRIVE_DETECTOR_W_UNKNOWN_KEY = "drive_detector_w_unknown";
    public static final String PREF_DRIVE_DETECTOR_W_UNKNOWN_DEFAULT = "0.2";

    public static final String PREF_DRIVE_DETECTOR_W_STILL_U_KEY = "drive_detector_w_still_u";
    public static final String PREF_DRIVE_DETECTOR_W_STILL_U_DEFAULT = "0.5";

    public static final String PREF_DRIVE_DETECTOR_W_STILL_D_KEY = "drive_detector_w_still_d";
    public static final String PREF_DRIVE_DETECTOR_W_STILL_D_DEFAULT = "-0.1";

    public static final String PREF_DRIVE_DETECTOR_W_TILTING_KEY = "drive_detector_w_tilting";
    public static final String PREF_DRIVE_DETECTOR_W_TILTING_DEFAULT = "0.1";

    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_S_THR_KEY = "drive_detector_startmonitor_s_thr";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_S_THR_DEFAULT = "30";

    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPS_CHECKDUR_KEY = "drive_detector_startmonitor_gps_checkdur";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPS_CHECKDUR_DEFAULT = "60000";

    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPS_INTERSAMPLE_TIME_KEY = "drive_detector_startmonitor_gps_intersample_time";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPS_INTERSAMPLE_TIME_DEFAULT = "1000";

    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_S_THR_KEY = "drive_detector_trafficmonitor_s_thr";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_S_THR_DEFAULT = "50";

    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPSSPD_THR_KEY = "drive_detector_trafficmonitor_gpsspd_thr";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPSSPD_THR_DEFAULT = "2";

    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPSSPD_NONZERO_THR_KEY = "drive_detector_trafficmonitor_gpsspd_nonzero_thr";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPSSPD_NONZERO_THR_DEFAULT = "3";

    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPS_CHECKDUR_KEY = "drive_detector_trafficmonitor_gps_checkdur";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPS_CHECKDUR_DEFAULT = "20000";

    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPS_INTERSAMPLE_TIME_KEY = "drive_detector_trafficmonitor_gps_intersample_time";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPS_INTERSAMPLE_TIME_DEFAULT = "2000";

    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_RAMP_THR_KEY = "drive_detector_trafficmonitor_ramp_thr";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_RAMP_THR_DEFAULT = "25000";

    public static final String PREF_DRIVE_DETECTOR_MIN_TIME_SINCE_PHANTOM_KEY = "drive_detector_min_time_since_phantom";
    public static final String PREF_DRIVE_DETECTOR_MIN_TIME_SINCE_PHANTOM_DEFAULT = "1800000"; // 30 min

    public static final String PREF_DRIVE_DETECTOR_WIFI_LOSS_DISTANCE_KEY = "drive_detector_wifi_loss_distance";
    public static final String PREF_DRIVE_DETECTOR_WIFI_LOSS_DISTANCE_DEFAULT = "250";

    public static final String PREF_DRIVE_DETECTOR_IGNORE_WALK_SPEED_KEY = "drive_detector_ignore_walk_speed";
    public static final String PREF_DRIVE_DETECTOR_IGNORE_WALK_SPEED_DEFAULT = "11";

    public static final String PREF_DRIVE_DETECTOR_MIN_DISTANCE_FROM_PHANTOM_KEY = "drive_detector_min_distance_from_phantom";
    public static final String PREF_DRIVE_DETECTOR_MIN_DISTANCE_FROM_PHANTOM_DEFAULT = "100";

    public static final String PREF_DRIVE_DETECTOR_PERIODIC_CHECK_MS_KEY = "drive_detector_periodic_check_ms";
    public static final String PREF_DRIVE_DETECTOR_PERIODIC_CHECK_MS_DEFAULT = "300000"; // ms

    public static final String PREF_DRIVE_DETECTOR_RECENT_GPS_WINDOW_MS_KEY = "drive_detector_recent_gps_window_ms";
    public static final String PREF_DRIVE_DETECTOR_RECENT_GPS_WINDOW_MS_DEFAULT = "300000"; // ms

    public static final String PREF_DRIVE_DETECTOR_STOP_IF_SPEED_LESS_THAN_KEY = "drive_detector_stop_if_speed_less_than";
    public static final String PREF_DRIVE_DETECTOR_STOP_IF_SPEED_LESS_THAN_DEFAULT = "1";

    public static final String PREF_DRIVE_DETECTOR_MIN_BATTERY_LEVEL_TO_START_DRIVE_KEY = "drive_detector_min_battery_level_to_start_drive";
    public static final String PREF_DRIVE_DETECTOR_MIN_BATTERY_LEVEL_TO_START_DRIVE_DEFAULT = "10";

    public static final String PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_KEY = "use_netloc_override";
    public static final Boolean PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_DEFAULT = true;

    public static final String PREF_DRIVE_DETECTOR_NETLOC_OVERRIDE_GOOGLE_PLAY_DELAY_SEC_KEY = "netloc_override_delay_sec";
    public static final String PREF_DRIVE_DETECTOR_NETLOC_OVERRIDE_GOOGLE_PLAY_DELAY_SEC_DEFAULT = "120"; // 2 minutes

    public static final String PREF_DRIVE_DETECTOR_TRIP_START_SUPPRESSION_KEY = "distance_wifi_trip_start_suppression";
    public static final Boolean PREF_DRIVE_DETECTOR_TRIP_START_SUPPRESSION_DEFAULT = true;

    public static final String PREF_DRIVE_DETECTOR_USE_PHANTOM_DETECTION_KEY = "drive_detector_use_phantom_detection";
    public static final Boolean PREF_DRIVE_DETECTOR_USE_PHANTOM_DETECTION_DEFAULT = true;

    public static final String PREF_DRIVE_DETECTOR_ALLOW_MOCK_PHANTOMS_KEY = "drive_detector_allow_mock_phantoms";
    public static final Boolean PREF_DRIVE_DETECTOR_ALLOW_MOCK_PHANTOMS_DEFAULT = true;

    public static final String PREF_DRIVE_DETECTOR_SUPPRESS_ON_UNCHANGED_WIFI_KEY = "drive_detector_suppress_on_unchanged_wifi";
    public static final Boolean PREF_DRIVE_DETECTOR_SUPPRESS_ON_UNCHANGED_WIFI_DEFAULT = true;

    public static final String PREF_DRIVE_DETECTOR_SUPPRESS_ON_WIFI_CONNECTION_KEY = "drive_detector_suppress_on_wifi_connection";
    public static final Boolean PREF_DRIVE_DETECTOR_SUPPRESS_ON_WIFI_CONNECTION_DEFAULT = false;

    public static final String PREF_SVR_SUPPRESS_PERIOD_KEY = "svr_suppress_period";
    public static final String PREF_SVR_SUPPRESS_PERIOD_DEFAULT = "900000"; // 15 minutes

    public static final String PREF_GPS_FAILURE_MIN_TRIP_DURATION_SEC_KEY =  "gps_failure_min_trip_duration_sec";
    public static final String PREF_GPS_FAILURE_MIN_TRIP_DURATION_SEC_DEFAULT = "240"; // 4 minutes

    public static final String PREF_GPS_FAILURE_COVERAGE_PCT_KEY =  "gps_failure_coverage_pct";
    public static final String PREF_GPS_FAILURE_COVERAGE_PCT_DEFAULT = "50";

    public static final String PREF_NEGOTIATION_COMMAND_KEY = "negotiation_command";

    /**
     * Prefixes for persisted component entries. storeComponentName and migrateToPersistentPrefs
     * append _CLASS and _PACKAGE, giving keys such as TRIP_RECORDING_SERVICE_CLASS.
     */
    public static String tripRecordingServiceName = "TRIP_RECORDING_SERVICE";
    public static String anomalyReceiverName = "ANOMALY_RECEIVER";
    public static String pushNotificationActivityName = "PUSH_MESSAGE_NOTIFICATION_OPEN_ACTIVITY";

    /**
     * A persisted boolean copied from ServiceConfiguration.isReleaseMode. isReleaseMode reads it
     * with a default of true, so an install that never stored it counts as release.
     */
    public static final String IS_SERVICE_RELEASE_MODE = "is_drivewell_service_release";

    // keys for the single valid country configuration value
    public static final String SERVICE_CONFIG_VALID_COUNTRIES_KEY = "com.talvario.drivewell.countryCode.valid";

    // for logging control
    public static boolean phoneTelematicsLoggingEnabled = true;
    /**
     * Until the first loadLoggingFlags call, location logging is false while phone telematics and
     * Wi-Fi logging are true.
     */
    public static boolean locationLoggingEnabled;
    public static boolean wifiLoggingEnabled = PREF_ENABLE_WIFI_LOGGING_DEFAULT;
    /**
     * The shared Configuration returned by getOrCreate and getConfiguration(). setConfiguration
     * may replace it with another implementation.
     */
    public static Configuration instance;

    /**
     * The main SDK preferences: user switches plus the merged overrides that writeConfigOverrides
     * writes for each known PREF key.
     */
    public final SharedPreferences prefs;
    /**
     * Holds the identity entries that migrateToPersistentPrefs moves out of prefs: device id, API
     * key, endpoint, version, release mode, valid countries and component names.
     */
    public final SharedPreferences persistedPrefs;

    public final Context appContext;
    /**
     * Read once in the constructor from the sdk_version_tag string resource.
     */
    public final String sdkVersion;

    /**
     * Collects the configurable keys of this class's PREF_..._KEY constants with their defaults
     * @return HashMap defining the key and its default value
     */
    private HashMap<String, Object> collectDefaults() {
        // Scans this class's own declared fields. The result maps each runtime key string to its
        // default constant's value, or to an empty String when no DEFAULT constant pairs with the
        // key.
        Field[] fields = AppConfiguration.class.getDeclaredFields();
        HashMap<String, Object> defaults = new HashMap<>();
        // maps java name to runtime key
        HashMap<String, String> keys = new HashMap<>();

        // The pattern is greedy and anchored. PREF_DISABLE_AUTO_DETECT_KEY yields the group
        // PREF_DISABLE_AUTO_DETECT_, and the second pass uses that prefix to pair
        // PREF_DISABLE_AUTO_DETECT_DEFAULT.
        Pattern pat = Pattern.compile("^(PREF.*)KEY$");

        // gather name and value of all keys
        for (Field field : fields) {
            int modifiers = field.getModifiers();
            // The modifier check is an exact equality. Only static final fields that are public or
            // protected, with no other modifiers, are considered.
            if (modifiers == (Modifier.PROTECTED | Modifier.FINAL | Modifier.STATIC) ||
                    modifiers == (Modifier.PUBLIC | Modifier.FINAL | Modifier.STATIC) ) {
                Matcher matcher = pat.matcher(field.getName());
                if (matcher.find()) {
                    try {
                        String key = field.getName();
                        // The field's value is the runtime key. It first gets an empty-String
                        // placeholder default, which the second pass overwrites when a DEFAULT
                        // constant exists.
                        String value = (String) field.get(null);
                        CLog.v(TAG, "a2s:" + key + "->" + value);
                        keys.put(key, value);
                        defaults.put(value, "");
                    } catch (Exception e) {
                        CLog.e(TAG, "getDefaults", e);
                    }
                }
            }
        }

        // gather name and value of defaults for only those that have a key
        pat = Pattern.compile("^(PREF.*)DEFAULT$");
        for (Field field : fields) {
            Matcher matcher = pat.matcher(field.getName());
            if (matcher.find()) {
                try {
                    // Rebuilds the Java name of the key constant and looks up its runtime key. For
                    // example, PREF_RECORD_PRESSURE_ plus KEY gives sensor_pressure_enabled.
                    String key = keys.get(matcher.group(1) + "KEY");
                    Class<?> type = field.getType();

                    // Primitive defaults are read with typed getters and boxed. Boxed Boolean and
                    // String constants fall through to field.get, so the stored object keeps its
                    // wrapper class, which later type checks compare against.
                    if (boolean.class == type) {
                        defaults.put(key, field.getBoolean(null));
                    } else if (int.class == type) {
                        defaults.put(key, field.getInt(null));
                    } else if (long.class == type) {
                        defaults.put(key, field.getLong(null));
                    } else {
                        defaults.put(key, field.get(null));
                    }
                } catch (Exception e) {
                    CLog.e(TAG, "getDefaults", e);
                }
            }
        }
        return defaults;
    }

    /**
     * A lazy singleton. Only the first call builds the instance and loads the static logging
     * flags; later calls return that instance even when given different preferences.
     * Synchronization makes concurrent first calls construct only once.
     */
    public synchronized static Configuration getOrCreate(Context context, SharedPreferences prefs, SharedPreferences persistedPrefs) {
        if (instance == null) {
            instance = new AppConfiguration(context, prefs, persistedPrefs);
            loadLoggingFlags(prefs);
        }
        return instance;
    }

    /**
     * Copy all shared preference values to another existing SharedPreferences file.
     * @param fromSP source
     * @param toSpEditor target
     */
    public static void copySharedPreferences(SharedPreferences fromSP, SharedPreferences.Editor toSpEditor) {
        // Copies every entry into the target editor by its runtime type without clearing the
        // target. Target entries with other keys survive, and entries with the same key are
        // overwritten. One apply at the end stores them all.
        for (Map.Entry<String,?> entry : fromSP.getAll().entrySet()) {
            Object v = entry.getValue();
            String key = entry.getKey();

            if (v instanceof String) {
                toSpEditor.putString(key, ((String)v));
            } else if (v instanceof Set) {
                // SharedPreferences hold only string sets, so the unchecked cast matches what
                // putStringSet expects.
                toSpEditor.putStringSet(key, (Set<String>)v);
            } else if (v instanceof Integer) {
                toSpEditor.putInt(key, ((Integer)v));
            } else if (v instanceof Long) {
                toSpEditor.putLong(key, ((Long)v));
            } else if (v instanceof Float) {
                toSpEditor.putFloat(key, ((Float)v));
            } else if (v instanceof Boolean) {
                toSpEditor.putBoolean(key, ((Boolean)v));
            }
        }
        toSpEditor.apply();
    }

    public static Configuration getConfiguration(Context context) {
        // Uses Sp's default and persisted preference files. Once an instance exists, these
        // arguments no longer matter.
        return getOrCreate(context, Sp.get(context), Sp.getPersisted(context));
    }

    /**
     * These static getters return the cached flags rather than reading preferences, so they lag
     * until loadLoggingFlags runs.
     */
    public static boolean isLocationLoggingEnabled() {
        return locationLoggingEnabled;
    }

    public static boolean isPhoneTelematicsLoggingEnabled() {
        return phoneTelematicsLoggingEnabled;
    }

    public static boolean isWiFiLoggingEnabled() {
        return wifiLoggingEnabled;
    }

    /**
     * Requests a fetch of the remote configuration.
     * @param context
     */
    public static void refreshConfig(Context context) {
        // Sends a fetch request that neither starts periodic fetching nor clears the cached
        // configuration first.
        fetchConfig(context, false, false);
    }

    public static synchronized void setConfiguration(Configuration configuration) {
        // Replacing an existing instance only logs a warning. Code that kept the old reference
        // goes on using it.
        if (instance != null) {
            CLog.w(TAG, "Replacing configuration", null);
        }
        instance = configuration;
    }

    public AppConfiguration(final Context context,
                     final SharedPreferences sharedPrefs,
                     final SharedPreferences persistedPrefs) {
        // get application context so we don't leak.
        this.appContext = context.getApplicationContext();
        this.prefs = sharedPrefs;
        this.persistedPrefs = persistedPrefs;
        this.sdkVersion = context.getString(R.string.sdk_version_tag);

        // Order matters here. Migration first moves the device id, API key and endpoint into
        // persistedPrefs, so the following init steps find them instead of creating new values.
        migrateToPersistentPrefs();
        // When the saved version differs from the package version, this sends a config fetch
        // broadcast during construction.
        initAppVersion();
        // Runs after migration, so a device id carried over from the old preferences is kept
        // rather than regenerated.
        initDeviceId();
        // Fills in the API key only when neither migration nor an earlier call stored one.
        initApiKeyFromManifest();
        initServiceForeground();

        initTrustKit();

        InternalConfiguration.get(appContext);
    }

    public void initApiKeyFromManifest() {
        // An existing key always wins, including one stored by customizeService. A changed
        // manifest value is therefore not picked up once any key is stored.
        if (this.persistedPrefs.contains(APIKEY_KEY)) {
            CLog.v(TAG, "initApiKeyFromManifest: not overriding existing key");
        } else {
            try {
                ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                // metaData is null when the manifest declares no meta-data, so the check avoids a
                // NullPointerException.
                String apiKey = appInfo.metaData == null ? null : appInfo.metaData.getString("com.talvario.api_key");
                if (apiKey != null) {
                    this.persistedPrefs.edit().putString(APIKEY_KEY, apiKey).apply();
                } else {
                    CLog.i(TAG, null, "Manifest did not contain com.talvario.api_key", null);
                }
            } catch (PackageManager.NameNotFoundException e) {
                CLog.e(TAG, "Failed to find package", e);
            }
        }
    }

    @Override
    public boolean canShowToasts() {
        // Reads the raw CAN_SHOW_TOASTS entry written by enableToasts; the default is false.
        return prefs.getBoolean("CAN_SHOW_TOASTS", false);
    }

    /**
     * check config and persistent settings and update them
     * @param serviceConfig
     */
    @Override
    public void customizeService(ServiceConfiguration serviceConfig) {
        // All changes go into one editor that is applied at the end. An exception from the
        // endpoint check or from storeComponentName therefore leaves the persisted values
        // untouched.
        CLog.i(TAG, null, "customizeService " + serviceConfig, null);

        SharedPreferences.Editor editor = persistedPrefs.edit();

        String apiKey = serviceConfig.getCmtApiKey();
        String oldKey = persistedPrefs.getString(APIKEY_KEY, null);

        // A null key from serviceConfig keeps the stored key. A different non-null key replaces
        // it.
        if (apiKey != null && !apiKey.equals(oldKey)) {
            editor.putString(APIKEY_KEY, apiKey);
            CLog.i(TAG, null, "customizeService: API key " + StringUtils.getShortenedString(oldKey) + "->" + StringUtils.getShortenedString(apiKey), null);
        } else {
            CLog.v(TAG, "setCmtApiKey: unchanged");
        }

        // Writes the release flag when it is absent or differs. The first call always records it,
        // even when it equals the value read by default.
        if (!persistedPrefs.contains(IS_SERVICE_RELEASE_MODE) || persistedPrefs.getBoolean(IS_SERVICE_RELEASE_MODE, false) != serviceConfig.isReleaseMode()) {
            editor.putBoolean(IS_SERVICE_RELEASE_MODE, serviceConfig.isReleaseMode());
        }

        StringBuilder message = new StringBuilder();
        String endpoint = serviceConfig.getEndpoint();
        // Thrown before apply, so a null or empty endpoint cancels the whole update, including the
        // API key change staged above.
        if (endpoint == null || endpoint.isEmpty()) throw new IllegalArgumentException("Invalid endpoint: "+endpoint);

        // update endpoint if changed
        boolean changed = false;
        // Only a real endpoint change sets changed, and only that later triggers a config fetch.
        if (!endpoint.equals(persistedPrefs.getString(SERVER_ENDPOINT_KEY, null))) {
            editor.putString(SERVER_ENDPOINT_KEY, endpoint);
            changed = true;
            message.append("Endpoint=").append(endpoint);
        }

        // if the countryCode is not there, nuke from SP
        // if there is a countryCode, see if it is different and then store it
        Set<String> newCountryCodes = serviceConfig.getValidCountries();
        // A null set removes the stored set. The message notes this only when a set existed
        // before.
        if (newCountryCodes == null) {
            if (persistedPrefs.contains(SERVICE_CONFIG_VALID_COUNTRIES_KEY)) {
                message.append(" [valid_countries=null]");
            }
            editor.remove(SERVICE_CONFIG_VALID_COUNTRIES_KEY);
        } else {
            Set <String> oldCountryCodes = persistedPrefs.getStringSet(SERVICE_CONFIG_VALID_COUNTRIES_KEY, null);
            // Set equality ignores order, so the same codes in another order are not reported. The
            // set is written either way.
            if ( oldCountryCodes == null || !oldCountryCodes.equals(newCountryCodes)) {
                message.append(" [valid_countries=" + newCountryCodes + "]");
            }
            editor.putStringSet(SERVICE_CONFIG_VALID_COUNTRIES_KEY, newCountryCodes);
        }

        if (message.length() > 0) {
            CLog.i(TAG, null, "customizeService "+message.toString(), null);
        }

        // Both calls can throw IllegalArgumentException for a class or package that cannot be
        // found; this also happens before apply.
        storeComponentName(serviceConfig.getTripRecordingService(), tripRecordingServiceName, editor);
        storeComponentName(serviceConfig.getAnomalyReceiver(), anomalyReceiverName, editor);

        // apply changes
        editor.apply();
        // refetch remote config when the endpoint changed
        if (changed) {
            // The fetch is needed only when the endpoint changed. It requests neither periodic
            // fetching nor a cache clear.
            fetchConfig(appContext, false, false);
        }
    }

    public void migrateToPersistentPrefs() {
        // if we already ran the migration script then don't run again
        if (!this.persistedPrefs.contains(APIKEY_KEY) || this.prefs.contains(APIKEY_KEY)) {
            SharedPreferences.Editor commit = persistedPrefs.edit();
            SharedPreferences.Editor prefEdit = prefs.edit();
            // Each string found in prefs is copied to persistedPrefs and removed from prefs.
            // Absent entries are left alone.
            String[] keys = {DEVICE_ID_KEY, APIKEY_KEY, SERVER_ENDPOINT_KEY};
            for (String key : keys) {
                String value = prefs.getString(key, null);
                if (value != null) {
                    commit.putString(key, value);
                    CLog.v(TAG, key + " was migrated to persistent preferences");
                    prefEdit.remove(key);
                }
            }
            // components
            String[] components = { tripRecordingServiceName, anomalyReceiverName, pushNotificationActivityName };
            for (String componentName : components) {
                String classKey = componentName + "_CLASS";
                String packageKey = componentName + "_PACKAGE";
                // The class entry decides whether a component moves. Its package entry travels
                // with it even when that package value is null.
                if (prefs.contains(classKey)) {
                    String className = prefs.getString(classKey, null);
                    String packageName = prefs.getString(packageKey, null);
                    commit.putString(classKey, className);
                    commit.putString(packageKey, packageName);
                    prefEdit.remove(classKey);
                    prefEdit.remove(packageKey);
                }
            }
            if (prefs.contains(IS_SERVICE_RELEASE_MODE)) {
                commit.putBoolean(IS_SERVICE_RELEASE_MODE, prefs.getBoolean(IS_SERVICE_RELEASE_MODE, false));
                prefEdit.remove(IS_SERVICE_RELEASE_MODE);
            }
            if (prefs.contains(SERVICE_CONFIG_VALID_COUNTRIES_KEY)) {
                commit.putStringSet(SERVICE_CONFIG_VALID_COUNTRIES_KEY, prefs.getStringSet(SERVICE_CONFIG_VALID_COUNTRIES_KEY, null));
                prefEdit.remove(SERVICE_CONFIG_VALID_COUNTRIES_KEY);
            }

            // Both editors use apply, so the writes reach disk later, while later reads in this
            // process already see the new values.
            commit.apply();
            prefEdit.apply();
        } else {
            CLog.v(TAG, "migrateToPersistentPrefs: already upgraded");
        }
    }



    /**
     * Ensure we have a non-null device id even if customizeService has not yet been called
     */
    public void initDeviceId() {
        // Creates an id only when none is stored, so the id survives app upgrades. Because it is
        // derived from ANDROID_ID, clearing data and reinstalling gives the same id for the same
        // ANDROID_ID and package.
        String deviceId = persistedPrefs.getString(DEVICE_ID_KEY, null);

        if (deviceId == null) {
            String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            // generateDeviceId combines this salt with ANDROID_ID and the package name before
            // hashing. Changing it changes every id generated afterwards.
            deviceId = generateDeviceId("7n}.w<vw!UE4Pqa", appContext, androidId);
            persistedPrefs.edit().putString(DEVICE_ID_KEY, deviceId).apply();
            CLog.i(TAG, null, "created deviceid " + StringUtils.getShortenedString(deviceId), null);
        }
    }

    @Override
    public boolean doesServiceRunInBackground() {
        // Defaults to false. isRunningServiceInForegroundPreferred also consults it, and a true
        // value there rules out foreground.
        return prefs.getBoolean(RUN_SERVICE_IN_BACKGROUND, false);
    }

    @Override
    public void enableToasts(boolean enabled) {
        // Writes the same raw key that canShowToasts reads.
        prefs.edit().putBoolean("CAN_SHOW_TOASTS", enabled).apply();
    }

    @Override
    public void enableVerboseLogcat(boolean enabled) {
        // Delegates to CLog. isLogcatVerbose reads the state back from CLog, not from preferences.
        CLog.enableVerboseLogcat(enabled);
    }

    /**
     * Compares the package version, or a stored override, with the saved one. On any difference it
     * saves the new pair, may mark an upgrade, and asks for a fresh configuration with the cache
     * cleared.
     */
    public void initAppVersion() {
        String appVersion = "";
        int appVersionCode = 0;

        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            appVersion = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            CLog.v(TAG, "NameNotFoundException " + e.getMessage());
        }

        // An override stored by setAppVersion replaces the package versionName.
        appVersion = persistedPrefs.getString(VERSION_OVERRIDE_KEY, appVersion);

        String currentVersion = persistedPrefs.getString(VERSION_KEY, "");
        // The value -1 means no version code has been saved yet, as on a first run.
        int currentVersionCode = persistedPrefs.getInt(VERSION_CODE_KEY, -1);

        CLog.v(TAG, "currentVersion=" + currentVersion + " prefsNull=" + (prefs == null) + " appVersion=" + appVersion);
        CLog.v(TAG, "currentVersionCode=" + currentVersionCode + " appVersionCode=" + appVersionCode);

        // A null versionName alone does not trigger an update, but a change of version code still
        // does.
        if ((appVersion != null && !appVersion.equals(currentVersion)) || (appVersionCode != currentVersionCode)) {
            SharedPreferences.Editor edit = persistedPrefs.edit();
            edit.putString(VERSION_KEY, appVersion);
            edit.putInt(VERSION_CODE_KEY, appVersionCode);

            CLog.i(TAG, null, "updated saved app version " + currentVersion + " (" + currentVersionCode + ") -> " + appVersion +
                    " (" + appVersionCode + ")", null);

            // flag an upgrade from an earlier saved version
            if ((appVersionCode > currentVersionCode) && currentVersionCode > 0) {
                edit.putBoolean(TripServiceManager.appUpgradeWakeupFlag, true);
            }

            edit.apply();

            // refetch the remote config, clearing the cache first
            fetchConfig(appContext, false, true);
        }
    }

    @Override
    public DriveDetectorType getActiveDriveDetector() {
        return DriveDetectorType.getEnum(prefs.getInt(ACTIVE_DRIVE_DETECTOR_KEY, ACTIVE_DRIVE_DETECTOR_DEFAULT));
    }

    @Override
    public String getApiKey() {
        // Returns an empty string rather than null when nothing is stored, and logs an error.
        // hasApiKey relies on that empty string.
        final String apiKey = persistedPrefs.getString(APIKEY_KEY, "");
        if ("".equals(apiKey)) {
            CLog.e(TAG, "getApiKey: API Key is empty");
        }
        return apiKey;
    }


    @Deprecated
    @Override
    public String getAppVersion() {
        // Returns null only before initAppVersion has stored a version.
        String appVersion = persistedPrefs.getString(VERSION_KEY, null);
        if (appVersion == null) {
            CLog.e(TAG, "getAppVersion: Unexpected null");
        }
        return appVersion;
    }

    @Override
    public String getDeviceID() {
        // Throws rather than returning null. initDeviceId in the constructor normally ensures the
        // entry exists.
        String s = persistedPrefs.getString(DEVICE_ID_KEY, null);
        if (s == null) {
            throw new IllegalStateException("Missing Device ID");
        }
        return s;
    }

    @Override
    public String getEndpoint() {
        // May be null until customizeService or migration stores an endpoint.
        return persistedPrefs.getString(SERVER_ENDPOINT_KEY, null);
    }

    @Override
    public int getMinBatteryLevelToStartTrip() {
        // Sp.getPreferenceAsPositiveInteger parses the String setting, with 10 passed as its
        // fallback number.
        return Sp.getPreferenceAsPositiveInteger(prefs, 10, PREF_DRIVE_DETECTOR_MIN_BATTERY_LEVEL_TO_START_DRIVE_KEY,
            PREF_DRIVE_DETECTOR_MIN_BATTERY_LEVEL_TO_START_DRIVE_DEFAULT);
    }

    @Override
    public byte[] getOverrideTagUuid() {
        String encoded = prefs.getString(TAG_DEFAULT_UUID_KEY, null);
        // Decodes with the same Base64.DEFAULT flag that setOverrideTagUuid uses to encode. A
        // missing entry returns null.
        return (encoded == null ? null : Base64.decode(encoded, Base64.DEFAULT));
    }

    @Override
    public String getProdVersionOrDev() {
        String version = persistedPrefs.getString(VERSION_KEY, "");

        // Release mode returns the bare version, such as 4.1.0. Otherwise the token is prefixed,
        // giving prod-4.1.0 with the default token.
        if (isReleaseMode()) {
            return version;
        } else {
            String token = persistedPrefs.getString(PREF_AWS_TOKEN_KEY, PREF_AWS_TOKEN_DEFAULT);
            return token + "-" + version;
        }
    }

    @Override
    public String getSdkVersion() {
        return sdkVersion;
    }

    @Override
    public List<Short> getTagCompanyIds() {
        // Sp parses the CSV string stored under this key into shorts.
        return Sp.getCsvPreferenceAsListOfShorts(prefs, PREF_TAG_COMPANY_CSV_KEY);
    }

    @Override
    public TagEncryptionMode getTagEncryptionMode() {
        String tagEncryptionMode = prefs.getString(PREF_TAG_ENCRYPTION_MODE_KEY,
                PREF_TAG_ENCRYPTION_MODE_DEFAULT);

        TagEncryptionMode encryptionMode;
        if ("always_encrypt".equals(tagEncryptionMode)) {
            encryptionMode = TagEncryptionMode.ALWAYS;
        } else if ("optional_encrypt".equals(tagEncryptionMode)) {
            encryptionMode = TagEncryptionMode.OPTIONAL;
        } else {
            // Any other text, including a misspelled mode, selects NEVER rather than the OPTIONAL
            // default.
            encryptionMode = TagEncryptionMode.NEVER;
        }
        return encryptionMode;
    }

    @Override
    public Set<String> getValidCountries() {
        // A CSV entry, when present, overrides the string set stored by customizeService. When
        // neither exists, null is returned.
        if (persistedPrefs.contains(PREF_VALID_COUNTRY_CSV_KEY)) {
            return Sp.getCsvPreferenceAsSetOfStrings(persistedPrefs, PREF_VALID_COUNTRY_CSV_KEY);
        } else {
            return persistedPrefs.getStringSet(SERVICE_CONFIG_VALID_COUNTRIES_KEY, null);
        }
    }

    @Override
    public int getVersionCode() {
        // Returns 0 when no version code has been saved.
        return persistedPrefs.getInt(VERSION_CODE_KEY, 0);
    }

    @Override
    public boolean hasApiKey() {
        // Goes through getApiKey, so a missing key is also logged as an error here.
        return !getApiKey().equals("");
    }

    @Override
    public boolean isCustomDriveIdEnabled() {
        return prefs.getBoolean(PREF_ENABLE_CUSTOM_DRIVE_ID_KEY,
                PREF_ENABLE_CUSTOM_DRIVE_ID_DEFAULT);
    }

    @Override
    public boolean isDriveDetectionAllowedByClient() {
        return prefs.getBoolean(ENABLE_ANY_DRIVE_DETECTION_KEY, ENABLE_ANY_DRIVE_DETECTION_DEFAULT);
    }

    @Override
    public boolean isDriveDetectionAllowedByServer() {
        // True unless the entry exists and is true. An absent entry or a stored false allows
        // detection.
        return !(prefs.contains(PREF_DISABLE_AUTO_DETECT_KEY) &&
            prefs.getBoolean(PREF_DISABLE_AUTO_DETECT_KEY, PREF_DISABLE_AUTO_DETECT_DEFAULT));
    }

    @Override
    public boolean isFleetUser() {
        // Reads enable_off_duty_schedule, using the recording schedule's default when it is
        // absent.
        return prefs.getBoolean("enable_off_duty_schedule", RecordingSchedule.RECORDING_SCHEDULE_ACTIVE_DEFAULT);
    }

    @Override
    public boolean isLogcatVerbose() {
        return CLog.isLogcatVerbose();
    }

    @Override
    public boolean isManualRecordEnabled() {
        return prefs.getBoolean(PREF_ENABLE_MANUAL_RECORD_KEY,
                PREF_ENABLE_MANUAL_RECORD_DEFAULT);
    }

    @Override
    public boolean isRecordBicycleTrips() {
        return prefs.getBoolean(RECORD_BICYCLE_KEY, RECORD_BICYCLE_DEFAULT);
    }

    @Override
    public boolean isReleaseMode() {
        // Defaults to true when customizeService or migration has never stored a mode.
        return persistedPrefs.getBoolean(IS_SERVICE_RELEASE_MODE, true);
    }

    @Override
    public boolean isRunningServiceInForegroundPreferred() {
        // For example, server false, user true and background false give true. A true background
        // preference returns false whatever the other two say.
        boolean foregroundSystem = prefs.getBoolean(PREF_SERVICE_FOREGROUND_KEY, PREF_SERVICE_FOREGROUND_DEFAULT);
        boolean foregroundUser = prefs.getBoolean(SERVICE_FOREGROUND_USER_SETTING, false);
        boolean runInBackground = doesServiceRunInBackground();

        CLog.v(TAG, "isRunningServiceInForegroundPreferred server=" + foregroundSystem + " user=" + foregroundUser
                + " bgPref=" + runInBackground);

        return !runInBackground && (foregroundSystem || foregroundUser);
    }

    @Override
    public boolean isServiceForegroundForced() {
        // Returns only the server flag and ignores both the user setting and the background
        // preference.
        return prefs.getBoolean(PREF_SERVICE_FOREGROUND_KEY, PREF_SERVICE_FOREGROUND_DEFAULT);
    }

    @Override
    public boolean isSvrEnabled() {
        // The server flag gates the client flag, so the user's choice counts only when the server
        // enables SVR.
        if (!isSvrEnabledByServer()) {
            return false;
        }

        return isSvrEnabledByClient();
    }

    @Override
    public boolean isSvrEnabledByClient() {
        // Defaults to true, so the user side allows SVR until it is turned off.
        return prefs.getBoolean(USER_ENABLE_SVR_KEY, USER_ENABLE_SVR_DEFAULT);
    }

    @Override
    public boolean isSvrEnabledByServer() {
        // Defaults to false through the manual-record alias.
        return prefs.getBoolean(PREF_ENABLE_SVR_KEY, PREF_ENABLE_SVR_DEFAULT);
    }

    @Override
    public boolean isUploadOnWifiOnly() {
        // Logs whether the entry exists, which separates a default read from a stored false.
        boolean b = prefs.getBoolean(ENABLE_UPLOAD_ON_WIFI_ONLY_KEY, ENABLE_UPLOAD_ON_WIFI_ONLY_DEFAULT);
        CLog.d(TAG, "isUploadOnWifiOnly: keyExists=" + prefs.contains(ENABLE_UPLOAD_ON_WIFI_ONLY_KEY) +
                "wiFiOnly=" + b);

        return b;
    }

    @Override
    public boolean isUserPreferenceServiceForeground() {
        return prefs.getBoolean(SERVICE_FOREGROUND_USER_SETTING, false);
    }

    @Override @Deprecated
    public void onLocationPermissionGranted() {
        CLog.i(TAG, null, "onLocationPermissionGranted: broadcasting ACTION_LOCATION_PERMISSION_CHANGED", null);
        // A local broadcast, so only receivers registered with LocalBroadcastManager in this
        // process get it.
        final Intent i = new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
    }

    @Override
    public void reinitialize() {
        // Only logs; nothing is reloaded or reset.
        CLog.w(TAG, "reinitialize called (no-op)", null);
    }

    @Override
    public boolean setActiveDriveDetector(DriveDetectorType type) {
        // Selecting the detector that is already active succeeds without writing or broadcasting.
        if (type == getActiveDriveDetector()) {
            CLog.i(TAG, null, "setActiveDriveDetector already active=" + type, null);
            return true;
        }
        // Both tag-based types need Bluetooth LE support. Without it the call throws before
        // anything is stored.
        if ((type == DriveDetectorType.TAG || type == DriveDetectorType.EXTERNAL_WITH_TAG) &&
                !TagUtils.deviceSupportsBTLE(appContext)) {
            String s = "Bluetooth Low Energy not supported or missing Bluetooth Permissions";
            throw new CmtRuntimeException(s);
        }
        CLog.i(TAG, null, "setActiveDriveDetector " + type, null);
        // Stores the numeric code from DriveDetectorType.getCode and notifies local listeners. The
        // method either returns true or throws.
        Sp.get().edit().putInt(ACTIVE_DRIVE_DETECTOR_KEY, DriveDetectorType.getCode(type)).apply();
        broadcastConfigurationChanged();
        return true;
    }


    /**
     * Overrides the stored app version; null reverts to the package version
     * @param appVersion
     */
    @Override @Deprecated
    public void setAppVersion(final String appVersion) {
        // Compares against the stored override, not the effective version. On a change it writes
        // or removes the override and runs initAppVersion again. For example, overriding 9.9 over
        // a saved 4.1.0 updates the saved version at once and triggers a fetch with the cache
        // cleared.
        String current = persistedPrefs.getString(VERSION_OVERRIDE_KEY, null);

        // missing override?
        if (current == null && appVersion == null) {
            CLog.v(TAG, "setAppVersionName: already null");
        } else if (current != null && current.equals(appVersion)) {
            CLog.i(TAG, null, "setAppVersionName: already " + appVersion, null);
        } else {
            final SharedPreferences.Editor editor = persistedPrefs.edit();
            if (appVersion == null) {
                editor.remove(VERSION_OVERRIDE_KEY);
                CLog.i(TAG, null, "setAppVersionName: reverting to default", null);
            } else {
                editor.putString(VERSION_OVERRIDE_KEY, appVersion);
                CLog.i(TAG, null, "setAppVersionName: override " + appVersion, null);
            }
            editor.apply();
            initAppVersion();
        }
    }

    public void setComponentNameForPushNotification(ComponentName component) {
        SharedPreferences.Editor editor = persistedPrefs.edit();
        // Unlike the trip recording service, a null component here removes the stored push
        // activity entries. A class or package that cannot be found throws before apply.
        storeComponentName(component, pushNotificationActivityName, editor);
        editor.apply();
    }

    /**
     * Set default configuration values that can be overridden by server provided values.
     * This function also enables or disables support remote configuration support.
     * @param appDefaults HashMap key value override list
     * @param enableRemote whether remote configuration is enabled
     */
    @Override
    public void setConfigurationDefaults(HashMap<String, Object> appDefaults, boolean enableRemote) {
        // A null map throws before the remote setting or either layer is touched.
        if (appDefaults == null) {
            throw new RuntimeException("setConfigurationDefaults: overrides cannot be null");
        }

        CLog.d(TAG, "setConfigurationDefaults");

        // Activation/de-activation of remote config
        if (enableRemote != prefs.getBoolean(ENABLE_REMOTE_CONFIG_KEY, ENABLE_REMOTE_CONFIG)) {
            if (!enableRemote) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean(ENABLE_REMOTE_CONFIG_KEY, false);
                prefsEditor.apply();

                SharedPreferences serverConfig = appContext.getSharedPreferences("cmt_sdk_server_config", Context.MODE_PRIVATE);
                serverConfig.edit().clear().apply();

                CLog.i(TAG, null, "Remote config disabled", null);
            } else {
                // Enabling removes the entry rather than writing true. The server layer stays
                // empty until the next server configuration arrives.
                prefs.edit().remove(ENABLE_REMOTE_CONFIG_KEY).apply();
            }
        }

        // If user provides defaults then store them locally
        HashMap<String, Object> toWrite = new HashMap<>();
        // collectDefaults supplies the known keys and the class each value must have.
        HashMap<String, Object> defaultSettings = collectDefaults();

        for (String key : appDefaults.keySet()) {
            // is the key a known configuration key?
            if (defaultSettings.containsKey(key)) {
                // A null override, or a key whose collected default is null, is rejected with a
                // warning.
                if (appDefaults.get(key) != null && defaultSettings.get(key) != null) {
                    // The override's class must equal the default's class. Boolean.TRUE for
                    // sensor_mag_enabled is accepted. For max_view_locations, whose default is a
                    // String, the Integer 250 is rejected while the String "250" is accepted.
                    if (defaultSettings.get(key).getClass().equals(appDefaults.get(key).getClass())) {
                        CLog.v(TAG, "override " + key + "->" + appDefaults.get(key));
                        toWrite.put(key, appDefaults.get(key));
                    } else {
                        CLog.w(TAG, "Ignoring config " + key + "->" + appDefaults.get(key) +
                                " - class error. Expecting " + defaultSettings.get(key).getClass() +
                                ",  supplied " + appDefaults.get(key).getClass(), null);
                    }
                } else {
                    CLog.w(TAG, "Unexpected value for key " + key + " overrides=" + appDefaults.get(key) + " defaults=" + defaultSettings.get(key), null);
                }
            } else {
                CLog.w(TAG, "Ignoring unknown key " + key + "->" + appDefaults.get(key), null);
            }
        }

        // The app layer file keeps only the accepted values. clear=true drops overrides left from
        // any earlier call.
        SharedPreferences appConfig = appContext.getSharedPreferences("cmt_sdk_app_config", Context.MODE_PRIVATE);

        saveConfigMap(appConfig, toWrite, true);

        // Clear old override preferences, inject new defaults
        writeConfigOverrides("override");
    }

    @Override
    public void setDriveDetectionAllowedByClient(boolean allowed, String detail) {

        // Writes and broadcasts only on a real change. detail appears only in the log line.
        boolean oldDriveDetectAllowed = prefs.getBoolean(ENABLE_ANY_DRIVE_DETECTION_KEY, ENABLE_ANY_DRIVE_DETECTION_DEFAULT);

        if (allowed != oldDriveDetectAllowed) {
            CLog.i(TAG, null, "setDriveDetectionAllowedByClient: " + oldDriveDetectAllowed + "->" + allowed + " reason=" + detail, null);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(ENABLE_ANY_DRIVE_DETECTION_KEY, allowed);
            editor.apply();
            broadcastConfigurationChanged();
        } else {
            CLog.v(TAG, "setDriveDetectionAllowedByClient already current value " + allowed);
        }
    }

    @Override
    public void setOverrideTagUuid(byte[] uuid) {
        // A null uuid clears the override. A non-null array is Base64-encoded and compared as
        // text, so storing the same bytes again does nothing.
        String oldString = prefs.getString(TAG_DEFAULT_UUID_KEY, null);
        if (oldString == null && uuid == null) return;
        if (oldString != null && uuid == null) {
            prefs.edit().remove(TAG_DEFAULT_UUID_KEY).apply();
            CLog.i(TAG, null, "setDefaultTagUuid: changed to default", null);
        } else {
            // Also reached when no override existed and uuid is non-null. The comparison with a
            // null oldString is then false, so the new value is stored.
            String newString = Base64.encodeToString(uuid, Base64.DEFAULT);
            if (newString.equals(oldString)) {
                CLog.d(TAG, "setDefaultTagUuid: unchanged");
            } else {
                prefs.edit().putString(TAG_DEFAULT_UUID_KEY, newString).apply();
                CLog.i(TAG, null, "setDefaultTagUuid " + newString, null);
            }
        }
    }


    @Override
    public void setRecordBicycleTrips(boolean recordBicycleTrips) {
        // Compares with the effective value. With no stored entry, setRecordBicycleTrips(false)
        // matches the false default and writes nothing.
        if (isRecordBicycleTrips() != recordBicycleTrips) {
            CLog.i(TAG, null, "setRecordBicycleTrips " + recordBicycleTrips, null);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(RECORD_BICYCLE_KEY, recordBicycleTrips);
            editor.apply();
            broadcastConfigurationChanged();
        } else {
            CLog.d(TAG, "setRecordBicycleTrips already " + recordBicycleTrips);
        }
    }

    @Override
    public void setRunServiceInBackground(boolean runInBackground) {
        // Changes only the stored flag. Unlike the drive detection and bicycle setters, it sends
        // no broadcast.
        boolean current = prefs.getBoolean(RUN_SERVICE_IN_BACKGROUND, false);

        if (runInBackground == current) {
            CLog.i(TAG, null, "setRunServiceInBackground already " + runInBackground, null);
        } else {
            CLog.i(TAG, null, "setRunServiceInBackground changing to " + runInBackground, null);
            prefs.edit().putBoolean(RUN_SERVICE_IN_BACKGROUND, runInBackground).apply();
        }
    }

    /**
     * Ingests configuration from server and stores as String values, or Boolean values for keys
     * whose default is Boolean. Keys that are not known configuration keys are ignored.
     * @param configHashMap hash table that represents SharedPreferences key value mapping.
     */
    @Override
    public void setServerConfiguration(HashMap<String, String> configHashMap) {
        CLog.d(TAG, "setServerConfiguration");
        // sanity check config_version existence
        if (!configHashMap.containsKey(PREF_CONFIG_VERSION_KEY)) {
            CLog.w(TAG, "Missing version key", null);
        } else {
            try {
                // sanity check format of integer
                Integer.parseInt(configHashMap.get(PREF_CONFIG_VERSION_KEY));
            } catch (NumberFormatException e) {
                CLog.e(TAG, "Config version not integer");
                throw new RuntimeException("Value of config_version key must be an integer.", e);
            }
        }

        // Unknown keys are dropped. Known keys are stored as Boolean or as the server's String,
        // depending on the collected default's class.
        HashMap<String, Object> defaultSettings = collectDefaults();
        HashMap<String, Object> accepted = new HashMap<>();

        for (String key : configHashMap.keySet()) {
            // is the key a known configuration key?
            if (defaultSettings.containsKey(key)) {
                // is key supposed to be boolean?
                if (defaultSettings.get(key) instanceof Boolean) {
                    // support multiple representations
                    boolean b = false;
                    // Boolean text is parsed strictly. "true" or "on" gives true; "false", "off",
                    // null or any other text, such as "yes" or "1", gives false.
                    if (configHashMap.get(key) != null) {
                        if (configHashMap.get(key).equals("true") || configHashMap.get(key).equals("on")) {
                            b = true;
                        } else if (configHashMap.get(key).equals("false")) {
                            b = false;
                        } else if (configHashMap.get(key).equals("off")) {
                            b = false;
                        }
                    }
                    accepted.put(key, b);
                    CLog.d(TAG, "[" + key + "->B:" + b + "]");
                } else {
                    // Non-boolean values keep the server's text unchanged, even for numeric
                    // settings.
                    accepted.put(key, configHashMap.get(key));
                    CLog.d(TAG, "[" + key + "->S:" + configHashMap.get(key) +"]");
                }
            } else {
                CLog.d(TAG, "[X:" + key + "]");
            }
        }


        // The server layer is cleared and rewritten. A key missing from this response loses its
        // server value, and writeConfigOverrides then falls back to the app value or removes the
        // key.
        SharedPreferences remoteConfig = appContext.getSharedPreferences("cmt_sdk_server_config", Context.MODE_PRIVATE);

        saveConfigMap(remoteConfig, accepted, true);
        writeConfigOverrides("server");
    }

    @Override
    public void setSvrEnabledByClient(boolean enabled) {
        // Only an actual change is written, and it is followed by a ping to BtScanBootstraper.
        if (enabled == isSvrEnabledByClient()) {
            CLog.i(TAG, null, "setSvrEnabledByClient: already " + enabled, null);
        } else {
            CLog.i(TAG, null, "setSvrEnabledByClient: changed " + enabled, null);
            final SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(USER_ENABLE_SVR_KEY, enabled);
            edit.apply();

            BtScanBootstraper.get(appContext).ping();
        }
    }

    @Override
    public void setUploadOnWifiOnly(final boolean wifiOnly) {
        // On a change it records a device event, then cancels and reschedules the tick upload, so
        // the next upload is scheduled again after the setting changed.
        if (isUploadOnWifiOnly() == wifiOnly) {
            CLog.i(TAG, null, "setUploadOnWifiOnly: already " + wifiOnly, null);
        } else {
            CLog.i(TAG, null, "setUploadOnWifiOnly: " + wifiOnly, null);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(ENABLE_UPLOAD_ON_WIFI_ONLY_KEY, wifiOnly);
            editor.apply();
            DeviceEventsManager dem = DeviceEventsManager.getInstance(appContext);
            dem.record(wifiOnly ? DeviceEvent.UPLOAD_WIFI_ONLY_ON : DeviceEvent.UPLOAD_WIFI_ONLY_OFF);
            TickUploader.get(appContext).cancelTickUpload("Configuration");
            TickUploader.get(appContext).scheduleTickUpload("Configuration");
        }
    }

    @Override
    public void setUserPreferenceForServiceForeground(boolean foreground) {
        // When turning foreground on, the intent goes through TripServiceManager.send. Turning it
        // off uses a local broadcast instead.
        boolean current = prefs.getBoolean(SERVICE_FOREGROUND_USER_SETTING, false);
        if (foreground == current) {
            CLog.i(TAG, null, "setUserPreferenceForServiceForeground already " + foreground, null);
            return;
        }

        CLog.i(TAG, null, "setUserPreferenceForServiceForeground changing to " + foreground, null);
        prefs.edit().putBoolean(SERVICE_FOREGROUND_USER_SETTING, foreground).apply();

        // notify about the changed UI setting
        Intent intent = new Intent("com.talvario.action.ACTION_UI_SETTING_CHANGED");
        if (foreground) {
            TripServiceManager.getInstance(appContext).send(intent);
        } else {
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }

    /**
     * Throws IllegalArgumentException until an instance exists, whether it came from getOrCreate
     * or setConfiguration.
     */
    public static synchronized Configuration getConfiguration() {
        if (instance == null) {
            throw new IllegalArgumentException("Must use getConfiguration(Context) at least once " +
                    "before using this method.");
        }
        return instance;
    }

    /**
     * Merge app and server config and write the overridden values into SharedPreferences
     */
    private void writeConfigOverrides(String tag) {
        // Collect configuration
        HashMap<String, Object> localConfig = new HashMap<>();
        // Builds the merged map with the app layer first and the server layer second, so a server
        // value replaces the app value for the same key.
        Map<String, ?> serverConfig =
                (appContext.getSharedPreferences("cmt_sdk_server_config", Context.MODE_PRIVATE)).getAll();
        Map<String, ?> localAppConfig =
                (appContext.getSharedPreferences("cmt_sdk_app_config", Context.MODE_PRIVATE)).getAll();

        for (Map.Entry<String, ?> me : localAppConfig.entrySet()) {
            localConfig.put(me.getKey(), me.getValue());
        }

        // remote config wins over local overrides
        for (Map.Entry<String, ?> me : serverConfig.entrySet()) {
            localConfig.put(me.getKey(), me.getValue());
        }

        StringBuilder sb = new StringBuilder();

        // Only keys known to collectDefaults are written or removed. Other entries in prefs, such
        // as user switches without the PREF prefix, stay untouched.
        HashMap<String, Object> defaultConfig = collectDefaults();
        SharedPreferences.Editor edit = prefs.edit();
        for (Map.Entry<String, Object> pairs : defaultConfig.entrySet()) {
            String key = pairs.getKey();
            try {
                if (localConfig.containsKey(key)) {
                    sb.append(" [");
                    sb.append(key);
                    sb.append("=>");
                    // Keys starting with nolog are still written, but their values are masked in
                    // the log line.
                    if (key.startsWith("nolog")) {
                        sb.append("--nolog-value-suppressed--");
                    } else {
                        sb.append(localConfig.get(key));
                    }
                    sb.append("]");
                    // The default's class picks the setter. A merged value of the other type makes
                    // the cast throw; that exception is caught for that key alone and logged, and
                    // the other keys still go through.
                    if (pairs.getValue() instanceof Boolean) {
                        edit.putBoolean(key, (Boolean) localConfig.get(key));
                    } else {
                        edit.putString(key, (String) localConfig.get(key));
                    }
                } else if (prefs.contains(key)) {
                    sb.append(" [X ");
                    sb.append(key);
                    sb.append("]");
                    CLog.d(TAG, "key " + key + " no longer overridden");
                    edit.remove(key);
                }
            } catch (Exception e) {
                CLog.e(TAG, "writeConfig key=" + key, e);
            }
        }
        edit.apply();
        CLog.i(TAG, null, "config " + tag + " " + sb.toString(), null);

        // Refreshes the static logging flags so they match the values just written.
        loadLoggingFlags(prefs);
    }

    private void initServiceForeground() {
        // Seeds the user foreground setting only when it is absent, so a later construction never
        // overwrites the user's choice.
        if (!prefs.contains(SERVICE_FOREGROUND_USER_SETTING)) {
            boolean systemSetting;
            if (prefs.contains(PREF_SERVICE_FOREGROUND_KEY)) {
                // base the setting on the system configuration
                systemSetting = prefs.getBoolean(PREF_SERVICE_FOREGROUND_KEY, PREF_SERVICE_FOREGROUND_DEFAULT);
            } else {
                // otherwise base the decision on the memory class of the device
                ActivityManager aMgr = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                int memClass = aMgr.getMemoryClass(); // MB
                int memClassLim = Sp.getPreferenceAsPositiveInteger(prefs, 128, PREF_SERVICE_FOREGROUND_MEMORY_CLASS_MAX_KEY,
                        PREF_SERVICE_FOREGROUND_MEMORY_CLASS_MAX_DEFAULT);

                // For example, a memory class of 96 MB with the 128 limit gives true, and 256 MB
                // gives false.
                systemSetting = (memClass < memClassLim);

                CLog.i(TAG, null, "initServiceForeground " + systemSetting + " " + memClass + "/" + memClassLim, null);
            }
            prefs.edit().putBoolean(SERVICE_FOREGROUND_USER_SETTING, systemSetting).apply();
        }
    }

    private void initTrustKit()
    {
        TrustKitManager.get(appContext, false);
    }

    /**
     * Save configuration Map structure to the specified SharedPreferences file
     *
     * @param targetSharedPrefs destination for the stored values
     * @param settings Map of configuration values
     * @param clear wipe existing preferences
     */
    private void saveConfigMap(
            SharedPreferences targetSharedPrefs,
            HashMap<String,Object> settings,
            boolean clear) {
        // clear and the puts share one editor. SharedPreferences performs clear before the puts,
        // so the file ends up holding exactly the given map.
        SharedPreferences.Editor prefrenceEditor = targetSharedPrefs.edit();

        if (clear) {
            prefrenceEditor.clear();
        }

        for (Map.Entry<String, Object> pairs : settings.entrySet()) {
            String key = pairs.getKey();
            Object value = pairs.getValue();
            // Both callers pass only Boolean or String values, so entries take the first branch or
            // the last one.
            if (value instanceof Boolean) {
                prefrenceEditor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                prefrenceEditor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                prefrenceEditor.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                prefrenceEditor.putFloat(key, (Float) value);
            } else {
                prefrenceEditor.putString(key, (String) value);
            }
        }
        prefrenceEditor.apply();
    }

    static public void fetchConfig(final Context context,
                                boolean startPeriodicFetch,
                                boolean deleteLogsFlag) {

        // Sends an explicit broadcast to AuthReceiver in this app's package. It carries whether to
        // start periodic fetching and whether to clear the cache first; the fetch itself happens
        // in that receiver.
        Intent intent = new Intent("com.talvario.action.ACTION_FETCH_CONFIG");
        intent.setClassName(context.getPackageName(), AuthReceiver.class.getName());
        intent.putExtra("com.talvario.extra.EXTRA_START_PERIODIC_FETCH", startPeriodicFetch);
        intent.putExtra("com.talvario.extra.EXTRA_CLEAR_CACHE_BEFORE_FETCH", deleteLogsFlag);
        context.sendBroadcast(intent);
    }

    private void broadcastConfigurationChanged() {
        // A local broadcast sent after changes to the drive detector, drive detection permission
        // and bicycle recording.
        final Intent i = new Intent("com.talvario.action.CONFIGURATION_CHANGED");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
    }

    static public String generateDeviceId(String seedNaCl,  Context context, String deviceId) {
        // Hashes id, package name and salt with SHA-256 and turns the first 16 digest bytes into
        // an upper-case UUID string. Equal inputs always give the same id.
        if (deviceId == null || deviceId.isEmpty()) {
            // Without an ANDROID_ID the seed starts from a random long, so the id differs on every
            // generation.
            deviceId = Long.toString(UUID.randomUUID().getLeastSignificantBits());
            CLog.i(TAG, null, "generating deviceid randomly", null);
        } else {
            CLog.i(TAG, null, "generating deviceid with ANDROID_ID seed", null);
        }
        String result = null;
        String seed = deviceId + context.getPackageName() + seedNaCl;
        CLog.v(TAG, "seed" + StringUtils.getShortenedString(deviceId) +
                " salted=" + StringUtils.getShortenedString(seed));

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = md.digest(seed.getBytes());
            final ByteBuffer bb = ByteBuffer.wrap(buffer);
            // ByteBuffer reads big-endian: bytes 0 to 7 become the most significant half and bytes
            // 8 to 15 the least significant. Bytes 16 to 31 do not enter the result, and the
            // version bits come from the hash.
            final UUID u = new UUID(bb.getLong(), bb.getLong());
            // Locale.US gives the same upper-case hex text under any default locale.
            result = u.toString().toUpperCase(Locale.US);
        } catch (NoSuchAlgorithmException e) {
            CLog.w(TAG, "could not use SHA to generate deviceid", null);
        } catch (Exception e) {
            CLog.e(TAG, "device id", e);
        }
        // Any failure leaves result null and falls back to a random UUID, which a later call
        // cannot reproduce.
        if (result == null) {
            CLog.i(TAG, null, "Unable to generate deviceID as expected. generating random UUID", null);
            result = UUID.randomUUID().toString().toUpperCase(Locale.US);
        }
        return result;
    }

    private void storeComponentName(final ComponentName component,
                                    final String name,
                                    final SharedPreferences.Editor editor) {
        // Compares the new component with the persisted class and package and stages a put or
        // remove in the caller's editor. It never applies the editor itself.
        String oldClass = persistedPrefs.getString(name + "_CLASS", null);
        String oldPackage = persistedPrefs.getString(name + "_PACKAGE", null);
        String className = null;
        String packageName = null;
        if (component != null) {
            className = component.getClassName();
            packageName = component.getPackageName();

            // sanity checks
            try {
                // The class must load and its package must be known to the runtime. Otherwise
                // IllegalArgumentException reaches the caller before any apply.
                Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("ClassNotFoundException", e);
            }
            if (Package.getPackage(packageName) == null) {
                throw new IllegalArgumentException("Package Not Found: "+packageName);
            }
        } else if (tripRecordingServiceName.equals(name)) {
            // the trip recording service is never cleared
            if(oldClass == null && oldPackage == null) {
                // A null trip recording service is refused whether or not one is stored. The
                // method returns without staging any change, so the stored component stays.
                CLog.i(TAG, null, "Ignoring TRIP_RECORDING_SERVICE with null ComponentName", null);
            } else {
                CLog.e(TAG, "Refusing to clear TRIP_RECORDING_SERVICE " + oldPackage + "/" + oldClass);
            }
            return;
        }

        // change only decides whether the line is logged. A null component other than the trip
        // recording service reaches this point and removes any stored class and package.
        int change = 0;
        if (className != null) {
            if (!className.equals(oldClass)) {
                editor.putString(name + "_CLASS", className);
                change = 1;
            }
        } else if (oldClass != null) {
            editor.remove(name + "_CLASS");
            change = 1;
        }
        if (packageName != null) {
            if (!packageName.equals(oldPackage)) {
                editor.putString(name + "_PACKAGE", packageName);
                change = 1;
            }
        } else if (oldPackage != null) {
            editor.remove(name + "_PACKAGE");
            change = 1;
        }
        if (change != 0) {
            CLog.i(TAG, null, "setComponentName "+name+" -> "+packageName+"/"+className, null);
        }

    }

    public static void loadLoggingFlags(SharedPreferences prefs) {
        // Copies three settings into the static flags, using the same defaults the readers use.
        // getOrCreate calls it after construction, and writeConfigOverrides calls it after every
        // merge.
        phoneTelematicsLoggingEnabled = prefs.getBoolean(PREF_ENABLE_PHONE_TELEMATICS_LOGGING_KEY, PREF_ENABLE_PHONE_TELEMATICS_LOGGING_DEFAULT);
        locationLoggingEnabled = prefs.getBoolean(PREF_ENABLE_LOCATION_LOGGING_KEY, PREF_ENABLE_LOCATION_LOGGING_DEFAULT);
        wifiLoggingEnabled = prefs.getBoolean(PREF_ENABLE_WIFI_LOGGING_KEY, PREF_ENABLE_WIFI_LOGGING_DEFAULT);
    }
}
