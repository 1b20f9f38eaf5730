package com.talvario.drivewell.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.configuration.ClientConfigurationManager;
import com.talvario.drivewell.types.BrandingFeatures;
import com.talvario.sdk.CLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reads the remote client config (DwApplication.mClientConfigManager). Values that are absent
 * fall back to the given default or resource.
 */
public class ConfigUtils {
    public static final String TAG = "ConfigUtils";

    public static final String KEY_DISTRACTION_CONTENT = "enable_distraction_content";
    public static final String KEY_MILEAGE_CONTENT = "enable_mileage_content";
    public static final String KEY_PREMIUM_DISTRACTION_EVENTS = "display_premium_distraction_events";
    public static final String KEY_HIDE_RATING_BAR = "hide_rating_bar";
    public static final String KEY_SPEEDING_POPUP_WITHOUT_LIMIT = "show_speeding_popup_without_speed_limit";
    public static final String KEY_STREAKS = "streaks";
    public static final String SUB_KEY_STREAKS = "handles";
    public static final String KEY_CURRENCY_FORMATTING = "enable_currency_formatting";
    public static final String KEY_ISO_FORMAT = "enable_iso_date_format";
    public static final String KEY_REVERSE_GEOCODING_V1 = "enable_reverse_geocoding_v1";
    public static final String[] DEFAULT_STREAKS = {"overall", "speeding", "distraction"};

    private static ClientConfigurationManager manager() {
        return DwApplication.mClientConfigManager;
    }

    private static String getRawValue(String key) {
        ClientConfigurationManager cm = manager();
        if (cm == null || TextUtils.isEmpty(key) || !cm.hasKey(key)) {
            return null;
        }
        return cm.getString(key);
    }

    private static Boolean parseBoolean(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        return "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    /**
     * The config value of the key, or null when the key is not set.
     */
    public static Boolean isConfigEnabled(Context context, String key) {
        return parseBoolean(getRawValue(key));
    }

    public static Boolean isConfigEnabled(Context context, String key, int defaultBoolResId) {
        Boolean value = isConfigEnabled(context, key);
        return value != null ? value : context.getResources().getBoolean(defaultBoolResId);
    }

    private static boolean isConfigEnabled(String key, boolean defaultValue) {
        Boolean value = parseBoolean(getRawValue(key));
        return value != null ? value : defaultValue;
    }

    public static String getConfigValue(String key, String defaultValue) {
        String value = getRawValue(key);
        return value != null ? value : defaultValue;
    }

    public static int getConfigValue(String key, int defaultIntResId) {
        String value = getRawValue(key);
        if (value != null) {
            try {
                return (int) Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                CLog.e(TAG, "not a number for " + key + ": " + value);
            }
        }
        ClientConfigurationManager cm = manager();
        return cm != null ? cm.getContext().getResources().getInteger(defaultIntResId) : 0;
    }

    private static JsonObject getSubConfig(String key) {
        String value = getRawValue(key);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(value);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            CLog.e(TAG, "sub config " + key + " is not JSON", e);
            return null;
        }
    }

    /**
     * Reads a boolean from a JSON object config, e.g. {"enabled": true}.
     */
    public static boolean isSubConfigEnabled(String key, String subKey, boolean defaultValue) {
        JsonObject subConfig = getSubConfig(key);
        if (subConfig == null || !subConfig.has(subKey) || !subConfig.get(subKey).isJsonPrimitive()) {
            return defaultValue;
        }
        Boolean value = parseBoolean(subConfig.get(subKey).getAsString());
        return value != null ? value : defaultValue;
    }

    /**
     * The list under subKey of a JSON object config, e.g. {"events": [1, 2]}. Empty when absent.
     */
    public static <T> List<T> getSingleKeyList(Context context, Class<T> clazz, int keyResId, int subKeyResId) {
        List<T> result = new ArrayList<>();
        JsonObject subConfig = getSubConfig(context.getString(keyResId));
        String subKey = context.getString(subKeyResId);
        if (subConfig == null || !subConfig.has(subKey) || !subConfig.get(subKey).isJsonArray()) {
            return result;
        }
        Gson gson = new Gson();
        JsonArray array = subConfig.getAsJsonArray(subKey);
        for (JsonElement element : array) {
            try {
                result.add(gson.fromJson(element, clazz));
            } catch (Exception e) {
                CLog.e(TAG, "bad list entry " + element + " in " + subKey, e);
            }
        }
        return result;
    }

    /**
     * Parses the JSON config of the key into the class; null when the key is absent or unreadable.
     */
    public static <T> T modelFromConfig(Context context, Class<T> clazz, int keyResId) {
        String value = getRawValue(context.getString(keyResId));
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new Gson().fromJson(value, clazz);
        } catch (Exception e) {
            CLog.e(TAG, "cannot read " + clazz.getSimpleName() + " from config", e);
            return null;
        }
    }

    /**
     * Branding config is a JSON object, e.g. {"enabled": true, "background_color": "#003366"}.
     */
    public static boolean isBrandingFeatureEnabled(Context context, BrandingFeatures feature) {
        return isSubConfigEnabled(feature.configKey, "enabled", false);
    }

    /**
     * A text value from a JSON object config, or the default.
     */
    public static String getSubConfigValue(String key, String subKey, String defaultValue) {
        JsonObject subConfig = getSubConfig(key);
        if (subConfig == null || !subConfig.has(subKey) || !subConfig.get(subKey).isJsonPrimitive()) {
            return defaultValue;
        }
        return subConfig.get(subKey).getAsString();
    }

    public static boolean isDistractionContentEnabled(Context context) {
        return isConfigEnabled(KEY_DISTRACTION_CONTENT, false);
    }

    public static boolean isMileageContentEnabled(Context context) {
        return isConfigEnabled(KEY_MILEAGE_CONTENT, false);
    }

    public static boolean isPremiumDistractionEventsDisplayEnabled(Context context) {
        return isConfigEnabled(KEY_PREMIUM_DISTRACTION_EVENTS, false);
    }

    public static boolean shouldHideRatingBar(Context context) {
        return isConfigEnabled(KEY_HIDE_RATING_BAR, false);
    }

    public static boolean shouldShowSpeedingPopupWithoutSpeedLimit(Context context) {
        return isConfigEnabled(KEY_SPEEDING_POPUP_WITHOUT_LIMIT, false);
    }

    public static boolean isCurrencyFormattingEnabled(Context context) {
        return isConfigEnabled(KEY_CURRENCY_FORMATTING, false);
    }

    public static boolean isISOFormatEnabled(Context context, boolean defaultValue) {
        return isConfigEnabled(KEY_ISO_FORMAT, defaultValue);
    }

    public static boolean isReverseGeoCodingEnabledV1(Context context) {
        return isConfigEnabled(KEY_REVERSE_GEOCODING_V1, false);
    }

    /**
     * Streak handles to show, in order: {"handles": [...]} from config, or the defaults.
     */
    public static List<String> getConfiguredStreaks(Context context) {
        JsonObject subConfig = getSubConfig(KEY_STREAKS);
        List<String> streaks = new ArrayList<>();
        if (subConfig != null && subConfig.has(SUB_KEY_STREAKS) && subConfig.get(SUB_KEY_STREAKS).isJsonArray()) {
            for (JsonElement element : subConfig.getAsJsonArray(SUB_KEY_STREAKS)) {
                streaks.add(element.getAsString());
            }
        }
        if (streaks.isEmpty()) {
            Collections.addAll(streaks, DEFAULT_STREAKS);
        }
        return streaks;
    }

    /**
     * Date (isDate) or time formatter: ISO patterns when enabled, else the device's formats.
     */
    public static DateFormat getDateFormat(Context context, boolean isDate) {
        if (isISOFormatEnabled(context, false)) {
            return new SimpleDateFormat(isDate ? "yyyy-MM-dd" : "HH:mm", Locale.getDefault());
        }
        return isDate ? android.text.format.DateFormat.getDateFormat(context)
                : android.text.format.DateFormat.getTimeFormat(context);
    }
}
