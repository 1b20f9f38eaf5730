package com.talvario.sdk.internal.types;

/** Impact reported by the filter engine as JSON. */
public class PhoneImpactData extends ImpactData {
    public long id;
    public long phoneTs;
    public int count;

    public long getId() {
        return id;
    }

    public long getPhoneTs() {
        return phoneTs;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "PhoneImpactData{id=" + id + ", count=" + count + ", phoneTs=" + phoneTs + ", secondsAgo=" + secondsAgo
                + ", durationMs=" + durationMs + ", planarMagnitude=" + planarMagnitude + '}';
    }
}
