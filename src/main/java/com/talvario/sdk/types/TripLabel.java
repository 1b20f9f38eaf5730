package com.talvario.sdk.types;

/**
 * The user's label for a trip: transport mode, and business use (null when not set) with a note.
 */
public class TripLabel {
    public String driveId;
    public UserTransportationMode userTransportationMode;
    public Boolean business;
    public String businessNote;

    public TripLabel(String driveId, UserTransportationMode userTransportationMode, Boolean business, String businessNote) {
        this.driveId = driveId;
        this.userTransportationMode = userTransportationMode;
        this.business = business;
        this.businessNote = businessNote;
    }

    @Override
    public String toString() {
        return "TripLabel[" + driveId + " " + userTransportationMode + " business=" + business + "]";
    }
}
