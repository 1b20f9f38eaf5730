package com.talvario.sdk.types;

/** Order is relied on: ordinals 1-3 are speeding, 4 is estimated. */
public enum MapPrimaryLineType {
    DEFAULT,
    SPEEDING_LOW,
    SPEEDING_MEDIUM,
    SPEEDING_HIGH,
    ESTIMATED
}
