package com.talvario.sdk.internal.types;

/** Impact parsed from a tag notification. */
public class TagImpactData extends ImpactData {
    public final int logOffset;
    public final int count;

    public TagImpactData(double planarMagnitude, int durationMs, int logOffset, int count, int secondsAgo) {
        this.planarMagnitude = planarMagnitude;
        this.durationMs = durationMs;
        this.logOffset = logOffset;
        this.count = count;
        this.secondsAgo = secondsAgo;
    }

    @Override
    public int getCount() {
        return count;
    }

    public int getLogOffset() {
        return logOffset;
    }

    @Override
    public String toString() {
        return "TagImpactData{count=" + count + ", logOffset=" + logOffset + ", secondsAgo=" + secondsAgo
                + ", durationMs=" + durationMs + ", planarMagnitude=" + planarMagnitude + '}';
    }
}
