package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The full user profile shown and edited by the app.
 */
public class Profile extends CoreProfile implements Parcelable {
    public String lastName;
    public String username;
    public String mobile;
    public String city;
    public String zip;
    public Date birthDate;
    public Date registrationDate;
    public Date effectiveDate;
    public String groupId;
    public String regToken;
    public String activationCode;
    public String customerKey;
    public String namePrimary;
    public String nameSecondary;
    public String opaqueUserId;
    public String photoUrl;
    public String policyNumber;

    public Profile() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static void writeDate(Parcel dest, Date d) {
        dest.writeLong(d == null ? Long.MIN_VALUE : d.getTime());
    }

    private static Date readDate(Parcel in) {
        long v = in.readLong();
        return v == Long.MIN_VALUE ? null : new Date(v);
    }

    /**
     * Field order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(shortUserId);
        dest.writeString(email);
        dest.writeString(firstName);
        writeDate(dest, startRecordingDate);
        writeDate(dest, expirationDate);
        dest.writeValue(tagUser);
        dest.writeValue(getDriveRecordingSchedule);
        dest.writeString(lastName);
        dest.writeString(username);
        dest.writeString(mobile);
        dest.writeString(city);
        dest.writeString(zip);
        writeDate(dest, birthDate);
        writeDate(dest, registrationDate);
        writeDate(dest, effectiveDate);
        dest.writeString(groupId);
        dest.writeString(regToken);
        dest.writeString(activationCode);
        dest.writeString(customerKey);
        dest.writeString(namePrimary);
        dest.writeString(nameSecondary);
        dest.writeString(opaqueUserId);
        dest.writeString(photoUrl);
        dest.writeString(policyNumber);
        dest.writeByte((byte) (isSuccess ? 1 : 0));
        dest.writeInt(httpCode);
    }

    protected Profile(Parcel in) {
        shortUserId = in.readLong();
        email = in.readString();
        firstName = in.readString();
        startRecordingDate = readDate(in);
        expirationDate = readDate(in);
        tagUser = (Boolean) in.readValue(Boolean.class.getClassLoader());
        getDriveRecordingSchedule = (Boolean) in.readValue(Boolean.class.getClassLoader());
        lastName = in.readString();
        username = in.readString();
        mobile = in.readString();
        city = in.readString();
        zip = in.readString();
        birthDate = readDate(in);
        registrationDate = readDate(in);
        effectiveDate = readDate(in);
        groupId = in.readString();
        regToken = in.readString();
        activationCode = in.readString();
        customerKey = in.readString();
        namePrimary = in.readString();
        nameSecondary = in.readString();
        opaqueUserId = in.readString();
        photoUrl = in.readString();
        policyNumber = in.readString();
        isSuccess = in.readByte() == 1;
        httpCode = in.readInt();
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
}
