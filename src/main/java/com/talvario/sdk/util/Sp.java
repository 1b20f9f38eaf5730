package com.talvario.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.CLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The SDK's SharedPreferences. get() is the SDK file; getPersisted() is a second file that is
 * kept when the user logs out. Many settings are stored as strings, so the typed readers parse
 * them and fall back to the given default.
 */
public class Sp {
    public static final String PERSISTED_PREF_FILE = "CMT_persisted_prefs";
    private static Context appContext;

    public static SharedPreferences get(Context context) {
        remember(context);
        return context.getSharedPreferences(AppConfiguration.SDK_PREF_FILE, Context.MODE_PRIVATE);
    }

    /** Needs a context passed to any Sp method before. */
    public static SharedPreferences get() {
        Context c = appContext;
        if (c == null) {
            throw new IllegalStateException("Sp.get() called before a context was given");
        }
        return c.getSharedPreferences(AppConfiguration.SDK_PREF_FILE, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPersisted(Context context) {
        remember(context);
        return context.getSharedPreferences(PERSISTED_PREF_FILE, Context.MODE_PRIVATE);
    }

    private static void remember(Context context) {
        if (appContext == null && context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    /** The stored value as text, whatever type it was stored with; null if absent. */
    private static String readAsString(SharedPreferences sp, String key) {
        Object v = sp.getAll().get(key);
        return v == null ? null : v.toString().trim();
    }

    public static int getPreferenceAsInteger(SharedPreferences sp, int def, String key, String defString) {
        String v = readAsString(sp, key);
        try {
            return Integer.parseInt(v != null ? v : defString);
        } catch (NumberFormatException e) {
            CLog.w("Sp", "bad int for " + key + ": " + v, null);
            return def;
        }
    }

    /** Like getPreferenceAsInteger, but a value below 1 gives the default. */
    public static int getPreferenceAsPositiveInteger(SharedPreferences sp, int def, String key, String defString) {
        int v = getPreferenceAsInteger(sp, def, key, defString);
        return v > 0 ? v : def;
    }

    public static long getPreferenceAsLong(SharedPreferences sp, long def, String key, String defString) {
        String v = readAsString(sp, key);
        try {
            return Long.parseLong(v != null ? v : defString);
        } catch (NumberFormatException e) {
            CLog.w("Sp", "bad long for " + key + ": " + v, null);
            return def;
        }
    }

    public static float getPreferenceAsFloat(SharedPreferences sp, float def, String key, String defString) {
        String v = readAsString(sp, key);
        try {
            return Float.parseFloat(v != null ? v : defString);
        } catch (NumberFormatException e) {
            CLog.w("Sp", "bad float for " + key + ": " + v, null);
            return def;
        }
    }

    public static boolean getBooleanPreference(SharedPreferences sp, String key, Boolean def) {
        String v = readAsString(sp, key);
        if (v == null) {
            return def != null && def;
        }
        return Boolean.parseBoolean(v);
    }

    /** Comma-separated shorts; entries that do not parse are skipped. Null when none are set. */
    public static List<Short> getCsvPreferenceAsListOfShorts(SharedPreferences sp, String key) {
        String v = readAsString(sp, key);
        if (v == null || v.isEmpty()) {
            return null;
        }
        List<Short> list = new ArrayList<>();
        for (String part : v.split(",")) {
            try {
                list.add(Short.parseShort(part.trim()));
            } catch (NumberFormatException e) {
                CLog.w("Sp", "bad short in " + key + ": " + part, null);
            }
        }
        return list;
    }

    public static Set<String> getCsvPreferenceAsSetOfStrings(SharedPreferences sp, String key) {
        Set<String> set = new HashSet<>();
        String v = readAsString(sp, key);
        if (v != null) {
            for (String part : v.split(",")) {
                if (!part.trim().isEmpty()) {
                    set.add(part.trim());
                }
            }
        }
        return set;
    }

    public static boolean putSharedPreference(String key, boolean value, String tag) {
        CLog.v(tag, "put " + key + "=" + value);
        return get().edit().putBoolean(key, value).commit();
    }

    public static boolean putSharedPreference(String key, float value, String tag) {
        CLog.v(tag, "put " + key + "=" + value);
        return get().edit().putFloat(key, value).commit();
    }

    public static boolean putSharedPreference(String key, long value, String tag) {
        CLog.v(tag, "put " + key + "=" + value);
        return get().edit().putLong(key, value).commit();
    }

    public static boolean putSharedPreference(String key, String value, String tag) {
        return putSharedPreference(get(), key, value, tag);
    }

    public static boolean putSharedPreference(SharedPreferences sp, String key, String value, String tag) {
        CLog.v(tag, "put " + key);
        return sp.edit().putString(key, value).commit();
    }

    public static boolean putSharedPreferenceInt(String key, int value, String tag) {
        CLog.v(tag, "put " + key + "=" + value);
        return get().edit().putInt(key, value).commit();
    }

    public static boolean deleteSharedPreference(SharedPreferences sp, String key, String tag) {
        CLog.v(tag, "delete " + key);
        return sp.edit().remove(key).commit();
    }

    /** Stores obj as JSON under key. */
    public static <T> boolean save(SharedPreferences sp, String key, T obj, Class<T> clazz, String tag) {
        String json = GsonHelper.getGson().toJson(obj, clazz);
        CLog.v(tag, "save " + key + "=" + json);
        return sp.edit().putString(key, json).commit();
    }

    /** The object stored as JSON under key, or null if absent or unreadable. */
    public static <T> T load(SharedPreferences sp, String key, Class<T> clazz, String tag) {
        String json = sp.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return GsonHelper.getGson().fromJson(json, clazz);
        } catch (RuntimeException e) {
            CLog.e(tag, "could not read " + key, e);
            return null;
        }
    }
}
