package com.talvario.sdk.types;

/**
 * User feedback on a trip map event, e.g. a wrong speed limit (expectedLimit in the user's unit).
 */
public class MapFeedbackRequest {
    public final String driveId;
    public final MapEventType eventType;
    public final double expectedLimit;
    public final boolean isMiles;
    public final String comment;
    public final MapFeedbackCamera camera;
    public final MapFeedbackMarker marker;

    public MapFeedbackRequest(String driveId, MapEventType eventType, double expectedLimit, boolean isMiles,
                              String comment, MapFeedbackCamera camera, MapFeedbackMarker marker) {
        this.driveId = driveId;
        this.eventType = eventType;
        this.expectedLimit = expectedLimit;
        this.isMiles = isMiles;
        this.comment = comment;
        this.camera = camera;
        this.marker = marker;
    }
}
