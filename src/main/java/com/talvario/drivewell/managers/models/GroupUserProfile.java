package com.talvario.drivewell.managers.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * A driver on the user's policy: the profile fields the server keeps for them (mobile, names)
 * and whether they have already joined the app.
 */
public class GroupUserProfile {
    public static final String FIELD_MOBILE = "mobile";
    public static final String FIELD_FIRST_NAME = "first_name";
    public static final String FIELD_LAST_NAME = "last_name";

    @SerializedName("profile_fields")
    public Map<String, String> profileFields;

    @SerializedName("short_user_id")
    public long shortUserId;

    @SerializedName("connected")
    public boolean connected;

    public GroupUserProfile(Map<String, String> profileFields, long shortUserId) {
        this.profileFields = profileFields != null ? new HashMap<>(profileFields) : new HashMap<String, String>();
        this.shortUserId = shortUserId;
    }

    public Map<String, String> getProfileFields() {
        if (profileFields == null) {
            profileFields = new HashMap<>();
        }
        return profileFields;
    }

    public long shortUserId() {
        return shortUserId;
    }

    public boolean alreadyConnected() {
        return connected;
    }

    public String phoneNumber() {
        return getProfileFields().get(FIELD_MOBILE);
    }

    public boolean hasPhoneNumber() {
        return !TextUtils.isEmpty(phoneNumber());
    }

    /**
     * First and last name from the profile fields, or the phone number when no name is known.
     */
    public String fullName() {
        String first = getProfileFields().get(FIELD_FIRST_NAME);
        String last = getProfileFields().get(FIELD_LAST_NAME);
        String name = ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
        return !name.isEmpty() || phoneNumber() == null ? name : phoneNumber();
    }

    public void setPhoneNumber(String phoneNumber) {
        getProfileFields().put(FIELD_MOBILE, phoneNumber);
    }
}
