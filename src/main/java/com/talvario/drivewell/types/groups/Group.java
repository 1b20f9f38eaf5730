package com.talvario.drivewell.types.groups;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A user group (a family) from the v1 groups API.
 */
public class Group {
    public static final String TYPE_FAMILY = "family";

    public String id;
    public String name;
    @SerializedName("group_type")
    public String groupType;
    @SerializedName("join_code")
    public String joinCode;
    public List<MemberProfile> members;

    @SerializedName("_links")
    public Links links;

    public boolean isFamily() {
        return TYPE_FAMILY.equalsIgnoreCase(groupType);
    }

    public String getSelfUrl() {
        return links != null ? links.self : null;
    }
}
