package com.talvario.drivewell.types.groups;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Profile of a group member as the v1 API returns it.
 */
public class MemberProfile implements Serializable {
    public static final Type SERIALIZABLE_TYPE = new TypeToken<MemberProfile>() {
    }.getType();

    public String id;
    @SerializedName("short_user_id")
    public long shortUserId;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    public String email;
    public String mobile;
    @SerializedName("photo_url")
    public String photoUrl;
    public String role;
    public List<Drive> drives;

    @SerializedName("_links")
    public Links links;

    public String getSelfUrl() {
        return links != null ? links.self : null;
    }

    public String getDisplayName() {
        String first = firstName != null ? firstName : "";
        String last = lastName != null ? lastName : "";
        return (first + " " + last).trim();
    }
}
