/*
 * Vehicle kind that Gson reads from the exact constant name or its lowercase and capitalized
 * forms, such as "car" or "Car". Its numeric code (CAR 0, MOTORCYCLE 1) equals the ordinal today,
 * while parcels carry the ordinal itself.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.sdk.CLog;

import com.google.gson.annotations.SerializedName;

public enum VehicleType implements Parcelable{
    @SerializedName(value="CAR", alternate={"car","Car"})
    CAR,
    @SerializedName(value="MOTORCYCLE", alternate={"motorcycle","Motorcycle"})
    MOTORCYCLE;
    public static final String TAG = "VehicleType";

    public static int getVehicleTypeCode(VehicleType vehicleType){

        int carCode = 0;
        int motorcycleCode = 1;

        // A null type is coded as 0, the same as CAR, so getVehicleType(getVehicleTypeCode(null))
        // yields CAR.
        if(vehicleType == null){
            return carCode;
        }

        switch (vehicleType){

            case CAR:
                return carCode;

            case MOTORCYCLE:
                return motorcycleCode;

        }

        CLog.w(TAG, "Unexpected Vehicle type " + vehicleType, null);
        return 0;
    }

    /**
     * Codes other than 0 and 1, such as 2 or -1, are logged and fall back to CAR.
     */
    public static VehicleType getVehicleType(int code){

        switch (code){

            case 0:
                return CAR;

            case 1:
                return MOTORCYCLE;
        }

        CLog.w(TAG, "Unexpected Vehicle code type " + code, null);
        return CAR;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VehicleType> CREATOR = new Creator<VehicleType>() {
        public VehicleType createFromParcel(Parcel p) {
            // The ordinal written by writeToParcel indexes values(), so both sides need the same
            // constant order.
            return VehicleType.values()[p.readInt()];
        }

        public VehicleType[] newArray(int size) {
            return new VehicleType[size];
        }
    };
}
