/*
 * A Parcelable point fence: a timestamp, latitude, longitude, accuracy and name, plus a mutable
 * created flag. distanceTo gives the distance in meters from this point to another fence or to a
 * coordinate, through Location.distanceBetween. Parceling writes and reads the six fields in one
 * fixed order. equals and hashCode use position, accuracy, name and the flag, but leave out the
 * timestamp.
 */
package com.talvario.sdk.cms.types;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class LatLngFence implements Parcelable {
    public final long ts;
    public final double lat;
    public final double lon;
    public final float accuracy;
    public final String name;
    /**
     * GeofenceEvent.isParkedFence matches triggering ids against this value.
     */
    public static final String PARKED_FENCE = "PARKED_FENCE";
    public static final String USER_FENCE = "USER_FENCE";
    /**
     * The only mutable field. It is parceled and counts in equals and hashCode, so changing it
     * changes both.
     */
    public boolean created = false;

    public LatLngFence(long ts, double lat, double lon, float accuracy, String name) {
        this.ts = ts;
        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;
        this.name = name;
    }

    public float distanceTo(LatLngFence loc2) {
        // distanceBetween writes its result into the first element of the array it is given; only
        // that slot is read.
        float[] f_1 = new float[1];
        Location.distanceBetween(lat, lon, loc2.lat, loc2.lon, f_1);
        return f_1[0];
    }

    public float distanceTo(double lat, double lon) {
        float[] f_1 = new float[1];
        Location.distanceBetween(this.lat, this.lon, lat, lon, f_1);
        return f_1[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(ts);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeFloat(accuracy);
        dest.writeString(name);
        // The flag is stored as one byte, 1 for true and 0 for false; the Parcel constructor reads
        // any nonzero byte as true.
        dest.writeByte((byte) (created ? 1 : 0));
    }

    public static final Creator<LatLngFence> CREATOR = new Creator<LatLngFence>() {
        @Override
        public LatLngFence createFromParcel(Parcel in) {
            return new LatLngFence(in);
        }

        @Override
        public LatLngFence[] newArray(int size) {
            return new LatLngFence[size];
        }
    };

    public LatLngFence(Parcel in) {
        ts = in.readLong();
        lat = in.readDouble();
        lon = in.readDouble();
        accuracy = in.readFloat();
        name = in.readString();
        created = in.readByte() != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LatLngFence that = (LatLngFence) o;
        // ts is not compared, so two fences at the same spot with the same accuracy, name and flag
        // are equal whatever their times.
        if (Double.compare(that.lat, lat) != 0) return false;
        if (Double.compare(that.lon, lon) != 0) return false;
        if (Float.compare(that.accuracy, accuracy) != 0) return false;
        if (created != that.created) return false;
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(lat);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lon);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        // A zero accuracy contributes 0 rather than its bit pattern.
        result = 31 * result + (accuracy != +0.0f ? Float.floatToIntBits(accuracy) : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (created ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows only accuracy and name, not position or time.
        StringBuilder sb = new StringBuilder("LatLngFence{ acc=");
        sb.append(accuracy);
        sb.append(" name='");
        sb.append(name);
        sb.append('}');
        return sb.toString();
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }
}
