/*
 * Base for an impact report built from ImpactData, a sequence number, two timestamps, a drive id,
 * non-start reasons and an optional location. Subclasses supply the impact id and the time delta
 * since the impact. Fields marked transient are left out by Java serialization and by Gson under
 * default settings, so only the remaining fields form the serialized shape.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.Clock;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.NonStartReasons;

import app.text.TextHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class ImpactAlert {

    public static final String TAG = "ImpactAlert";

    /**
     * Set by the field initializer before the constructor body runs, so it records when the object
     * was built, not when the impact happened.
     */
    public final transient long createTs = Clock.now();

    /**
     * Starts with at most one point, the constructor's location; the list is mutable, so more
     * points can be appended later.
     */
    public final List<LatLonTs> locations;
    public final int sequence;
    public final Integer durationMs;
    public final Double planarMagnitude;

    /**
     * Seconds on the elapsed-realtime clock; ImpactAlertTag subtracts it from the current
     * elapsedRealtime in seconds, so it must come from that clock.
     */
    public final transient long elapsedRealtimeSec;
    public final Long phoneTs;
    public final Long filterengineTs;
    public transient String ticks;
    public transient boolean isTagImpact;
    public final String driveId;
    public final List<NonStartReasons> nonStartReasons;


    abstract public long getImpactId();

    abstract public void updateImpactTimeDelta();

    abstract public long getImpactTimeDelta();

    public ImpactAlert(
            int sequence,
            ImpactData impactData,
            long elapsedRealtimeSec,
            long phoneTs,
            long filterengineTs,
            Location location,
            boolean isTagImpact,
            String driveId,
            List<NonStartReasons> nonStartReasons

    ) {

        this.locations = new ArrayList<>();
        this.sequence = sequence;
        // impactData must not be null, because its fields are read directly here.
        this.durationMs = impactData.durationMs;
        this.planarMagnitude = impactData.planarMagnitude;
        this.elapsedRealtimeSec = elapsedRealtimeSec;
        // The primitive arguments are boxed, so phoneTs and filterengineTs are never null after
        // this constructor.
        this.phoneTs = phoneTs;
        this.filterengineTs = filterengineTs;
        this.nonStartReasons = nonStartReasons;
        this.isTagImpact = isTagImpact;
        this.driveId = driveId;

        if (location != null) {
            locations.add(new LatLonTs(location));
        }
    }

    public long getCreateTs() {
        return createTs;
    }

    public Integer getDurationMs() {
        return durationMs;
    }

    public Long getPhoneTs() {
        return phoneTs;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean isTagImpact() {
        return isTagImpact;
    }

    @Override
    public String toString() {
        // Leaves out sequence, locations and phoneTs; ImpactAlertTag replaces this format
        // entirely.
        StringBuilder sb = TextHelper.newBuilderFrom("ImpactAlert{")
                .append("TAG=").append(TAG).append(", ")
                .append("planarMagnitude=").append(planarMagnitude).append(", ")
                .append("driveId=").append(driveId).append(", ")
                .append("nonStartReasons='").append(nonStartReasons).append('\'').append(", ")
                .append("filterengineTs='").append(filterengineTs).append('\'')
                .append('}');
        return sb.toString();
    }

    /**
     * A non-static inner class, so each point also holds a reference to its alert.
     */
    private class LatLonTs {
        public final double lat;
        public final double lon;
        public final float sp;
        public final float acc;
        public final long ts;

        private LatLonTs(Location location) {
            lat = location.lat;
            lon = location.lon;
            sp = location.sp;
            acc = location.acc;
            // Integer division by 1000 truncates, so a ts of 123456 becomes 123; the other fields
            // are copied unchanged.
            ts = location.ts / 1000L;
        }
    }
}
