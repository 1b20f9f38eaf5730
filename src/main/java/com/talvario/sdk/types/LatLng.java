package com.talvario.sdk.types;

import java.io.Serializable;

/**
 * A point of a trip path.
 */
public class LatLng implements Serializable {
    public final double lat;
    public final double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
