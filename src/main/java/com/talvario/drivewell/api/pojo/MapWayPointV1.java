package com.talvario.drivewell.api.pojo;

import com.talvario.sdk.types.MapPrimaryLineType;
import com.talvario.sdk.types.MapSecondaryLineType;

import java.util.Date;

/**
 * A route point ready to draw: line style from estimation and speeding, overlay for distraction.
 */
public class MapWayPointV1 {
    public static final double SPEEDING_MEDIUM_OVER_KMH = 10;
    public static final double SPEEDING_HIGH_OVER_KMH = 20;

    public Date ts;
    public double lat;
    public double lon;
    public double maxSpeedKmh;
    public double speedLimitKmh;
    public MapPrimaryLineType primaryLineType;
    public MapSecondaryLineType secondaryLineType;

    public MapWayPointV1(WaypointV1 waypoint) {
        ts = waypoint.ts;
        lat = waypoint.lat;
        lon = waypoint.lon;
        maxSpeedKmh = waypoint.maxSpeedKmh;
        speedLimitKmh = waypoint.speedLimitKmh;
        primaryLineType = primaryTypeOf(waypoint);
        secondaryLineType = waypoint.distracted ? MapSecondaryLineType.DISTRACTED : MapSecondaryLineType.DEFAULT;
    }

    public static MapPrimaryLineType primaryTypeOf(WaypointV1 waypoint) {
        if (waypoint.estimated) {
            return MapPrimaryLineType.ESTIMATED;
        }
        double over = waypoint.maxSpeedKmh - waypoint.speedLimitKmh;
        if (waypoint.speedLimitKmh <= 0 || over <= 0) {
            return MapPrimaryLineType.DEFAULT;
        }
        if (over >= SPEEDING_HIGH_OVER_KMH) {
            return MapPrimaryLineType.SPEEDING_HIGH;
        }
        return over >= SPEEDING_MEDIUM_OVER_KMH ? MapPrimaryLineType.SPEEDING_MEDIUM : MapPrimaryLineType.SPEEDING_LOW;
    }
}
