package com.talvario.sdk.internal.types;

import com.talvario.sdk.tuple.Location;

/** Report of a tag beacon seen nearby, with where it was seen. */
public class SvrAlert {
    public final long ts;
    public final String tagMacAddress;
    public final Location location;
    public final SvrBeaconType beaconType;

    public SvrAlert(long ts, String tagMacAddress, Location location, SvrBeaconType beaconType) {
        this.ts = ts;
        this.tagMacAddress = tagMacAddress;
        this.location = location;
        this.beaconType = beaconType;
    }

    @Override
    public String toString() {
        return "SvrAlert{ts=" + ts + ", mac=" + tagMacAddress + ", location=" + location + ", beaconType=" + beaconType + '}';
    }
}
