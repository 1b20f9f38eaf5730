package com.talvario.sdk;

/**
 * How sure the trip detector is that a drive started: ND not driving, AM maybe, DR driving,
 * PB passive burst. The value travels as an int intent extra.
 */
public enum DetectorBelief {
    ND(0),
    AM(1),
    DR(2),
    PB(3);

    private final int value;

    DetectorBelief(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public int getCode() {
        return value;
    }

    /** Null for an unknown code. */
    public static DetectorBelief fromCode(int code) {
        for (DetectorBelief b : values()) {
            if (b.value == code) {
                return b;
            }
        }
        return null;
    }

    public static DetectorBelief fromValue(int value) {
        return fromCode(value);
    }
}
