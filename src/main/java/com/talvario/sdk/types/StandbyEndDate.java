package com.talvario.sdk.types;

/**
 * When standby mode ends, in epoch milliseconds (0 when not in standby).
 */
public class StandbyEndDate {
    public final long endTimeMillis;

    public StandbyEndDate(long endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }
}
