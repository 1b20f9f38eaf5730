package com.talvario.sdk.tuple;

import android.location.LocationManager;
import android.os.Build;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Clock;
import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.types.SimpleLocation;

/**
 * A location fix as written to the filter engine. ts is the fix time on the Clock.now() scale;
 * epoch is the fix's own UTC time, replaced by ts when it is more than a day off.
 */
public class Location implements Cloneable {
    public static final float INVALID_SPEED = -1f;
    /** Set once an epoch has been replaced in the current trip. */
    public static boolean sDidCoercedEpoch = false;

    public double lat;
    public double lon;
    public float alt;
    public float acc;
    public float sp = INVALID_SPEED;
    public float b;
    public long ts;
    public long epoch;
    public boolean gps;
    public LocationSource source;
    public Boolean isFromMockProvider;

    public Location(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        this.ts = Clock.now();
        this.epoch = ts;
    }

    /** A null source is taken from the provider of the fix. */
    public Location(android.location.Location l, LocationSource source) {
        lat = l.getLatitude();
        lon = l.getLongitude();
        alt = (float) l.getAltitude();
        acc = l.getAccuracy();
        sp = l.hasSpeed() ? l.getSpeed() : INVALID_SPEED;
        b = l.getBearing();
        gps = LocationManager.GPS_PROVIDER.equals(l.getProvider());
        this.source = source != null ? source : (gps ? LocationSource.GPS : LocationSource.NETLOC);
        long ageMs = (Clock.elapsedRealtime() * 1000000L - l.getElapsedRealtimeNanos()) / 1000000L;
        ts = l.getElapsedRealtimeNanos() > 0 ? Clock.now() - Math.max(0L, ageMs) : Clock.now();
        epoch = l.getTime();
        if (Math.abs(epoch - ts) > 24L * 3600L * 1000L) {
            if (!sDidCoercedEpoch) {
                CLog.w("Location", "coercing epoch " + epoch + " to " + ts, null);
                sDidCoercedEpoch = true;
            }
            epoch = ts;
        }
        isFromMockProvider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? l.isMock() : l.isFromMockProvider();
    }

    public static SimpleLocation getSimpleLocation(Location l) {
        return new SimpleLocation(l.epoch, l.lat, l.lon, l.alt, l.source);
    }

    /** Distance in meters. */
    public float distanceTo(Location other) {
        float[] results = new float[1];
        android.location.Location.distanceBetween(lat, lon, other.lat, other.lon, results);
        return results[0];
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Location)) return false;
        Location l = (Location) o;
        return Double.compare(l.lat, lat) == 0 && Double.compare(l.lon, lon) == 0
                && Float.compare(l.acc, acc) == 0 && gps == l.gps;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(lat) * 31 + Double.doubleToLongBits(lon);
        return (int) (h ^ (h >>> 32)) * 31 + Float.floatToIntBits(acc);
    }

    @Override
    public String toString() {
        boolean show = AppConfiguration.locationLoggingEnabled;
        return "Location{lat=" + (show ? lat : "X") + ", lon=" + (show ? lon : "X") + ", acc=" + acc + ", sp=" + sp
                + ", b=" + b + ", ts=" + ts + ", epoch=" + epoch + ", gps=" + gps + ", source=" + source + '}';
    }
}
