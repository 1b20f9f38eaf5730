package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parceled by ordinal.
 */
public enum MapEventType implements Parcelable {
    // do not reorder: trip detail code switches on ordinal (0 braking, 1 acceleration, 2 cornering,
    // 3 phone motion, 4 speeding, 5 calling, 6 tapping)
    HARD_BRAKE,
    HARD_ACCEL,
    HARD_TURN,
    PHONE_MOVED,
    SPEEDING,
    CALLING,
    TAPPING,
    UNKNOWN;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MapEventType> CREATOR = new Creator<MapEventType>() {
        public MapEventType createFromParcel(Parcel p) {
            return MapEventType.values()[p.readInt()];
        }

        public MapEventType[] newArray(int size) {
            return new MapEventType[size];
        }
    };
}
