package com.talvario.sdk.types;

import java.util.Date;

/**
 * A point of a scored trip with how its line is drawn.
 */
public class MapWaypoint {
    public Date ts;
    public double lat;
    public double lon;
    public double maxSpeedKmh;
    public double speedLimitKmh;
    public MapPrimaryLineType primaryLineType;
    public MapSecondaryLineType secondaryLineType;
}
