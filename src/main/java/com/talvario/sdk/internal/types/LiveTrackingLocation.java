/*
 * Compact location for live tracking, built either from a full Location or from only latitude,
 * longitude and an epoch. Coordinates are narrowed to float, and the optional extras are boxed so
 * that the short constructor can leave them null. toString masks the coordinates unless location
 * logging is enabled.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.tuple.Location;

import app.text.TextHelper;

public class LiveTrackingLocation {
    public final float lat;
    public final float lon;
    public final Float alt;
    public final Float acc;
    public final Float sp;
    public final Float b;
    public final long epoch;

    public LiveTrackingLocation(Location location) {
        // float keeps about seven significant digits, so the trailing decimals of a value such as
        // 48.123456789 are lost.
        lat = (float) location.lat;
        lon = (float) location.lon;
        // Cast and boxed, so alt is never null from this constructor.
        alt = (float) location.alt;
        acc = location.acc;
        sp = location.sp;
        b = location.b;
        epoch = location.epoch;
    }

    public LiveTrackingLocation(float lat, float lon, long epoch) {
        this.lat = lat;
        this.lon = lon;
        this.alt = null;
        this.acc = null;
        this.sp = null;
        this.b = null;
        this.epoch = epoch;
    }

    @Override
    public String toString() {
        StringBuilder sb = TextHelper.newBuilderFrom("LiveTrackingLocation{")
                .append("lat=").append(AppConfiguration.locationLoggingEnabled?lat:"X").append(", ")
                .append("lon=").append(AppConfiguration.locationLoggingEnabled?lon:"X").append(", ")
                .append("alt=").append(alt).append(", ")
                .append("acc=").append(acc).append(", ")
                .append("sp=").append(sp).append(", ")
                .append("b=").append(b).append(", ")
                .append("epoch=").append(epoch)
                .append('}');
        return sb.toString();
    }
}
