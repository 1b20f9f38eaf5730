package com.talvario.sdk.tuple;

/** A tag seen by a scan, the delay until it was seen and its company id. */
public class TagScanTuple {
    public final String tagMacAddress;
    public final long delayMillis;
    public final int tagCompanyId;

    public TagScanTuple(String tagMacAddress, long delayMillis, int tagCompanyId) {
        this.tagMacAddress = tagMacAddress;
        this.delayMillis = delayMillis;
        this.tagCompanyId = tagCompanyId;
    }
}
