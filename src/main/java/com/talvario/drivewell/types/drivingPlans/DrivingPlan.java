package com.talvario.drivewell.types.drivingPlans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A monthly driving plan offered to the user.
 */
public class DrivingPlan implements Parcelable {
    public int id;
    public String name;
    public String description;
    public Double distance_budget_km;
    public Double price;
    public boolean eligible;

    public DrivingPlan() {
    }

    protected DrivingPlan(Parcel in) {
        id = in.readInt();
        name = in.readString();
        description = in.readString();
        distance_budget_km = (Double) in.readValue(Double.class.getClassLoader());
        price = (Double) in.readValue(Double.class.getClassLoader());
        eligible = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeValue(distance_budget_km);
        dest.writeValue(price);
        dest.writeByte((byte) (eligible ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DrivingPlan> CREATOR = new Creator<DrivingPlan>() {
        @Override
        public DrivingPlan createFromParcel(Parcel in) {
            return new DrivingPlan(in);
        }

        @Override
        public DrivingPlan[] newArray(int size) {
            return new DrivingPlan[size];
        }
    };
}
