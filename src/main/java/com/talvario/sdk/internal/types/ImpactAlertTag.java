/*
 * Tag variant of an impact alert: it copies the tag MAC address and the trip and connection
 * counters from a TagTrip, and uses the TagImpactData count as its impact id. The base constructor
 * always receives true for isTagImpact. tagTimeDelta stays 0 until updateImpactTimeDelta runs, and
 * getImpactTimeDelta only returns the last stored value, so the update must be called first.
 */
package com.talvario.sdk.internal.types;

import android.os.SystemClock;

import com.talvario.sdk.TagTrip;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.NonStartReasons;

import app.text.TextHelper;

import java.util.List;

public class ImpactAlertTag extends ImpactAlert {
    public final String tagMacAddress;
    public final long tripNumber;
    public final int tagConnectionNumber;
    public final int tagImpactId;
    public long tagTimeDelta;

    public ImpactAlertTag(
            int sequence,
            TagTrip tagTrip,
            TagImpactData tagImpactData,
            long elapsedRealtimeSec,
            long phoneTs,
            long filterengineTs,
            Location location,
            String driveId,
            List<NonStartReasons> nonStartReasons

    ) {

        // tagImpactData is read by the super call before tagTrip is touched; both must be
        // non-null.
        super(sequence, tagImpactData, elapsedRealtimeSec, phoneTs, filterengineTs, location, true, driveId, nonStartReasons);
        this.tagMacAddress = tagTrip.tagMacAddress;
        tripNumber = tagTrip.tripCount;
        tagConnectionNumber = tagTrip.tagConnectionCount;
        tagImpactId = tagImpactData.count;
    }

    @Override
    public long getImpactId() {
        // The int count is widened to long.
        return tagImpactId;
    }

    @Override
    public void updateImpactTimeDelta() {
        // elapsedRealtime counts milliseconds since boot, including deep sleep; for example, now
        // at 5000 s and an impact at 4880 s give a delta of 120.
        long nowElapsedRealtimeSec = SystemClock.elapsedRealtime() / 1000L;
        tagTimeDelta = nowElapsedRealtimeSec - elapsedRealtimeSec;
    }

    @Override
    public long getImpactTimeDelta() {
        return tagTimeDelta;
    }

    public String getMacAddress() {
        return tagMacAddress;
    }

    @Override
    public String toString() {
        // Unlike the base format, this prints sequence, phone time and tag counters, but not
        // magnitude or drive id.
        StringBuilder sb = TextHelper.newBuilderFrom("{")
                .append("sequence=").append(sequence).append(", ")
                .append("phoneTs=").append(getPhoneTs()).append(", ")
                .append("macAddress='").append(tagMacAddress).append('\'').append(", ")
                .append("tripNumber=").append(tripNumber).append(", ")
                .append("tagConnectionNumber=").append(tagConnectionNumber).append(", ")
                .append("tagImpactId=").append(tagImpactId).append(", ")
                .append("tagTimeDelta=").append(tagTimeDelta).append(", ")
                .append("durationMs=").append(getDurationMs())
                .append('}');
        return sb.toString();
    }
}
