package com.talvario.sdk.types;

import java.util.List;

/**
 * Fleet recording schedule: the periods in which the driver is off duty (standby).
 */
public class RecordingSchedule extends AppServerResponse {
    public static final boolean RECORDING_SCHEDULE_ACTIVE_DEFAULT = false;

    public List<StandbyTime> standbyTime;

    /** One weekly standby period, e.g. start "FRI 18:00", end "MON 06:00". */
    public static class StandbyTime {
        public String start;
        public String end;
    }
}
