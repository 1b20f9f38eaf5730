package com.talvario.sdk.types;

import java.util.Date;

/**
 * A scored event on the trip map. value is the peak acceleration in m/s^2.
 */
public class MapEvent {
    public MapEventType eventType;
    public int rawEventId;
    public Date ts;
    public double lat;
    public double lon;
    public boolean isSevere;
    public float durationSec;
    public float durationForSpeedDeltaSec;
    public float speedDeltaKmh;
    public double speedKmh;
    public double speedLimitKmh;
    public int turnDps;
    public float value;
}
