package com.talvario.drivewell.types.groups;

import com.google.gson.annotations.SerializedName;

/**
 * Entry of the v1 drive list: drive id and the link to its details.
 */
public class DriveLink {
    public String id;

    @SerializedName("_links")
    public Links links;
}
