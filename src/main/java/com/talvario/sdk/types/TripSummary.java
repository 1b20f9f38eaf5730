package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.TimeZone;

/**
 * A trip as listed by the server or the local databases. Two summaries are equal when they
 * have the same driveId.
 */
public class TripSummary implements Parcelable {
    public String driveId;
    public long processingSequence;
    public boolean hide;
    public TimeZone tz;
    public DateTimePosition start;
    public DateTimePosition end;
    public float distanceMapmatchedKm;
    public TripState tripState;
    public String tagMacAddress;

    public TripSummary() {
    }

    public TripSummary(String driveId, long processingSequence, boolean hide, TimeZone tz, DateTimePosition start,
                       DateTimePosition end, float distanceMapmatchedKm, TripState tripState, String tagMacAddress) {
        this.driveId = driveId;
        this.processingSequence = processingSequence;
        this.hide = hide;
        this.tz = tz;
        this.start = start;
        this.end = end;
        this.distanceMapmatchedKm = distanceMapmatchedKm;
        this.tripState = tripState;
        this.tagMacAddress = tagMacAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TripSummary)) return false;
        String other = ((TripSummary) o).driveId;
        return driveId == null ? other == null : driveId.equals(other);
    }

    @Override
    public int hashCode() {
        return driveId == null ? 0 : driveId.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[driveId=" + driveId + " state=" + tripState + " start=" + start
                + " end=" + end + " km=" + distanceMapmatchedKm + " seq=" + processingSequence + " hide=" + hide
                + " tag=" + tagMacAddress + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(driveId);
        dest.writeLong(processingSequence);
        dest.writeByte((byte) (hide ? 1 : 0));
        dest.writeString(tz == null ? null : tz.getID());
        dest.writeParcelable(start, flags);
        dest.writeParcelable(end, flags);
        dest.writeFloat(distanceMapmatchedKm);
        dest.writeParcelable(tripState, flags);
        dest.writeString(tagMacAddress);
    }

    protected TripSummary(Parcel in) {
        driveId = in.readString();
        processingSequence = in.readLong();
        hide = in.readByte() == 1;
        String tzId = in.readString();
        tz = tzId == null ? null : TimeZone.getTimeZone(tzId);
        start = in.readParcelable(DateTimePosition.class.getClassLoader());
        end = in.readParcelable(DateTimePosition.class.getClassLoader());
        distanceMapmatchedKm = in.readFloat();
        tripState = in.readParcelable(TripState.class.getClassLoader());
        tagMacAddress = in.readString();
    }

    public static final Creator<TripSummary> CREATOR = new Creator<TripSummary>() {
        @Override
        public TripSummary createFromParcel(Parcel in) {
            return new TripSummary(in);
        }

        @Override
        public TripSummary[] newArray(int size) {
            return new TripSummary[size];
        }
    };
}
