package com.talvario.sdk;

import com.talvario.sdk.types.SimpleLocation;

/** Trip object to encapsulate driveId and location */
public class TripLocationEvent {
    public final String driveId;
    /**
     * A null location tells the recorder to close the drive with this driveId.
     */
    public final SimpleLocation location;

    public TripLocationEvent(String driveId, SimpleLocation location) {
        this.driveId = driveId;
        this.location = location;
    }
}
