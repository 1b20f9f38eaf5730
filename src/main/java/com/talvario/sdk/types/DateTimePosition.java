package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

/**
 * A time and place, e.g. the start or end of a trip, with optional reverse-geocoded names.
 */
public class DateTimePosition implements Parcelable, Serializable {
    public Date ts;
    public float lat;
    public float lon;
    public String locality;
    public String adminArea;
    public String countryCode;

    public DateTimePosition(Date ts, float lat, float lon) {
        this(ts, lat, lon, null, null, null);
    }

    public DateTimePosition(Date ts, float lat, float lon, String locality, String adminArea, String countryCode) {
        this.ts = ts;
        this.lat = lat;
        this.lon = lon;
        this.locality = locality;
        this.adminArea = adminArea;
        this.countryCode = countryCode;
    }

    @Override
    public String toString() {
        return "[" + (ts == null ? null : ts.getTime()) + " " + lat + "," + lon + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(ts == null ? Long.MIN_VALUE : ts.getTime());
        dest.writeFloat(lat);
        dest.writeFloat(lon);
        dest.writeString(locality);
        dest.writeString(adminArea);
        dest.writeString(countryCode);
    }

    protected DateTimePosition(Parcel in) {
        long t = in.readLong();
        ts = t == Long.MIN_VALUE ? null : new Date(t);
        lat = in.readFloat();
        lon = in.readFloat();
        locality = in.readString();
        adminArea = in.readString();
        countryCode = in.readString();
    }

    public static final Creator<DateTimePosition> CREATOR = new Creator<DateTimePosition>() {
        @Override
        public DateTimePosition createFromParcel(Parcel in) {
            return new DateTimePosition(in);
        }

        @Override
        public DateTimePosition[] newArray(int size) {
            return new DateTimePosition[size];
        }
    };
}
