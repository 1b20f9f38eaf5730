package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.sdk.CLog;

/**
 * Parceled by ordinal, so sender and receiver must share the same constant order. Append new types
 * at the end and never reorder.
 */
public enum ServiceNotificationType implements Parcelable {
    GPS_PERMISSION, // GPS lost due to missing permission(s)
    NETLOC_PERMISSION, // network location lost due to missing permission(s)
    GPS,            // GPS lost due to some reason other than permission
    NETLOC,         // network location lost due to some reason other than permission
    GOOGLE_PLAY_SERVICE, // google play services is missing or failed
    BTLE_TAG_IMPACT_ALERT, // sensed crash from btle tag
    BTLE_DISABLED, // bluetooth LE has been disabled on the phone
    GPS_FAILURE,
    ACCEL_FAILURE,
    GYRO_FAILURE,
    PANIC_BUTTON,
    SVR_ALERT,
    STANDBY_MODE,
    SUSPENDED_POWER_SAVE,
    SUSPENDED_LOW_BATTERY,
    BACKGROUND_RESTRICTED,
    ACTIVITY_RECOGNITION_PERMISSION_MISSING;


    public static final String TAG = "ServiceNotificationType";

    /**
     * True only for the listed types. Every other type, such as GPS_PERMISSION or PANIC_BUTTON,
     * logs a warning and returns false. A null argument throws when the switch runs.
     */
    public static boolean shouldSuppressRepeats(ServiceNotificationType t) {
        switch(t) {
            case NETLOC_PERMISSION:
            case GPS:
            case NETLOC:
            case GOOGLE_PLAY_SERVICE:
            case BTLE_DISABLED:
            case GPS_FAILURE:
            case STANDBY_MODE:
            case SUSPENDED_POWER_SAVE:
            case SUSPENDED_LOW_BATTERY:
            case BACKGROUND_RESTRICTED:
            case ACTIVITY_RECOGNITION_PERMISSION_MISSING:
                return true;
        }
        CLog.w(TAG, "Unexpected ServiceNotification type "+t, null);
        return false;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ServiceNotificationType> CREATOR = new Creator<ServiceNotificationType>() {
        public ServiceNotificationType createFromParcel(Parcel p) {
            // An int outside 0..values().length-1 throws ArrayIndexOutOfBoundsException.
            return ServiceNotificationType.values()[p.readInt()];
        }

        public ServiceNotificationType[] newArray(int size) {
            return new ServiceNotificationType[size];
        }
    };
}
