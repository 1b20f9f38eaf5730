/*
 * Trip lifecycle state with two int forms: the ordinal, carried in parcels, and a separate code
 * from getCode and getDriveState. The codes do not follow declaration order (WAITING_FOR_UPLOAD is
 * 3, WAITING_FOR_RESULTS is 2), so reordering constants changes parcel values but not codes.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.sdk.CLog;

public enum TripState implements Parcelable {
    // do not reorder
    RECORDING,
    WAITING_FOR_UPLOAD,
    WAITING_FOR_RESULTS,
    COMPLETE,
    ERROR, // or obsolete, or failed
    ;

    public static final String TAG = "TripState";

    /**
     * COMPLETE has no case and falls through to the warning and 0, which getDriveState maps back
     * to COMPLETE, so the round trip still holds.
     */
    public static int getCode(TripState s) {
        switch(s) {
            case RECORDING:
                return 1;
            case WAITING_FOR_UPLOAD:
                return 3;
            case WAITING_FOR_RESULTS:
                return 2;
            case ERROR:
                return 4;
        }
        CLog.w(TAG, "Unexpected TripState "+s, null);
        return 0;
    }

    /**
     * Any code outside 0 to 4 is logged and treated as COMPLETE.
     */
    public static TripState getDriveState(int code) {
        switch(code) {
            case 1:
                return RECORDING;
            case 3:
                return WAITING_FOR_UPLOAD;
            case 2:
                return WAITING_FOR_RESULTS;
            case 0:
                return COMPLETE;
            case 4:
                return ERROR;
        }
        CLog.w(TAG, "Unexpected DriveState code "+code, null);
        return COMPLETE;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TripState> CREATOR = new Creator<TripState>() {
        public TripState createFromParcel(Parcel p) {
            // The int read is an ordinal from writeToParcel, so sender and receiver need the same
            // constant order.
            return TripState.values()[p.readInt()];
        }

        public TripState[] newArray(int size) {
            return new TripState[size];
        }
    };
}
