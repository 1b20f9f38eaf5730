package com.talvario.sdk.internal.types;

/** What stopped a phone-only trip. */
public enum PhoneOnlyStopReason {
    LOW_BATTERY,
    NO_LOCATION,
    AIRPLANE_MODE,
    TOO_FAST,
    DISTANCE,
    USER_ACTIVITY,
    SPEED
}
