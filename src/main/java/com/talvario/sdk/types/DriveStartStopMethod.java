package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.sdk.CLog;

/**
 * How a drive was started or stopped. Stored codes (getDriveStartStopMethodCode) are kept in the
 * databases; AUTOMATIC is 0 and MANUAL is 1, as in the old is_manual_start column.
 */
public enum DriveStartStopMethod implements Parcelable {
    AUTOMATIC,
    MANUAL,
    TAG,
    FORCED,
    INVALID_LOCATION,
    LOW_BATTERY,
    STANDBY,
    USER_LABEL;

    public static final String TAG_NAME = "DriveStartStopMethod";

    public static int getDriveStartStopMethodCode(DriveStartStopMethod method) {
        if (method == null) {
            return 0;
        }
        switch (method) {
            case MANUAL:
                return 1;
            case TAG:
                return 2;
            case FORCED:
                return 3;
            case INVALID_LOCATION:
                return 4;
            case LOW_BATTERY:
                return 5;
            case STANDBY:
                return 6;
            case USER_LABEL:
                return 7;
            default:
                return 0;
        }
    }

    public static DriveStartStopMethod getDriveStartStopMethod(int code) {
        switch (code) {
            case 0:
                return AUTOMATIC;
            case 1:
                return MANUAL;
            case 2:
                return TAG;
            case 3:
                return FORCED;
            case 4:
                return INVALID_LOCATION;
            case 5:
                return LOW_BATTERY;
            case 6:
                return STANDBY;
            case 7:
                return USER_LABEL;
        }
        CLog.w(TAG_NAME, "Unexpected DriveStartStopMethod code " + code, null);
        return AUTOMATIC;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DriveStartStopMethod> CREATOR = new Creator<DriveStartStopMethod>() {
        public DriveStartStopMethod createFromParcel(Parcel p) {
            return DriveStartStopMethod.values()[p.readInt()];
        }

        public DriveStartStopMethod[] newArray(int size) {
            return new DriveStartStopMethod[size];
        }
    };
}
