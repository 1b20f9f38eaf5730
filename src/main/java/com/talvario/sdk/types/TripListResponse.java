package com.talvario.sdk.types;

import java.util.List;

/**
 * Trips changed since the processing sequence the app sent; processingSequence is the new one.
 */
public class TripListResponse extends AppServerResponse {
    public List<ProcessedTripSummary> drives;
    public long processingSequence;
}
