package com.talvario.drivewell.types.groups;

import com.google.gson.annotations.SerializedName;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A drive of a group member, with its route for the map thumbnail.
 */
public class Drive implements Serializable {
    public String id;
    public DateTimePosition start;
    public DateTimePosition end;
    @SerializedName("distance_km")
    public double distanceKm;
    public float score;
    @SerializedName("waypoints")
    public List<LatLng> waypoints;

    @SerializedName("_links")
    public Links links;

    public List<LatLng> getWaypoints() {
        return waypoints != null ? waypoints : new ArrayList<LatLng>();
    }
}
