package com.talvario.drivewell.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talvario.sdk.CLog;

/**
 * Sends screens and events to Firebase Analytics.
 */
public class FirebaseLogger {
    public static final String TAG = "FirebaseLogger";
    public final FirebaseAnalytics mAnalytics;

    public FirebaseLogger(FirebaseAnalytics analytics) {
        mAnalytics = analytics;
    }

    public static FirebaseLogger newInstance(Context context) {
        FirebaseAnalytics analytics = null;
        try {
            analytics = FirebaseAnalytics.getInstance(context);
        } catch (Exception e) {
            CLog.e(TAG, "Firebase Analytics unavailable", e);
        }
        return new FirebaseLogger(analytics);
    }

    /**
     * Event names may hold only letters, digits and underscores.
     */
    public static String sanitize(String name) {
        String s = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "_");
        return s.length() > 40 ? s.substring(0, 40) : s;
    }

    public void logEvent(Context context, String name) {
        if (mAnalytics == null) {
            return;
        }
        mAnalytics.logEvent(sanitize(name), new Bundle());
    }

    public void logScreen(Activity activity, String screenName) {
        if (mAnalytics == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity != null ? activity.getClass().getSimpleName() : "");
        mAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }
}
