package com.talvario.drivewell.app.configuration;

import com.google.gson.annotations.SerializedName;

/**
 * Config of the first-drive reward dialog: what its button opens ("rewards" or "trip") and how
 * long after the first drive it may still be shown.
 */
public class FirstDriveRewardConfig {
    @SerializedName("dialog_action")
    public String dialogAction = "";

    @SerializedName("retry_expiration_minutes")
    public int retryExpirationMinutes;
}
