package com.talvario.drivewell.types.groups;

import com.google.gson.annotations.SerializedName;

/**
 * Entry of the v1 drive label list.
 */
public class TripLabel {
    public String id;
    @SerializedName("drive_id")
    public String driveId;
    @SerializedName("transportation_mode")
    public String transportationMode;
    @SerializedName("business_private")
    public String businessPrivate;
    public String note;

    @SerializedName("_links")
    public Links links;
}
