package com.talvario.drivewell.types.drivingPlans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The driving plan a user has chosen for a month; driving_plan is the DrivingPlan id.
 */
public class UserDrivingPlan implements Parcelable {
    public Integer id;
    public int driving_plan;
    public String start_date;
    public String end_date;

    public UserDrivingPlan() {
    }

    protected UserDrivingPlan(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        driving_plan = in.readInt();
        start_date = in.readString();
        end_date = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeInt(driving_plan);
        dest.writeString(start_date);
        dest.writeString(end_date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserDrivingPlan> CREATOR = new Creator<UserDrivingPlan>() {
        @Override
        public UserDrivingPlan createFromParcel(Parcel in) {
            return new UserDrivingPlan(in);
        }

        @Override
        public UserDrivingPlan[] newArray(int size) {
            return new UserDrivingPlan[size];
        }
    };
}
