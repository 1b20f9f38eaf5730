/*
 * A snapshot of one activity-recognition result: the detected activities, summary values derived
 * from them, and a timestamp. The list constructors compute the summary, the seven-argument
 * constructor takes it as given, and the Parcel constructor reads it back in write order. equals
 * compares the summary and the list but not the time. isDuplicate compares only the summary and
 * requires the times to be within 15 seconds. toString gives a compact log form.
 */
package com.talvario.sdk.cms.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UserActivity implements Parcelable {
    public final long ts;
    /**
     * The confidence of maxType; together they describe the highest-confidence entry.
     */
    public final int maxConfidence;
    public final DetectedActivityType maxType;
    public final int nonStillConfidence;
    public final int stillConfidence;
    public final int inVehicleConfidence;
    public final List<DetectedUserActivity> activities;

    /**
     * Timestamps the activity with the current wall-clock time in milliseconds.
     */
    public UserActivity (List<DetectedUserActivity> activities) {
        this(System.currentTimeMillis(), activities);
    }

    /**
     * activities must not be null, and it is kept as passed in. For example, [STILL 60, IN_VEHICLE
     * 30, ON_FOOT 10] gives maxType STILL, maxConfidence 60, stillConfidence 60,
     * nonStillConfidence 30 and inVehicleConfidence 30. An empty list leaves every confidence at 0
     * and maxType UNMATCHED.
     */
    public UserActivity (long ts, List<DetectedUserActivity> activities) {
        int maxConfidence = 0;
        DetectedActivityType maxType = DetectedActivityType.UNMATCHED;
        int nonStillConfidence = 0;
        int stillConfidence = 0;
        int vehicleConfidence = 0;
        for(DetectedUserActivity activity : activities) {
            // Starting from UNMATCHED makes the first entry always win. After that only a strictly
            // higher confidence replaces it, so ties keep the earlier entry.
            if (maxType == DetectedActivityType.UNMATCHED || activity.confidence > maxConfidence) {
                maxConfidence = activity.confidence;
                maxType = activity.type;
            }
            if (activity.type == DetectedActivityType.IN_VEHICLE) {
                vehicleConfidence = Math.max(vehicleConfidence, activity.confidence);
            }
            if (activity.type == DetectedActivityType.STILL) {
                // This is not a maximum: a later STILL entry overwrites an earlier one.
                stillConfidence = activity.confidence;
            } else {
                nonStillConfidence = Math.max(nonStillConfidence, activity.confidence);
            }
        }

        this.ts = ts;
        this.maxConfidence = maxConfidence;
        this.maxType = maxType;
        this.nonStillConfidence = nonStillConfidence;
        this.stillConfidence = stillConfidence;
        this.inVehicleConfidence = vehicleConfidence;
        this.activities = activities;
    }

    /**
     * Takes every summary value as given, without checking it against the list.
     */
    public UserActivity(long ts, int maxConfidence, DetectedActivityType maxType,
                         int nonStillConfidence, int stillConfidence,
                         int vehicleConfidence, List<DetectedUserActivity> activities) {
        this.ts = ts;
        this.maxConfidence = maxConfidence;
        this.maxType = maxType;
        this.nonStillConfidence = nonStillConfidence;
        this.stillConfidence = stillConfidence;
        this.inVehicleConfidence = vehicleConfidence;
        this.activities = activities;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(ts);
        dest.writeInt(maxConfidence);
        // The enum goes out through writeSerializable and comes back through readSerializable, in
        // the matching slot.
        dest.writeSerializable(maxType);
        dest.writeInt(nonStillConfidence);
        dest.writeInt(stillConfidence);
        dest.writeInt(inVehicleConfidence);
        dest.writeList(activities);
    }

    public static Creator<UserActivity> CREATOR = new Creator<UserActivity>() {
        @Override
        public UserActivity createFromParcel(Parcel in) {
            return new UserActivity(in);
        }

        @Override
        public UserActivity[] newArray(int size) {
            return new UserActivity[size];
        }
    };

    public UserActivity(Parcel in) {
        ts = in.readLong();
        maxConfidence = in.readInt();
        maxType = (DetectedActivityType) in.readSerializable();
        nonStillConfidence = in.readInt();
        stillConfidence = in.readInt();
        inVehicleConfidence = in.readInt();
        activities = new ArrayList<>();
        // Elements are read with DetectedUserActivity's class loader, so the list must hold that
        // type.
        in.readList(activities, DetectedUserActivity.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserActivity that = (UserActivity) o;
        if(maxConfidence != that.maxConfidence) {
            return false;
        }
        if(nonStillConfidence != that.nonStillConfidence) {
            return false;
        }
        if(stillConfidence != that.stillConfidence) {
            return false;
        }
        if(inVehicleConfidence != that.inVehicleConfidence) {
            return false;
        }
        if(maxType != that.maxType) {
            return false;
        }
        return Objects.equals(activities, that.activities);
    }

    @Override
    public int hashCode() {
        int result = maxConfidence;
        result = 31 * result + ((maxType == null) ? 0 : maxType.hashCode());
        result = 31 * result + nonStillConfidence;
        result = 31 * result + stillConfidence;
        result = 31 * result + inVehicleConfidence;
        result = 31 * result + ((activities != null) ? activities.hashCode() : 0);
        return result;
    }

    /**
     * For example, matching summaries at ts 10,000 and 25,000 differ by exactly 15,000 ms and
     * count as duplicates; at 25,001 they do not. The activity lists are not compared.
     */
    public boolean isDuplicate(UserActivity that) {
        if (that == null) {
            return false;
        }
        if(maxConfidence != that.maxConfidence) {
            return false;
        }
        if(maxType != that.maxType) {
            return false;
        }
        if(nonStillConfidence != that.nonStillConfidence) {
            return false;
        }
        if(stillConfidence != that.stillConfidence) {
            return false;
        }
        if(inVehicleConfidence != that.inVehicleConfidence) {
            return false;
        }
        // catching two activities within 15 seconds
        if(Math.abs(ts - that.ts) > 15*1000L) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        DetectedUserActivity maxActivity = null;
        // Vehicle, still and bicycle entries are printed in list order, with a star when they
        // equal maxConfidence. Other types appear only once, at the end: the last one whose
        // confidence equals the maximum.
        for(DetectedUserActivity a : activities) {
            if(a.type == DetectedActivityType.IN_VEHICLE) {
                sb.append("[veh=").append(a.confidence);
                if(a.confidence == maxConfidence)
                    sb.append("*");
                sb.append("]");
            } else if(a.type == DetectedActivityType.STILL) {
                sb.append("[st=").append(a.confidence);
                if(a.confidence == maxConfidence)
                    sb.append("*");
                sb.append("]");
            } else if(a.type == DetectedActivityType.ON_BICYCLE) {
                sb.append("[bik=").append(a.confidence);
                if(a.confidence == maxConfidence)
                    sb.append("*");
                sb.append("]");
            } else {
                if(a.confidence == maxConfidence)
                    maxActivity = a;
            }
        }
        if(maxActivity != null) {
            // For example, [IN_VEHICLE 70, ON_FOOT 20, STILL 10] with maxConfidence 70 prints
            // [[veh=70*][st=10]], since ON_FOOT is below the maximum.
            sb.append("[").append(maxActivity.type).append("=").append(maxConfidence).append("]");
        }
        sb.append("]");
        return sb.toString();
    }
}
