package com.talvario.sdk.internal.types;

import android.os.SystemClock;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

/** Phone-only impact alert sent to the server. */
public class ImpactAlertPhone extends ImpactAlert {
    public final long impactId;
    public long phoneTimeDelta;

    public ImpactAlertPhone(int sequence, PhoneImpactData impactData, long elapsedRealtimeSec, long phoneTs,
                            long filterengineTs, Location location, String driveId, List<NonStartReasons> nonStartReasons) {
        super(sequence, impactData, elapsedRealtimeSec, phoneTs, filterengineTs, location, false, driveId, nonStartReasons);
        this.impactId = impactData.getId();
    }

    @Override
    public long getImpactId() {
        return impactId;
    }

    @Override
    public void updateImpactTimeDelta() {
        phoneTimeDelta = SystemClock.elapsedRealtime() / 1000L - elapsedRealtimeSec;
    }

    @Override
    public long getImpactTimeDelta() {
        return phoneTimeDelta;
    }

    @Override
    public String toString() {
        return "{sequence=" + sequence + ", phoneTs=" + phoneTs + ", impactId=" + impactId
                + ", phoneTimeDelta=" + phoneTimeDelta + ", durationMs=" + durationMs + '}';
    }
}
