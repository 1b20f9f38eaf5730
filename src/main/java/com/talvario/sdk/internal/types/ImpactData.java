package com.talvario.sdk.internal.types;

/** Common values of a phone or tag impact. */
public abstract class ImpactData {
    public Integer durationMs;
    public Double planarMagnitude;
    public int secondsAgo;

    public abstract int getCount();

    public int getSecondsAgo() {
        return secondsAgo;
    }
}
