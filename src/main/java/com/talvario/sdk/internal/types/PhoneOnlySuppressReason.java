package com.talvario.sdk.internal.types;

/** Why a phone-only trip start was suppressed. */
public enum PhoneOnlySuppressReason {
    WIFI,
    NET,
    PHANTOM
}
