package com.talvario.sdk.tuple;

/** Extra data pushed to the filter engine for a phone impact. */
public class AuxiliaryPhoneImpactDataTuple {
    public final Long driveAgeSeconds;
    public final long impactId;

    public AuxiliaryPhoneImpactDataTuple(Long driveAgeSeconds, long impactId) {
        this.driveAgeSeconds = driveAgeSeconds;
        this.impactId = impactId;
    }
}
