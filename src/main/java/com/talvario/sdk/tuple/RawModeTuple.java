package com.talvario.sdk.tuple;

/** Outcome of deciding whether a trip records raw sensor data. */
public class RawModeTuple {
    public final boolean rawMode;
    public final float tripPercentage;
    public final String driveId;
    public final Long randomValue;
    public final Long threshold;

    public RawModeTuple(boolean rawMode, float tripPercentage, String driveId, Long randomValue, Long threshold) {
        this.rawMode = rawMode;
        this.tripPercentage = tripPercentage;
        this.driveId = driveId;
        this.randomValue = randomValue;
        this.threshold = threshold;
    }

    @Override
    public String toString() {
        return "RawModeTuple{rawMode=" + rawMode + ", tripPercentage=" + tripPercentage + ", driveId=" + driveId
                + ", randomValue=" + randomValue + ", threshold=" + threshold + '}';
    }
}
