package com.talvario.sdk.types;

/** Why trip recording cannot start. Do not reorder: the service notification text is chosen by ordinal. */
public enum NonStartReasons {
    NO_AUTH,
    AIRPLANE_MODE,
    INVALID_COUNTRY,
    BEFORE_START_RECORDING_DATE,
    AFTER_EXPIRATION_DATE,
    REMOTE_DRIVE_DETECTION_DISABLED,
    USER_DRIVE_DETECTION_DISABLED,
    BT_DISABLED,
    STANDBY,
    LOCATION_DISABLED,
    LOW_BATTERY,
    LOCATION_PERMISSION_MISSING,
    BACKGROUND_RESTRICTED;

    /** True when both lists hold the same reasons in the same order (both null counts as equal). */
    public static boolean equalLists(java.util.List<NonStartReasons> a, java.util.List<NonStartReasons> b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equals(b);
    }
}
