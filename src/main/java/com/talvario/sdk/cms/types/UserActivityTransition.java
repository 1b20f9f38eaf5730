/*
 * Holds one activity transition, an enter or exit of a detected activity, stamped with a
 * SystemClock.elapsedRealtime reading in milliseconds, and carries it across Android Parcels.
 * CREATOR calls the Parcel constructor, which must read the fields in the order writeToParcel
 * writes them. Equality and hashing look only at the two enum values, and the timestamp only feeds
 * the age shown by toString.
 */
package com.talvario.sdk.cms.types;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import app.text.TextHelper;

public class UserActivityTransition implements Parcelable {

    /**
     * Android uses this creator to rebuild instances and typed arrays when unparcelling; newArray
     * only allocates, so every slot starts null.
     */
    public static Parcelable.Creator<UserActivityTransition> CREATOR = new Parcelable.Creator<UserActivityTransition>() {
        @Override
        public UserActivityTransition createFromParcel(Parcel parcel) {
            return new UserActivityTransition(parcel);
        }

        @Override
        public UserActivityTransition[] newArray(int size) {
            return new UserActivityTransition[size];
        }
    };
    public final UserActivityTransitionType transitionType;
    public final DetectedActivityType activityType;
    /**
     * Must come from SystemClock.elapsedRealtime, because getAgeInSeconds and toString subtract it
     * from that clock's current value.
     */
    public final long elapsedRealtime;


    public UserActivityTransition(UserActivityTransitionType transitionType, DetectedActivityType activityType, long elapsedRealtime) {
        this.elapsedRealtime = elapsedRealtime;
        this.transitionType = transitionType;
        this.activityType = activityType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || UserActivityTransition.class != obj.getClass()) {
            return false;
        }
        UserActivityTransition that = (UserActivityTransition) obj;

        // Two transitions with the same type and activity are equal even if recorded at different
        // times, so a set or map keeps only one of them.
        return transitionType == that.transitionType && activityType == that.activityType;
    }

    public long getAgeInSeconds(long nowElapsedRealtime) {
        // Integer division truncates toward zero: now 125900 and a stamp of 5000 give 120 seconds,
        // and a now earlier than the stamp gives a negative age.
        return (nowElapsedRealtime - elapsedRealtime) / 1000L;
    }

    @Override
    public int hashCode() {
        // Null enums hash as 0, which matches equals, since == also treats two nulls as equal.
        int result = transitionType == null ? 0 : transitionType.hashCode();
        result = 31 * result + (activityType == null ? 0 : activityType.hashCode());
        return result;
    }


    @Override
    public String toString() {
        // The age is computed at call time, so the same object prints a growing age.
        StringBuilder sb = TextHelper.newBuilderFrom("[")
                .append(transitionType).append(" ").append(activityType).append(" ")
                .append(getAgeInSeconds(SystemClock.elapsedRealtime())).append("s]");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Both enums go through Java serialization; the Parcel constructor must read type,
        // activity and then the long in exactly this order.
        out.writeSerializable(transitionType);
        out.writeSerializable(activityType);
        out.writeLong(elapsedRealtime);
    }

    public UserActivityTransition(Parcel in) {
        transitionType = (UserActivityTransitionType) in.readSerializable();
        activityType = (DetectedActivityType) in.readSerializable();
        elapsedRealtime = in.readLong();
    }

}
