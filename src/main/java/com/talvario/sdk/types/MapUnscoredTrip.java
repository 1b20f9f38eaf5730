package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

/**
 * A trip not scored yet, drawn from its raw locations.
 */
public class MapUnscoredTrip extends MapTrip {
    public final List<SimpleLocation> locations;

    public MapUnscoredTrip(List<SimpleLocation> locations) {
        super(toPoints(locations));
        this.locations = locations;
    }

    private static List<LatLng> toPoints(List<SimpleLocation> locations) {
        List<LatLng> points = new ArrayList<>();
        if (locations != null) {
            for (SimpleLocation l : locations) {
                points.add(new LatLng(l.latitude, l.longitude));
            }
        }
        return points;
    }
}
