/*
 * Holds safety reminder settings read from JSON: an enabled flag, the minimum number of days
 * between reminders, and a local start and end time for the reminder window. Every field is boxed
 * or a String, so a missing key stays null until it is filled from another instance.
 */
package com.talvario.drivewell.types.configuration;

import com.google.gson.annotations.SerializedName;

public class SafetyReminderConfig {
    @SerializedName("enabled")
    public Boolean enabled;
    @SerializedName("min_days_for_next_reminder")
    public Integer minDaysForNextReminder;
    @SerializedName("window_start_time_local")
    public String windowStartTimeLocal;
    @SerializedName("window_end_time_local")
    public String windowEndTimeLocal;

    public SafetyReminderConfig(Boolean enabled, Integer minDaysForNextReminder, String windowStartTimeLocal, String windowEndTimeLocal) {
        this.enabled = enabled;
        this.minDaysForNextReminder = minDaysForNextReminder;
        this.windowStartTimeLocal = windowStartTimeLocal;
        this.windowEndTimeLocal = windowEndTimeLocal;
    }

    /**
     * Fills only the fields that are still null with the matching values from config, keeping any
     * explicit value such as false or 0. config is dereferenced only when at least one field is
     * null.
     */
    public void setDefaultsForMissingConfigs(SafetyReminderConfig config) {
        if (enabled == null) enabled = config.enabled;
        if (minDaysForNextReminder == null) minDaysForNextReminder = config.minDaysForNextReminder;
        if (windowStartTimeLocal == null) windowStartTimeLocal = config.windowStartTimeLocal;
        if (windowEndTimeLocal == null) windowEndTimeLocal = config.windowEndTimeLocal;
    }
}
