package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.sdk.CLog;

/**
 * Transport mode of a trip as labelled by the user or classified by the server. Do not reorder:
 * the user_transportation_modes_2 string array is indexed by ordinal. Stored codes equal ordinals.
 */
public enum UserTransportationMode implements Parcelable {
    DRIVER,
    PASSENGER,
    BIKE,
    BOAT,
    BUS,
    FOOT,
    MOTORCYCLE,
    PLANE,
    TRAIN,
    OTHER,
    NOTCAR,
    DRIVER_NO_DISTRACTION;

    public static final String TAG = "UserTransportationMode";

    /**
     * Null gives null, so a cleared label is stored as SQL NULL.
     */
    public static Integer getUserTransportationModeCode(UserTransportationMode mode) {
        return mode == null ? null : mode.ordinal();
    }

    public static UserTransportationMode getUserTransportationMode(int code) {
        UserTransportationMode[] all = values();
        if (code >= 0 && code < all.length) {
            return all[code];
        }
        CLog.w(TAG, "Unexpected UserTransportationMode code " + code, null);
        return OTHER;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserTransportationMode> CREATOR = new Creator<UserTransportationMode>() {
        public UserTransportationMode createFromParcel(Parcel p) {
            return UserTransportationMode.values()[p.readInt()];
        }

        public UserTransportationMode[] newArray(int size) {
            return new UserTransportationMode[size];
        }
    };
}
