package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parceled by ordinal.
 */
public enum RecordingLevel implements Parcelable {
    LOW,
    HIGH;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RecordingLevel> CREATOR = new Creator<RecordingLevel>() {
        public RecordingLevel createFromParcel(Parcel p) {
            return RecordingLevel.values()[p.readInt()];
        }

        public RecordingLevel[] newArray(int size) {
            return new RecordingLevel[size];
        }
    };
}
