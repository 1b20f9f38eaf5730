package com.talvario.sdk.types;

import com.talvario.sdk.internal.types.TagStatus;

/**
 * The connected tag with its trip and connection counters.
 */
public class TagStatusSummary implements Cloneable {
    public final String tagMacAddress;
    public final int tripCount;
    public int tagConnectionCount;

    public TagStatusSummary(String tagMacAddress, int tripCount, int tagConnectionCount) {
        this.tagMacAddress = tagMacAddress;
        this.tripCount = tripCount;
        this.tagConnectionCount = tagConnectionCount;
    }

    public TagStatusSummary(TagSummary summary) {
        this(summary.mac, summary.tripCount, summary.tagConnectionCount);
    }

    public TagStatusSummary(TagStatus status) {
        this(status.getTagMacAddress(), status.getTripCount(), status.getCountConnections());
    }

    @Override
    public TagStatusSummary clone() {
        return new TagStatusSummary(tagMacAddress, tripCount, tagConnectionCount);
    }

    @Override
    public String toString() {
        return "TagStatusSummary[" + tagMacAddress + " trips=" + tripCount + " connections=" + tagConnectionCount + "]";
    }
}
