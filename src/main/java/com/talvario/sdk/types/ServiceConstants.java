package com.talvario.sdk.types;

/**
 * Constants shared through broadcasts and intents. A string value is the matching key, so changing
 * one breaks every receiver still using the old value. The deprecated
 * ACTION_GPS_PERMISSION_GRANTED has the same value as ACTION_LOCATION_PERMISSION_CHANGED, so both
 * names match the same broadcast. Some tag and recording keys have no com.talvario prefix.
 */
public final class ServiceConstants {

    /** Broadcast action sent when the configuration changes. */
    public static final String ACTION_CONFIGURATION_CHANGED = "com.talvario.action.CONFIGURATION_CHANGED";
    /** Broadcast action sent when GPS permissions are missing. */
    public static final String ACTION_GPS_PERMISSIONS_MISSING = "com.talvario.action.ACTION_GPS_PERMISSIONS_MISSING";
    /** Broadcast action sent when {@link Manifest.permission#ACTIVITY_RECOGNITION} is granted or revoked. */
    public static final String ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED = "com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED";
    /** Broadcast actio sent when background gps permission is missing*/
    public static final String ACTION_BACKGROUND_GPS_PERMISSION_MISSING = "com.talvario.action.ACTION_BACKGROUND_GPS_PERMISSION_MISSING";
    /** Broadcast action sent when ignore battery optimization setting changed. */
    public static final String ACTION_IGNORE_BATTERY_OPTIMIZATION_CHANGED = "com.talvario.action.ACTION_IGNORE_BATTERY_OPTIMIZATION_CHANGED";
    /** Broadcast extra sent when ignore battery optimization setting changed to whether it is enabled. */
    public static final String EXTRA_IGNORE_BATTERY_OPTIMIZATION_VALUE = "com.talvario.extra.EXTRA_IGNORE_BATTERY_OPTIMIZATION_VALUE";
    /** Broadcast action sent when location permission is granted or revoked. */
    public static final String ACTION_LOCATION_PERMISSION_CHANGED = "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED";
    /** @see #ACTION_LOCATION_PERMISSION_CHANGED */
    @Deprecated
    public static final String ACTION_GPS_PERMISSION_GRANTED = "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED";
    /**
     * Broadcast sent when app comes back to foreground/background. <br>
     *  Needs 3rd party apps to pass in extras {@link #EXTRA_APP_FOREGROUND}
     */
    @Deprecated
    public static final String ACTION_APP_FOREGROUND = "com.talvario.action.APP_FOREGROUND";
    /**
     * defines boolean extra. to be used with {@link #ACTION_APP_FOREGROUND}
     */
    @Deprecated
    public static final String EXTRA_APP_FOREGROUND = "com.talvario.extra.APP_FOREGROUND";

    /** specifies boolean extra - is cmt service running or not */
    public static final String EXTRA_IS_SERVICE_RUNNING = "com.talvario.extra.EXTRA_IS_SERVICE_RUNNING";
    
    /**
     * Action used to log diagnosis events while drive in progress
     */
    public static final String ACTION_LOG_USER_ACTION = "com.talvario.action.LOG_USER_ACTION";
    /**
     * String extra - instruction on what to log
     */
    public static final String EXTRA_LOG_USER_ACTION = "com.talvario.extra.LOG_USER_ACTION";
    /**
     * Action used to indicate a change in a BLE tag's connection state.
     */
    public static final String ACTION_TAG_CONNECTED = "com.talvario.action.TAG_CONNECTED";
    /** BT state extra ADDED - boolean - will be set to true if tripDataController BT is in connected state */
    public static final String EXTRA_TAG_CONNECTED_STATE = "extra.TAG_CONNECTED_STATE";
    /** BT device address. will always be added */
    public static final String EXTRA_TAG_CONNECTED_MAC = "extra.TAG_CONNECTED_MAC";
    /** Action used to indicate a BLE tag has been sensed */
    public static final String ACTION_TAG_SENSED = "com.talvario.action.TAG_SENSED";
    /** broadcast to notify if the service is running in background*/
    public static final String ACTION_SERVICE_RUNNING = "com.talvario.action.ACTION_SERVICE_RUNNING";
    /** Broadcast sent when Recording starts or stops and what kind of trip is initiating recording.
     */
    public static final String ACTION_RECORDING_STATE_CHANGE = "com.talvario.action.RECORDING_STATE_CHANGE";
    /** With ACTION_RECORDING_STATE_CHANGE - value will be mac of tag that initiated recording 
     */
    public static final String EXTRA_RECORDING_TAG_MAC_ADDRESS = "com.talvario.extra.EXTRA_RECORDING_TAG_MAC_ADDRESS";
    /** With ACTION_RECORDING_STATE_CHANGE - value will be the trip number that was initiated**/
    public static final String EXTRA_RECORDING_TAG_TRIP_NUMBER = "com.talvario.extra.EXTRA_RECORDING_TAG_TRIP_NUMBER";
    /** Broadcast for when IMU and or sdk detects a crash have occurred
     */
    public static final String ACTION_IMPACT_DETECTED = "com.talvario.action.ACTION_IMPACT_DETECTED";
    /** With ACTION_IMPACT_DETECTED - value will be JSON string containing impact values from BLE tag or impact
     * detected from SDK
     */
    public static final String EXTRA_IMPACT_JSON = "com.talvario.extra.EXTRA_IMPACT_JSON";
    /** broadcast to notify specified {@link ServiceNotificationType} */
    public static final String ACTION_WARNING_NOTIFICATION = "com.talvario.action.WARNING_NOTIFICATION";
    /** with ACTION_WARNING_NOTIFICATION specifies the notification type */
    public static final String EXTRA_WARNING_NOTIFICATION_TYPE = "com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE";
    /** with ACTION_WARNING_NOTIFICATION defines a tag like tripNumber */
    public static final String EXTRA_WARNING_NOTIFICATION_EXTRA = "com.talvario.extra.EXTRA_WARNING_NOTIFICATION_EXTRA";
    /** with ACTION_WARNING_NOTIFICATION defines an int tag like timeout */
    public static final String EXTRA_WARNING_NOTIFICATION_INT_EXTRA = "com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA";
    /**
     * with ACTION_WARNING_NOTIFICATION define if this alert should be displayed
     */
    public static final String EXTRA_WARNING_NOTIFICATION_DISPLAY = "com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY";
    /** broadcast to notify that local trip list has changed.
     */
    public static final String ACTION_LOCAL_TRIP_LIST_CHANGED = "com.talvario.action.LOCAL_TRIP_LIST_CHANGED";
    /**
     * Sent with EXTRA_RECORDING_SCHEDULE_END_TS and EXTRA_RECORDING_SCHEDULE_IN_STANDBY as its
     * paired extras.
     */
    public static final String ACTION_RECORDING_SCHEDULE_CHANGED = "com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED";
    /** Paired value == endTs */
    public static final String EXTRA_RECORDING_SCHEDULE_END_TS = "com.talvario.extra.EXTRA_RECORDING_SCHEDULE_END_TS";
    /** Paired value == boolean false = scheduled for on, true = for off */
    public static final String EXTRA_RECORDING_SCHEDULE_IN_STANDBY = "com.talvario.extra.EXTRA_RECORDING_SCHEDULE_IN_STANDBY";

    /**
     * Directory name, not an intent key.
     */
    public static final String PENDING_DRIVES_DIR_NAME = "pending";

    /**
     * This action has no com.talvario prefix, so receivers must filter on exactly this short
     * string.
     */
    public static final String ACTION_BATTERY_STATUS = "action.ACTION_BATTERY_STATUS";

    /**
     * Holds a market: URI for the Google Play services package, not a broadcast action name.
     */
    public static final String ACTION_OPEN_GOOGLE_PLAY_SERVICES = "market://details?id=com.google.android.gms";

    /**
     * Short key with no package prefix, unlike most extras in this class.
     */
    public static final String EXTRA_IS_RECORDING_ACTIVE = "extra.EXTRA_IS_RECORDING_ACTIVE";

    /**
     * Kept distinct from GOOGLE_PLAY_SERVICES_CONNECTION_SUSPENDED so a single int can tell the
     * two cases apart.
     */
    public static final int GOOGLE_PLAY_SERVICES_CONNECTION_FAILED = -1;

    /**
     * Kept distinct from GOOGLE_PLAY_SERVICES_CONNECTION_FAILED so a single int can tell the two
     * cases apart.
     */
    public static final int GOOGLE_PLAY_SERVICES_CONNECTION_SUSPENDED = 1;

    /**
     * Paired with ACTION_RECORDING_STATE_CHANGE.
     */
    public static final String EXTRA_RECORDING_STATE_CHANGE_DATA = "com.talvario.extra.RECORDING_STATE_CHANGE_DATA";
}
