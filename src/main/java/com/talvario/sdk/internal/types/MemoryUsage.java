/*
 * Snapshot of three memory figures whose toString adds the share of total that is in use.
 */
package com.talvario.sdk.internal.types;

import app.text.TextHelper;

public class MemoryUsage {

    public final long total;
    public final long free;
    public final long max;

    public MemoryUsage(long total, long free, long max) {
        this.total = total;
        this.free = free;
        this.max = max;
    }

    @Override
    public String toString() {
        StringBuilder sb = TextHelper.newBuilderFrom("total=")
                .append(total).append(" free=")
                .append(free).append(" max=")
                .append(max).append(" pctUsed=")
                .append((int) ((total - free) * 100.0f / total));

        return sb.toString();
    }
}
