/*
 * Decides when the safety reminder screen may appear and records when it last did. The config is
 * built from resource defaults, overridden by a JSON mobile-config value whose missing fields are
 * filled from those defaults. setSafetyReminderLastShown stores the current time per user in
 * shared preferences, and shouldShowSafetyReminder reads it back. The first must therefore be
 * called each time the reminder is shown, or the minimum gap between reminders never takes effect.
 */
package com.talvario.drivewell.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.types.configuration.SafetyReminderConfig;
import com.talvario.sdk.CLog;
import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalTime;

public class SafetyReminderController {

    public static final String SAFETY_REMINDER_SP_PREFIX = "SAFETY_REMINDER_SHOWN_";
    /**
     * Created lazily by getInstance and then shared. The class keeps no other fields; the
     * last-shown times live in shared preferences.
     */
    public static SafetyReminderController instance = null;

    public static SafetyReminderController getInstance()
    {
        if(instance ==  null )
        {
            instance = new SafetyReminderController();
        }

        return instance;
    }

    /**
     * Get the safety reminder configuration from the mobile config, falling back to the resource defaults.
     */
    public  SafetyReminderConfig getSafetyReminderConfig(Context context){

        boolean isSafetyReminderScreenEnabled = context.getResources().getBoolean(R.bool.shouldShowSafetyReminderScreen);
        int safetyReminderScreenDisplayFrequency = context.getResources().getInteger(R.integer.safetyReminderScreenDisplayFrequency);
        String startLocalTime = context.getResources().getString(R.string.safetyReminderWindowStartTimeLocal);
        String endLocalTime = context.getResources().getString(R.string.safetyReminderWindowEndTimeLocal);

        SafetyReminderConfig defaultConfig = new SafetyReminderConfig(isSafetyReminderScreenEnabled, safetyReminderScreenDisplayFrequency, startLocalTime, endLocalTime);

        String configKey = context.getString(R.string.mobile_config_safety_reminder);
        String configValue = ConfigUtils.getConfigValue(configKey, "");
        SafetyReminderConfig remoteConfig = null;
        try {
            Gson gson = new Gson();
            remoteConfig = gson.fromJson(configValue, new TypeToken<SafetyReminderConfig>() {
            }.getType());
        } catch (Exception e) {
            CLog.e("Unable to deserialize safety reminder config: %s", configValue, e);
        }

        if(remoteConfig == null) {
            remoteConfig = defaultConfig;
        } else {
            //filling default values for fields(one or more) that are missing
            remoteConfig.setDefaultsForMissingConfigs(defaultConfig);
        }

        return remoteConfig;
    }

    public void setSafetyReminderLastShown(DwApp app) {
        DateTime now = new DateTime();
        if(app.mProfile != null) {
            // The key is the prefix plus the user's short id, so each user has a separate record.
            // The value is the ISO-8601 text of DateTime.toString, which new DateTime(String)
            // parses back. Without a profile nothing is stored.
            app.getSharedPreferences().edit().putString(SAFETY_REMINDER_SP_PREFIX + app.mProfile.shortUserId, now.toString())
                    .apply();
        }
    }

    public boolean shouldShowSafetyReminder(DwApp app) {
        SharedPreferences preferences = app.getSharedPreferences();

        SafetyReminderConfig config = getSafetyReminderConfig(app);

        String lastShown = "";
        if(app.mProfile != null){
            lastShown = preferences.getString(SAFETY_REMINDER_SP_PREFIX + app.mProfile.shortUserId, "");
        }
        DateTime now = new DateTime();
        // Here 'shown' means 'shown too recently'. With a minimum gap of zero or less it stays
        // true, and the method returns false without checking the window.
        boolean shown = true;

        if(config.minDaysForNextReminder > 0) {
            //compare now vs last shown. Only show again once config.minDaysForNextReminder days have elapsed
            shown = false;
            if(!lastShown.isEmpty()) {
                DateTime lastShownDt = new DateTime(lastShown);
                // Counts calendar days between local dates, so 23:50 to 00:10 the next day is one
                // day. With a minimum of 3 and two days since the last showing, 'shown' stays
                // true; no stored value counts as never shown.
                int daysSinceLastShown = Days.daysBetween(lastShownDt.toLocalDate(), now.toLocalDate()).getDays();
                shown = daysSinceLastShown < config.minDaysForNextReminder;
            }
        }


        if(shown) {
            //return false if minDaysForNextReminder not satisfied.
            return false;
        }

        LocalTime nowTime = new LocalTime();
        LocalTime startTime = LocalTime.parse(config.windowStartTimeLocal);
        LocalTime endTime = LocalTime.parse(config.windowEndTimeLocal);

        // Both bounds are exclusive, and the times come from LocalTime.parse, e.g. '08:00'. With a
        // window of 08:00 to 20:00, exactly 08:00 gives false, and a start later than the end
        // gives false at every time.
        return nowTime.isAfter(startTime) && nowTime.isBefore(endTime);
    }

}
