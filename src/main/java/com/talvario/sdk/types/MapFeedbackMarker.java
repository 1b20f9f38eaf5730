package com.talvario.sdk.types;

/**
 * The map marker the feedback is about.
 */
public class MapFeedbackMarker {
    public final double lat;
    public final double lon;
    public final String title;
    public final String snippet;

    public MapFeedbackMarker(double lat, double lon, String title, String snippet) {
        this.lat = lat;
        this.lon = lon;
        this.title = title;
        this.snippet = snippet;
    }
}
