/*
 * Immutable location fix with latitude, longitude, altitude, timestamp and source, passed between
 * components as a Parcelable. writeToParcel and the private Parcel constructor must keep the same
 * order (three doubles, a long, then the source), or values shift into the wrong fields. Cloning
 * is blocked, so the copy constructor is the way to duplicate a fix.
 */
package com.talvario.sdk.types;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.sdk.internal.types.LocationSource;

public class SimpleLocation implements Parcelable {
    public final double latitude, longitude, altitude;

    /** Source of Location */
    public final LocationSource source;

    /** When the location was acquired 
     */
    public final long timestamp;

    /**
     * local copy constructor
     */
    public SimpleLocation(SimpleLocation loc) {
        latitude = loc.latitude;
        longitude = loc.longitude;
        altitude = loc.altitude;
        source = loc.source;
        timestamp = loc.timestamp;
    }

    public SimpleLocation(long timestamp, double latitude, double longitude, double altitude, LocationSource source) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.source = source;
        this.timestamp = timestamp;
    }

    public float distanceTo(SimpleLocation o) {
        float[] distances = new float[1];
        // distanceBetween puts the distance in meters in the first slot; a one-element array is
        // enough because bearings are only written to longer arrays.
        Location.distanceBetween(latitude, longitude, o.latitude, o.longitude, distances);
        return distances[0];
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public LocationSource getSource() {
        return source;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean checkIntegrity() {
        // A fix is rejected when all three coordinates are exactly zero, when the timestamp is
        // zero, or when the source is null; a point at 0,0 with nonzero altitude still passes.
        if ( (getLatitude() == 0 && getLongitude() == 0 && getAltitude() == 0) || getTimestamp() == 0 || getSource() == null) {
            return false;
        }
        return true;
    }

    /**
     * @throws java.lang.CloneNotSupportedException
     */
    public final SimpleLocation clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeLong(timestamp);
        dest.writeParcelable(source, flags);
    }

    public static final Creator<SimpleLocation> CREATOR = new Creator<SimpleLocation>() {
        @Override
        public SimpleLocation createFromParcel(Parcel in) {
            return new SimpleLocation(in);
        }

        @Override
        public SimpleLocation[] newArray(int size) {
            return new SimpleLocation[size];
        }
    };

    private SimpleLocation(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        timestamp = in.readLong();
        // The class loader of LocationSource is passed so the nested Parcelable can be rebuilt.
        source = in.readParcelable(LocationSource.class.getClassLoader());
    }
}
