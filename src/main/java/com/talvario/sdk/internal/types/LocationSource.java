package com.talvario.sdk.internal.types;

import android.os.Parcel;
import android.os.Parcelable;

/** Which provider a location came from. */
public enum LocationSource implements Parcelable {
    GPS,
    NETLOC;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<LocationSource> CREATOR = new Creator<LocationSource>() {
        @Override
        public LocationSource createFromParcel(Parcel in) {
            return LocationSource.valueOf(in.readString());
        }

        @Override
        public LocationSource[] newArray(int size) {
            return new LocationSource[size];
        }
    };
}
