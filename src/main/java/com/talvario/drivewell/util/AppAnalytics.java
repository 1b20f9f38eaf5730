/*
 * Sends Google Analytics event, screen-view and timing hits through one Tracker, which each
 * constructor builds at once. Every overload resolves string resource IDs, takes 0 when no value
 * is given, and picks a fixed label resource before passing everything to sendAnalyticsResolved.
 * Each hit is also echoed to the log and, when mEnableToast is set, shown as a centered purple
 * toast. setEnableToast can switch the toast echo on or off at runtime.
 */
package com.talvario.drivewell.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;

import app.text.TextHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AppAnalytics
{
    public static final String TAG = "AppAnalytics";
    public Tracker mTracker;
    public Context mContext;
    public boolean mEnableToast;

    public AppAnalytics(Context applicationContext, boolean enableToast)
    {
        mContext = applicationContext;
        mTracker = createTracker(applicationContext);
        mEnableToast = enableToast;
    }

    public AppAnalytics(Context c)
    {
        mContext = c;
        mTracker = createTracker(c);
        mEnableToast = false;
    }

    /**
     * Uses the application context, so the GoogleAnalytics singleton does not hold on to an
     * activity. setDryRun(false) lets hits actually be dispatched. The tracking ID comes from the
     * google_analytics_id string resource.
     */
    public Tracker createTracker(Context context)
    {
        context = context.getApplicationContext();

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        analytics.setDryRun(false);
        Log.i(TAG, "Logging Release Analytics");
        return analytics.newTracker(context.getString(R.string.google_analytics_id));
    }

    public final String getString(int stringId)
    {
        return mContext.getString(stringId);
    }

    public boolean isEnableToast()
    {
        return mEnableToast;
    }

    public void logActionAnalytics(String category, String action)
    {
        logActionAnalytics(category, action, 0);
    }

    /**
     * The event label is always the analytics_actionlabel_action resource. For example,
     * logActionAnalytics("Trips", "Open") sends value 0 with that label.
     */
    public void logActionAnalytics(String category, String action, int value)
    {
        sendAnalyticsResolved(category, action, getString(R.string.analytics_actionlabel_action), value);
    }

    public void logButtonPressAnalytics(int categoryStringId, int actionStringId)
    {
        logButtonPressAnalytics(getString(categoryStringId), getString(actionStringId), 0);
    }

    public void logButtonPressAnalytics(String category, String action)
    {
        logButtonPressAnalytics(category, action, 0);
    }

    /**
     * Both of the shorter overloads end here with value 0. The int-ID form resolves both IDs
     * through getString first.
     */
    public void logButtonPressAnalytics(String category, String action, int value)
    {
        sendAnalyticsResolved(category, action, getString(R.string.analytics_actionlabel_button_press), value);
    }

    public void logResultAnalytics(int categoryStringId, int actionStringId)
    {
        logResultAnalytics(getString(categoryStringId), getString(actionStringId));
    }

    public void logResultAnalytics(String category, String action)
    {
        logResultAnalytics(category, action, 0);
    }

    public void logResultAnalytics(String category, String action, int value)
    {
        sendAnalyticsResolved(category, action, getString(R.string.analytics_action_result), value);
    }

    /**
     * "&cd" is the screen name parameter. Because it is set on the tracker rather than on the hit,
     * it stays on for later hits from this tracker until it is set again.
     */
    public void logScreenAppearance(String tag)
    {
        if (mTracker != null) {
            mTracker.set("&cd", tag);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            if (mEnableToast) {
                toast("Screen " + tag + " appeared", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Sends a user-timing hit: "&utc" carries the screen tag as the category, "&utt" the elapsed
     * milliseconds as a string, and "&utl" a label resource. toast() still checks mEnableToast
     * itself.
     */
    public void logScreenDisappeared(String tag, long timeMillis)
    {
        mTracker.send(new HitBuilders.TimingBuilder()
                .set("&utc", tag)
                .set("&utt", Long.toString(timeMillis))
                .set("&utl", getString(R.string.analytics_screen_view_time))
                .build());
        toast("Screen " + tag + " disappeared, timing = " + timeMillis, Toast.LENGTH_SHORT);
    }

    public void sendAnalytics(int categoryStringId, int actionStringId, String mode, int value)
    {
        sendAnalyticsResolved(getString(categoryStringId), getString(actionStringId), mode, value);
    }

    /**
     * Maps the arguments to the event category, action, label and value parameters. The int value
     * is sent as its decimal string, so value 3 is sent as "3".
     */
    public void sendAnalyticsResolved(String category, String action, String mode, int value)
    {
        mTracker.send(new HitBuilders.EventBuilder().
                set("&ec", category).
                set("&ea", action).
                set("&el", mode).
                set("&ev", Long.toString(value)).
                build());
        toast(mode + " of " + action + " on " + category + ", value = " + value, Toast.LENGTH_SHORT);
    }

    /**
     * Returns this, so the call can be chained right after construction.
     */
    public AppAnalytics setEnableToast(boolean enableToast)
    {
        mEnableToast = enableToast;
        return this;
    }

    /**
     * The message is always written to the log, even when no toast is shown. The background is
     * tinted purple (128, 0, 128) with SRC_IN, and the toast is centered on screen.
     */
    public void toast(String message, int duration)
    {
        TextHelper.logInfoStrings("toast: ", message, TAG, null, null);
        if (mContext == null) {
            CLog.w(TAG, "toast: no context", null);
            return;
        }
        Context context = mContext.getApplicationContext();
        if (context != null && mEnableToast) {
            Toast toast = Toast.makeText(context, message, duration);
            toast.getView().getBackground().setColorFilter(Color.rgb(128, 0, 128), PorterDuff.Mode.SRC_IN);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
