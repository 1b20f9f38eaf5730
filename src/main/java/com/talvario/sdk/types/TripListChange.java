package com.talvario.sdk.types;

public enum TripListChange {
    LOCAL,
    REMOTE,
    REMOTE_METADATA
}
