package com.talvario.sdk.tuple;

/** Extra data pushed to the filter engine for a tag impact. */
public class AuxiliaryTagImpactDataTuple {
    public final String tagMacAddress;
    public final Long driveAgeSeconds;
    public final long impactFe;
    public final long impactId;

    public AuxiliaryTagImpactDataTuple(String tagMacAddress, Long driveAgeSeconds, long impactFe, long impactId) {
        this.tagMacAddress = tagMacAddress;
        this.driveAgeSeconds = driveAgeSeconds;
        this.impactFe = impactFe;
        this.impactId = impactId;
    }
}
