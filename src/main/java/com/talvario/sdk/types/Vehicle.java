package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A vehicle of the user or fleet, with its linked tag and the dates between which its tag may
 * record (startRecordingDate to expirationDate).
 */
public class Vehicle implements Parcelable {
    public long shortVehicleId;
    public String vehicleId;
    public String registration;
    public String vin;
    public String make;
    public String model;
    public String nickname;
    public float powerRatio;
    public VehicleType vehicleType;
    public boolean allowAllDrivers;
    public long primaryDriverShortUserId;
    public int iconId;
    public String policyNumber;
    public String groupId;
    public String tagMacAddress;
    public Date tagLinkDate;
    public boolean tagIsActive;
    public Date effectiveDate;
    public Date expirationDate;
    public Date startRecordingDate;

    public Vehicle(long shortVehicleId, String vehicleId, String registration, String vin, String make, String model,
                   String nickname, float powerRatio, VehicleType vehicleType, boolean allowAllDrivers,
                   long primaryDriverShortUserId, int iconId, String policyNumber, String groupId,
                   String tagMacAddress, Date tagLinkDate, boolean tagIsActive, Date effectiveDate,
                   Date expirationDate, Date startRecordingDate) {
        this.shortVehicleId = shortVehicleId;
        this.vehicleId = vehicleId;
        this.registration = registration;
        this.vin = vin;
        this.make = make;
        this.model = model;
        this.nickname = nickname;
        this.powerRatio = powerRatio;
        this.vehicleType = vehicleType;
        this.allowAllDrivers = allowAllDrivers;
        this.primaryDriverShortUserId = primaryDriverShortUserId;
        this.iconId = iconId;
        this.policyNumber = policyNumber;
        this.groupId = groupId;
        this.tagMacAddress = tagMacAddress;
        this.tagLinkDate = tagLinkDate;
        this.tagIsActive = tagIsActive;
        this.effectiveDate = effectiveDate;
        this.expirationDate = expirationDate;
        this.startRecordingDate = startRecordingDate;
    }

    @Override
    public String toString() {
        return "Vehicle[" + shortVehicleId + " " + nickname + " " + make + " " + model + " tag=" + tagMacAddress + "]";
    }

    private static void writeDate(Parcel dest, Date d) {
        dest.writeLong(d == null ? Long.MIN_VALUE : d.getTime());
    }

    private static Date readDate(Parcel in) {
        long v = in.readLong();
        return v == Long.MIN_VALUE ? null : new Date(v);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(shortVehicleId);
        dest.writeString(vehicleId);
        dest.writeString(registration);
        dest.writeString(vin);
        dest.writeString(make);
        dest.writeString(model);
        dest.writeString(nickname);
        dest.writeFloat(powerRatio);
        dest.writeParcelable(vehicleType, flags);
        dest.writeByte((byte) (allowAllDrivers ? 1 : 0));
        dest.writeLong(primaryDriverShortUserId);
        dest.writeInt(iconId);
        dest.writeString(policyNumber);
        dest.writeString(groupId);
        dest.writeString(tagMacAddress);
        writeDate(dest, tagLinkDate);
        dest.writeByte((byte) (tagIsActive ? 1 : 0));
        writeDate(dest, effectiveDate);
        writeDate(dest, expirationDate);
        writeDate(dest, startRecordingDate);
    }

    protected Vehicle(Parcel in) {
        shortVehicleId = in.readLong();
        vehicleId = in.readString();
        registration = in.readString();
        vin = in.readString();
        make = in.readString();
        model = in.readString();
        nickname = in.readString();
        powerRatio = in.readFloat();
        vehicleType = in.readParcelable(VehicleType.class.getClassLoader());
        allowAllDrivers = in.readByte() == 1;
        primaryDriverShortUserId = in.readLong();
        iconId = in.readInt();
        policyNumber = in.readString();
        groupId = in.readString();
        tagMacAddress = in.readString();
        tagLinkDate = readDate(in);
        tagIsActive = in.readByte() == 1;
        effectiveDate = readDate(in);
        expirationDate = readDate(in);
        startRecordingDate = readDate(in);
    }

    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };
}
