/*
 * Holds two process-wide SharedPreferences handles, both opened from the application context: one
 * on the main preferences file and one on a separate retained file. get(Context) must run first,
 * and it fills both. The no-argument getters only return the cached handles and throw
 * IllegalArgumentException until then.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    public static final String APP_PREFS_KEY="DW_prefs";
    public static final String RETAINED_SHARED_PREF_FILE_NAME = "RETAINED_SHARED_PREF";

    public static SharedPreferences _sdkPrefs;

    public static SharedPreferences _retainedSharedPrefs;

    /**
     * Opening through the application context keeps the cached handles from holding an activity,
     * and later calls skip the lookups.
     */
    public static synchronized SharedPreferences get(Context context) {
        if (_sdkPrefs==null) {
            _sdkPrefs = context.getApplicationContext().getSharedPreferences(APP_PREFS_KEY, Context.MODE_PRIVATE);

        }
        if (_retainedSharedPrefs == null) {
            _retainedSharedPrefs = context.getApplicationContext().getSharedPreferences(RETAINED_SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
        }

        return _sdkPrefs;
    }



    static public SharedPreferences getRetainedSp() {
        if (_retainedSharedPrefs == null) {
            throw new IllegalArgumentException("Must use get(Context) at least once before using _retainedSharedPrefs.");
        }
        return _retainedSharedPrefs;
    }
    public synchronized static SharedPreferences get() {
        if (_sdkPrefs==null) {
            throw new IllegalArgumentException("Must use get(Context) at least once before using this method.");
        }
        return _sdkPrefs;
    }
}
