/*
 * Live-tracking payload in one of two shapes: a phone drive with an in-driving flag, or a tag
 * connection with a MAC address, connection number and connected flag. Its fields are boxed so
 * that those of the unused shape stay null, and a consumer tells the shapes apart by which fields
 * are null.
 */
package com.talvario.sdk.internal.types;

import app.text.TextHelper;

public class LiveTracking {

    public final String driveId;
    public final LiveTrackingLocation location;
    public final Boolean inDriving;
    public final String tagMacAddress;
    public final Integer tagConnectionNumber;
    public final Boolean connected;

    /**
     * The three tag fields are left null here.
     */
    public LiveTracking(String driveId, LiveTrackingLocation location, boolean inDriving) {
        this.driveId = driveId;
        this.location = location;
        this.inDriving = inDriving;
        this.tagMacAddress = null;
        this.tagConnectionNumber = null;
        this.connected = null;
    }

    /**
     * inDriving is left null; the int and boolean arguments are boxed, so the tag fields are never
     * null from this constructor.
     */
    public LiveTracking(String driveId, LiveTrackingLocation location, String tagMacAddress, int tagConnectionNumber, boolean connected) {
        this.driveId = driveId;
        this.location = location;
        this.tagMacAddress = tagMacAddress;
        this.tagConnectionNumber = tagConnectionNumber;
        this.connected = connected;
        this.inDriving = null;
    }

    @Override
    public String toString() {
        // Fields of the unused shape print as "null".
        StringBuilder sb = TextHelper.newBuilderFrom("LiveTracking{")
                .append("driveId='").append(driveId).append('\'').append(", ")
                .append("inDriving=").append(inDriving).append(", ")
                .append("tagMacAddress='").append(tagMacAddress).append('\'').append(", ")
                .append("tagConnectionNumber=").append(tagConnectionNumber).append(", ")
                .append("connected=").append(connected).append(", ")
                .append("location=").append(location)
                .append('}');
        return sb.toString();
    }
}
