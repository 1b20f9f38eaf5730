package com.talvario.drivewell.api.pojo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A stored v1 drive prepared for the trip map: events with their map type, way points in time
 * order.
 */
public class MapScoredTripV1 {
    public final Object boundingBox;
    public final List<EventV1> events = new ArrayList<>();
    public final List<MapWayPointV1> waypoints = new ArrayList<>();

    public MapScoredTripV1(Object boundingBox, DriveDetailsNew details) {
        this.boundingBox = boundingBox;
        if (details == null) {
            return;
        }
        if (details.events != null) {
            for (EventV1 event : details.events) {
                event.resolveMapEventType();
                events.add(event);
            }
        }
        if (details.wayPoints != null) {
            for (WaypointV1 waypoint : details.wayPoints) {
                if (waypoint.ts != null) {
                    waypoints.add(new MapWayPointV1(waypoint));
                }
            }
            Collections.sort(waypoints, new Comparator<MapWayPointV1>() {
                @Override
                public int compare(MapWayPointV1 a, MapWayPointV1 b) {
                    return a.ts.compareTo(b.ts);
                }
            });
        }
    }

    public List<EventV1> getEventsList() {
        return events;
    }

    public List<MapWayPointV1> getMapEventsList() {
        return waypoints;
    }
}
