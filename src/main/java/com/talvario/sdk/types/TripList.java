package com.talvario.sdk.types;

import java.util.List;

/**
 * The local trip list, newest first. filter is the tag MAC address it was filtered by, or null.
 */
public class TripList {
    public final List<ProcessedTripSummary> trips;
    public final String filter;

    public TripList(List<ProcessedTripSummary> trips, String filter) {
        this.trips = trips;
        this.filter = filter;
    }
}
