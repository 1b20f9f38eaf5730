package com.talvario.sdk.types;

import java.util.List;

/**
 * A scored trip's path with its events and way points (time ordered).
 */
public class MapScoredTrip extends MapTrip {
    public final List<MapEvent> events;
    public final List<MapWaypoint> waypoints;

    public MapScoredTrip(List<LatLng> points, List<MapEvent> events, List<MapWaypoint> waypoints) {
        super(points);
        this.events = events;
        this.waypoints = waypoints;
    }
}
