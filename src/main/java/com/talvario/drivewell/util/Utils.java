/*
 * Static helpers for the app's driving-score screens. They translate handle strings between
 * achievement, streak and trend naming, convert distances, dates and durations, build bullet text,
 * tint drawables, and map raw event ids to MapEventType and back. Several checks gate screens on
 * device maker, API level, remote config flags and permission rationale. The permission helpers
 * keep a per-permission "asked before" flag in AppPrefs, and permissionRequestDenied only reports
 * a denial after setPermissionRequested has stored that flag. Event suppression applies a global
 * resource switch first, then a configured id list, then per-type switches.
 */
package com.talvario.drivewell.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;

import androidx.core.app.ActivityCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.configuration.ClientConfigurationManager;
import com.talvario.sdk.types.MapEventType;
import com.talvario.sdk.types.Streak;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class Utils {

    public static final String TRENDS_OVERALL = "OVERALL";
    public static final String TRENDS_SPEEDING = "SPEEDING";
    public static final String TRENDS_ACCEL = "ACCELERATION";
    public static final String TRENDS_BRAKE = "BRAKING";
    public static final String TRENDS_CORNERING = "CORNERING";
    public static final String TRENDS_DISTRACTION = "DISTRACTION";
    public static final String TRENDS_DISTANCE = "DISTANCE";
    public static final String TRENDS_NIGHT = "NIGHT";
    public static final String TRENDS_SMOOTHNESS = "SMOOTHNESS";
    public static final String TRENDS_ROADS = "ROADS";
    public static final String TRENDS_COVERAGE = "COVERAGE";
    public static final String TRENDS_TIME_OF_DAY = "TIME_OF_DAY";
    /**
     * Raw id 9 has no case in getMapEventType and comes back as UNKNOWN, so shouldSuppressEvent
     * checks this id explicitly inside its UNKNOWN branch.
     */
    public static final int IDLE_TIME_ID = 9;

    /**
     * The two factors are not exact inverses: their product is about 0.9999972, so converting 100
     * km to miles and back gives about 99.9997 km.
     */
    public static final double KM_TO_MILES_PARAMETER = .621371;
    public static final double MILES_TO_KM_PARAMETER = 1.60934;

    /**
     * The match is case-sensitive, unlike getStreakHandle and getTrendsHandle, so "Speeding" falls
     * through to TOTAL, as does any unrecognised handle.
     */
    public static String getAchievementHandle(String handle) {
        switch (handle) {
            case "speeding":
                return "SPEEDING";
            case "braking":
                return "BRAKE";
            case "accel":
                return "ACCEL";
            case "turning":
                return "TURN";
            case "distraction":
                return "DISTRACTION";
            case "timeofday":
                return "TOD";
            case "smoothness":
                return "SMOOTH";
            case "overall":
            default:
                return "TOTAL";
        }
    }

    /**
     * Differs from shouldShowBatteryOptimizationScreen only in the config key and default resource
     * it reads; both also need the Samsung check to pass.
     */
    public static boolean shouldShowBatteryLockoutScreen(Activity activity) {
        boolean appFeatureEnabled = ConfigUtils.isConfigEnabled(activity,
                activity.getResources().getString(R.string.mobile_config_key_samsung_battery_lockout_enabled),
                R.bool.defaultBatteryOptimizationLockoutEnabled);
        return appFeatureEnabled && isBatteryOptimizationCheckEnabled(activity);
    }

    public static boolean shouldShowBatteryOptimizationScreen(Activity activity) {
        boolean appFeatureEnabled = ConfigUtils.isConfigEnabled(activity,
                activity.getResources().getString(R.string.mobile_config_key_samsung_battery_restriction),
                R.bool.shouldCheckForBatteryOptimization);
        return appFeatureEnabled && isBatteryOptimizationCheckEnabled(activity);
    }

    public static boolean isBatteryOptimizationCheckEnabled(Activity activity) {
        Boolean isIgnoringBatteryOptimizations = BatteryOptimizationUtils.getIsIgnoringBatteryOptimizations(activity);
        // A null result from the SDK means the optimization state is unknown, and that yields
        // false. Only a definite "not ignoring" on a Samsung device at API 28 or higher yields
        // true.
        return "SAMSUNG".equalsIgnoreCase(android.os.Build.MANUFACTURER) && Build.VERSION.SDK_INT >= 28 && isIgnoringBatteryOptimizations != null && !isIgnoringBatteryOptimizations;
    }

    public enum VerticalSpacingLevel {
        NONE, MEDIUM, LARGE
    }

    /**
     * Convenience method to add the correct bullet points to all sent strings, also includes optional
     * vertical spacing level (goes below bullet point) for each sent string (default is no spacing)
     *
     * @param strings - List of strings to organize in bullet format
     * @param gapWidth - width of bullet formatting
     * @param verticalSpacingLevel - VerticalSpacingLevel to describe how much vertical spacing should exist after each item
     * @return A SpannableStringBuilder that includes all given strings in bullet format
     */
    public static SpannableStringBuilder getBulletFormattedText(String[] strings, int gapWidth, VerticalSpacingLevel verticalSpacingLevel) {
        // With NONE no separator is appended, so consecutive strings are joined directly. MEDIUM
        // and LARGE add their newlines after every item, the last one included.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (String str : strings) {
            SpannableString spannableString = new SpannableString(str);
            // The span covers only this string's characters, so newlines appended afterwards fall
            // outside it; an empty string gets a zero-length span.
            spannableString.setSpan(new BulletSpan(gapWidth), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannableString);
            if (verticalSpacingLevel == VerticalSpacingLevel.MEDIUM) {
                builder.append("\n");
            }
            if (verticalSpacingLevel == VerticalSpacingLevel.LARGE) {
                builder.append("\n\n");
            }

        }
        return builder;
    }

    /**
     * Output order follows streakHandles, not streaks. A handle listed twice adds its streak
     * twice, and streaks matched by no handle are dropped.
     */
    public static ArrayList<Streak> filterAndOrderStreaks(List<String> streakHandles, List<Streak> streaks) {
        ArrayList<Streak> filteredList = new ArrayList<>();
        for (String handle : streakHandles) {
            for (Streak streak : streaks) {
                // getStreakHandle maps any unrecognised handle to OVERALL, so an unknown entry in
                // streakHandles still pulls in the overall streak.
                if (streak.handle.name().equalsIgnoreCase(getStreakHandle(handle))) {
                    filteredList.add(streak);
                }
            }
        }
        return filteredList;
    }

    public static String getStreakHandle(String key) {
        // Lower-casing makes matching case-insensitive and lets short and long aliases
        // ("brake"/"braking") share a result; anything unmatched becomes OVERALL.
        switch (key.toLowerCase()) {
            case "brake":
            case "braking":
                return Streak.Handle.BRAKING.name();
            case "accel":
            case "acceleration":
                return Streak.Handle.ACCELERATION.name();
            case "turn":
            case "cornering":
                return Streak.Handle.CORNERING.name();
            case "speeding":
                return Streak.Handle.SPEEDING.name();
            case "distraction":
                return Streak.Handle.DISTRACTION.name();
            case "overall":
            default:
                return Streak.Handle.OVERALL.name();
        }
    }

    public static String getTrendsHandle(String streakHandle) {
        // Same alias scheme as getStreakHandle, extended with trend-only categories; unmatched
        // input becomes OVERALL.
        switch (streakHandle.toLowerCase()) {
            case "brake":
            case "braking":
                return TRENDS_BRAKE;
            case "accel":
            case "acceleration":
                return TRENDS_ACCEL;
            case "turn":
            case "cornering":
                return TRENDS_CORNERING;
            case "speeding":
                return TRENDS_SPEEDING;
            case "distraction":
                return TRENDS_DISTRACTION;
            case "distance":
                return TRENDS_DISTANCE;
            case "night":
                return TRENDS_NIGHT;
            case "smoothness":
                return TRENDS_SMOOTHNESS;
            case "roads":
                return TRENDS_ROADS;
            case "coverage":
                return TRENDS_COVERAGE;
            case "timeofday":
            case "time_of_day":
                return TRENDS_TIME_OF_DAY;
            case "overall":
            default:
                return TRENDS_OVERALL;
        }
    }

    public static double getAsMiles(double km) {
        return km * Utils.KM_TO_MILES_PARAMETER;
    }

    public static double getAsRoundedMiles(double km) {
        // Rounds to the nearest whole mile but still returns a double, for example 10 km gives
        // 6.21371, which becomes 6.0.
        return Math.round(km * Utils.KM_TO_MILES_PARAMETER);
    }

    public static double getAsKilometers(double miles) {
        return miles * MILES_TO_KM_PARAMETER;
    }

    public static String getStartDate(int daysAgo) {
        DateTime today = new DateTime();
        // Steps back whole days from the current instant in the default time zone and keeps only
        // the calendar date, so toString yields an ISO yyyy-MM-dd string.
        LocalDate month = LocalDate.fromDateFields(today.minusDays(daysAgo).toDate());
        return month.toString();
    }

    public static boolean isLocaleLanguageEnglish() {
        Locale locale = Locale.getDefault();
        // Only the language code is compared, so English under any region (en-GB, en-US) counts as
        // English.
        return locale.getLanguage().equals(Locale.ENGLISH.getLanguage());
    }

    public static boolean shouldDisplayPreciseLocationLanguage(Context context) {
        Boolean isEnabled = ConfigUtils.isConfigEnabled(context,
                context.getResources().getString(R.string.mobile_config_key_enable_precise_location_language),
                R.bool.shouldUsePreciseLocationLanguage);
        // Uses a strictly greater comparison, so this requires API 31 or higher, unlike
        // useAndroid11 and shouldShowEducationalPopup, which accept R itself.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.R && isEnabled;
    }

    public static boolean shouldShowEducationalPopup(Activity activity) {
        // All three conditions must hold: API 30 or higher, minimal GPS permission already
        // granted, and the system currently advising a rationale for background location.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && PermissionUtils.hasMinimalGpsPermission(activity) && activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public static boolean useAndroid11() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static Drawable getTintedDrawable(Context context, Drawable drawable, int color) {
        // A color of 0 is treated as "no tint" and the drawable is returned as given.
        if (color == 0) {
            return drawable;
        }
        // tint a copy so the shared drawable state is left untouched
        Drawable.ConstantState constantState = drawable.getConstantState();
        // Without a constant state no copy can be made, so the drawable passed in is tinted in
        // place.
        if (constantState != null) {
            drawable = constantState.newDrawable(context.getResources()).mutate();
        }
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static String getFormattedDistractionString(Context context, String distractionDescription, double speed, String distanceUnits, String speedWithUnits) {
        String eventDescription;
        // A negative speed marks the speed as unknown, and the shorter format string is then used,
        // taking only two arguments.
        if (speed >= 0.0) {
            eventDescription = String.format(context.getString(R.string.mapTripPremiumEventDefault), speedWithUnits, distractionDescription, speed, distanceUnits);
        } else {
            eventDescription = String.format(context.getString(R.string.mapTripPremiumEventDefaultNoSpeed), speedWithUnits, distractionDescription);
        }
        return eventDescription;
    }

    public static String getDaysRemaining(DateTime startDate, DateTime endDate) {
        // Truncating both to midnight counts calendar days rather than 24-hour spans, for example
        // 23:00 Monday to 01:00 Tuesday gives 1.
        startDate = startDate.withTimeAtStartOfDay();
        endDate = endDate.withTimeAtStartOfDay();

        int dayDiff = Days.daysBetween(startDate, endDate)
                .getDays();

        // An end date before the start date is clamped to "0" rather than returned as a negative
        // count.
        if (startDate.isAfter(endDate) || dayDiff < 0) {
            dayDiff = 0;
        }

        return String.valueOf(dayDiff);
    }

    public static int getDistractionTitle(MapEventType type) {
        int title;
        // Every type other than PHONE_MOVED gets the tapping title, including non-distraction
        // types.
        if (type == MapEventType.PHONE_MOVED) {
            title = R.string.mapTripLegendPhoneMotion;
        } else {
            title = R.string.mapTripTapping;
        }
        return title;
    }

    /**
     * Takes a duration in seconds and returns either the whole hours or the leftover minutes after
     * rounding. For example, 5399 s gives hours 1 and minutes 30, and 7170 s gives ans 59.5, so
     * minutes round to 60, wrap to 0, and hours become 2.
     */
    public static long getRoundedTime(double time, boolean isMinutes) {
        double ans;
        int hours;

        ans = time;

        if (time >= 3600) {
            ans = time % 3600;
            ans = ans / 60;
        } else {
            ans = time / 60;
        }

        // The cast applies to time before the division, so this is integer division that truncates
        // the hours; they only round up through the 59.5-minute carry below.
        hours = (int) time / 3600;

        // When isMinutes is false and the leftover is under 59.5 minutes, rounding is skipped and
        // the truncated hours are returned.
        if (isMinutes || ans >= 59.5) {
            long roundedDouble = Math.round(ans);
            long minutes = roundedDouble % 60;
            if (isMinutes) {
                return minutes;
            } else if (minutes == 0 && roundedDouble > 0 && ans >= 59.5) {
                hours++;
            }
        }

        return hours;
    }

    public static MapEventType getMapEventType(int type) {
        MapEventType eventType;
        // Ids 1 and 6 both map to PHONE_MOVED; every id outside 1 to 8 maps to UNKNOWN.
        switch (type) {
            case 1:
                eventType = MapEventType.PHONE_MOVED;
                break;
            case 2:
                eventType = MapEventType.HARD_BRAKE;
                break;
            case 3:
                eventType = MapEventType.HARD_TURN;
                break;
            case 4:
                eventType = MapEventType.HARD_ACCEL;
                break;
            case 5:
                eventType = MapEventType.SPEEDING;
                break;
            case 6:
                eventType = MapEventType.PHONE_MOVED;
                break;
            case 7:
                eventType = MapEventType.CALLING;
                break;
            case 8:
                eventType = MapEventType.TAPPING;
                break;
            default:
                eventType = MapEventType.UNKNOWN;
                break;
        }
        return eventType;
    }


    /**
     * Reports a denial only when the AppPrefs flag says the permission was asked for before and
     * the system no longer offers a rationale for it. Fine location checks the whole location
     * group instead of the single permission.
     */
    public static boolean permissionRequestDenied(Activity activity, String permission) {
        boolean previouslyRequested = Utils.getPermissionRequested(activity, permission);
        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return previouslyRequested && !Utils.canRequestFullLocationPermissions(activity);
        }
        return previouslyRequested && !Utils.canRequestPermissions(activity, permission);
    }

    public static void setPermissionRequested(Context context, String permission) {
        // The permission string itself is the preference key, so each permission has its own flag.
        AppPrefs.get(context).edit().putBoolean(permission, true).apply();
    }

    public static void requestFullLocationPermissions(Activity activity) {
        // Background location is requested together with fine location only on API 29 exactly.
        // Both request helpers use request code 200, so a result handler cannot tell them apart by
        // code.
        String[] permissions = android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ?
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

        ActivityCompat.requestPermissions(activity, permissions, 200);
    }

    public static void requestBackgroundPermission(Activity activity) {
        // Below API 30 this does nothing.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String[] permissions = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
            ActivityCompat.requestPermissions(activity, permissions, 200);
        }
    }

    public static boolean getPermissionRequested(Context context, String permission) {
        return AppPrefs.get(context).getBoolean(permission, false);
    }

    public static boolean canRequestFullLocationPermissions(Activity activity) {
        // Background location joins the checked set only from API 29 upward.
        String[] permissions = android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.Q ?
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION} :
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        return canRequestPermissions(activity, permissions);
    }

    public static boolean canRequestPermissions(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static boolean canRequestPermissions(Activity activity, String[] permissions) {
        // Returns true if any one permission has a rationale; an empty array gives false. Once
        // result is true, the short-circuit skips the remaining system calls.
        boolean result = false;
        for (String permission : permissions) {
            result = result || activity.shouldShowRequestPermissionRationale(permission);
        }
        return result;
    }

    public static boolean shouldSuppressEvent(Context context, Integer eventId) {
        return shouldSuppressEvent(context, eventId, null);
    }

    public static boolean shouldSuppressEvent(Context context, Integer eventId, String inputType) {
        boolean suppressEvent = false;

        // The global resource switch wins before any configured list or per-type setting is read.
        if (context.getResources().getBoolean(R.bool.suppress_all_events)) {
            return true;
        }

        // Ids listed in the remote config are suppressed whatever their type.
        List<Integer> suppressedEvents = ConfigUtils.getSingleKeyList(context, Integer.class,
                R.string.mobile_config_key_suppressed_events,
                R.string.mobile_sub_config_events);
        if (suppressedEvents.contains(eventId)) {
            return true;
        }

        // PHONE_MOVED, CALLING and TAPPING reach the default branch and are never suppressed by
        // type.
        switch (getMapEventType(eventId)) {
            case HARD_BRAKE:
                suppressEvent = context.getResources().getBoolean(R.bool.suppress_hard_braking_events);
                break;
            case HARD_ACCEL:
                suppressEvent = context.getResources().getBoolean(R.bool.suppress_hard_accel_events);
                break;
            case HARD_TURN:
                suppressEvent = context.getResources().getBoolean(R.bool.suppress_hard_turn_events);
                break;
            case SPEEDING:
                // Speeding is hidden only for a "handsfree" input type, in any case; a null input
                // type, as passed by the two-argument overload, keeps it.
                suppressEvent = inputType != null && inputType.equalsIgnoreCase("handsfree");
                break;
            case UNKNOWN:
                // filter out idle time events
                if (eventId == IDLE_TIME_ID) {
                    suppressEvent = shouldSuppressIdleTimeEvents(context);
                }
                break;
            default:
        }
        return suppressEvent;
    }

    public static boolean shouldSuppressIdleTimeEvents(Context context) {
        String mobileConfigKey = context.getResources().getString(R.string.mobile_config_key_disable_idle_time);
        boolean defaultValue = context.getResources().getBoolean(R.bool.suppress_idle_time_events);

        ClientConfigurationManager clientConfigManager = DwApplication.mClientConfigManager;
        // The client config value overrides the resource default only when the application's
        // manager exists and holds the key; otherwise the resource default is used.
        if (clientConfigManager != null && clientConfigManager.hasKey(mobileConfigKey)) {
            return clientConfigManager.getBoolean(mobileConfigKey);
        }
        return defaultValue;
    }

    /**
     * Inverse of getMapEventType, with two exceptions: PHONE_MOVED comes back as 6 rather than 1,
     * and UNKNOWN or any other unlisted type gives 10, which maps back to UNKNOWN.
     */
    public static int getRawEventType(MapEventType eventType) {
        int type;
        switch (eventType) {
            case HARD_BRAKE:
                type = 2;
                break;
            case HARD_ACCEL:
                type = 4;
                break;
            case HARD_TURN:
                type = 3;
                break;
            case PHONE_MOVED:
                type = 1;
                break;
            case SPEEDING:
                type = 5;
                break;
            case CALLING:
                type = 7;
                break;
            case TAPPING:
                type = 8;
                break;
            default:
                type = 10; //DEFAULT
        }

        // This override replaces the 1 set in the switch, so the PHONE_MOVED case's value is never
        // returned.
        if (eventType == MapEventType.PHONE_MOVED) {
            type = 6;
        }
        return type;
    }
}
