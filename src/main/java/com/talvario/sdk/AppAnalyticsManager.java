/*
 * Records app analytics events. Each public log method supplies a fixed event name, such as
 * cmt_tap or cmt_start_session, and passes it to the private logEvent. logEvent stamps the event
 * with the current UI session id and the wall-clock time, serializes it to JSON with Gson and
 * appends it under the "app_events" key. Entering the foreground creates a random session id and
 * leaving it clears the id, so events logged outside a foreground session carry a null session id.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.AppAnalyticsEvent;
import com.talvario.sdk.types.AppAnalyticsException;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.MathUtil;
import com.google.gson.reflect.TypeToken;

import app.text.TextHelper;

public class AppAnalyticsManager {

    public static final String TAG = "AppAnalyticsManager";

    /**
     * Used by logEvent to reach the event store and by foreground entry to write the config.
     */
    public Context mContext;
    /**
     * Random id of the current UI session. It is set when the app enters the foreground
     * and cleared when the app leaves it.
     */
    public Integer uiSessionId = null;

    public AppAnalyticsManager(Context context) {
        mContext = context;
    }

    public void logStopDrive(String tripId) {
        logEvent(null, "cmt_stop_drive", tripId, null);
    }

    public void logStartDrive(String tripId) {
        logEvent(null, "cmt_start_drive", tripId, null);
    }

    public void logAppDidEnterForeground() {
        CLog.d(TAG, "App entered foreground");
        // Logged before the new id is assigned below, so the start-session event carries the
        // previous id, which is null after a logged exit.
        logEvent(null, "cmt_start_session", null, null);
        TupleWriter.writeConfig(mContext);
        synchronized (this) {
            // nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, so a set session id is never
            // negative.
            uiSessionId = MathUtil.getRandom().nextInt(Integer.MAX_VALUE);
        }
    }

    public void logAppDidExitForeground() {
        CLog.d(TAG, "App exited foreground");
        // Logged before the id is cleared, so the end-session event still carries the id of the
        // session it closes.
        logEvent(null, "cmt_end_session", null, null);
        synchronized (this) {
            uiSessionId = null;
        }
    }

    public void logCustomEvent(AppAnalyticsScreen screenName, String eventName, String label, Integer value) {
        logEvent(screenName, eventName, label, value);
    }

    public void logResult(AppAnalyticsScreen screenName, String suffix, Integer value) {
        logEvent(screenName, "cmt_result", suffix, value);
    }

    public void logScreenDidAppear(AppAnalyticsScreen screenName) {
        logEvent(screenName, "cmt_screen_appear", null, null);
    }

    public void logScreenDidDisappear(AppAnalyticsScreen screenName) {
        logEvent(screenName, "cmt_screen_disappear", null, null);
    }

    /**
     * log a tap event with argument
     */
    public void logTap(AppAnalyticsScreen screenName, String label, Integer value) {
        logEvent(screenName, "cmt_tap", label, value);
    }

    /**
     * Despite its name, action is the screen; it may be null, and then only the log line differs
     * and the event stores a null screen.
     */
    private void logEvent(AppAnalyticsScreen action, String eventName, String label, Integer value) {
        try {
            if (action == null) {
                CLog.v(TAG, String.format("Null Appanalytics screen, action: %s, label: %s, value: %s, uiSessionId: %s", eventName, label, String.valueOf(value), String.valueOf(uiSessionId)));
            } else {
                CLog.v(TAG, String.format("category: %s, action: %s, label: %s, value: %s, uiSessionId: %s", action.getCategory(), eventName, label, String.valueOf(value), String.valueOf(uiSessionId)));
            }
            long now = System.currentTimeMillis();
            AppAnalyticsEvent event = new AppAnalyticsEvent(action, eventName, label, value, uiSessionId, now);
            Fe.get(mContext).pushJSONListEntry("app_events", GsonHelper.getGson().toJson(event, new TypeToken<AppAnalyticsEvent>() {
            }.getType()));
        } catch (AppAnalyticsException e) {
            CLog.i(TAG, null, TextHelper.newBuilderFrom("Unable to log user analytics event ").append(e.getMessage()).toString(), null);
        } catch (Exception ex) {
            throw TextHelper.logAndWrapFailure(ex, TextHelper.newBuilderFrom("exception thrown when trying to log event to filterengine: "), TAG, ex);
        }
    }
}
