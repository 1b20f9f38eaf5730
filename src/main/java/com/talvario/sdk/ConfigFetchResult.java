package com.talvario.sdk;

import app.text.TextHelper;

/**
 * Outcome of fetching configuration: whether the fetch needs to be rescheduled and whether the
 * configuration changed.
 */
public class ConfigFetchResult {

    public final Boolean changed; // true, false, or null (unknown)
    public final boolean needsReschedule; // true or false

    /**
     * Argument order is the reschedule flag first, then the nullable changed flag.
     */
    public ConfigFetchResult(final boolean needsReschedule, final Boolean hasChanged) {
        this.changed = hasChanged;
        this.needsReschedule = needsReschedule;
    }

    @Override
    public String toString() {
        final StringBuilder sb = TextHelper.newBuilder("ConfigFetchResult{needsReschedule=");
        sb.append(needsReschedule);
        sb.append(", isChanged=");
        return TextHelper.appendObjectChar(sb, changed, '}');
    }
}
