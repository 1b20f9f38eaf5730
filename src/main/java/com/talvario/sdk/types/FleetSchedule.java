package com.talvario.sdk.types;

import java.util.Date;

/**
 * The current fleet duty period: inStandby while off duty, until endTime.
 */
public class FleetSchedule {
    public final boolean inStandby;
    public final Date endTime;

    public FleetSchedule(boolean inStandby, Date endTime) {
        this.inStandby = inStandby;
        this.endTime = endTime;
    }
}
