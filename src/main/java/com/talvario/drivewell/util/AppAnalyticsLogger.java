/*
 * Maps an activity's screen positions to analytics screens and sends appear, disappear and event
 * logs to the SDK's AppAnalyticsManager. The manager comes from DwApplication when the logger is
 * built. It also fills a position-to-screen map that logAnalytics(int, boolean) looks up. Screen
 * appearances and events are also sent to Firebase through FirebaseLogger, but disappearances are
 * not.
 */
package com.talvario.drivewell.util;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppModelActivity;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.sdk.AppAnalyticsManager;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;

import java.util.HashMap;
import java.util.Map;

public class AppAnalyticsLogger {

    public static final String TAG = "AppAnalyticsLogger";

    /**
     * Used as the action of custom screen events, one key for appearing and one for disappearing.
     */
    public static final String SCREEN_APPEAR_ACTION_KEY = "cmt_screen_appear";
    public static final String SCREEN_DISAPPEAR_ACTION_KEY = "cmt_screen_disappear";

    /**
     * The keys are consecutive positions starting at 0, filled in order by mapScreenAnalytics.
     */
    public Map<Integer, AppAnalyticsScreen> mPositionAnalyticsNameMap;

    public final AppModelActivity mActivity;
    public AppAnalyticsManager mAnalyticsManager;

    public AppAnalyticsLogger(AppModelActivity activity) {
        CLog.i(TAG, null, "AppAnalyticsLogger Initialized", null);
        mActivity = activity;
        initScreenLogger();
    }

    /**
     * The map is set to an empty map before the activity check. With a null activity it stays
     * empty and the manager stays null, so later position lookups log nothing.
     */
    private void initScreenLogger() {
        mPositionAnalyticsNameMap = new HashMap<>();
        if (null == mActivity) {
            return;
        }
        DwApplication dwApplication = (DwApplication) mActivity.getApplication();
        mAnalyticsManager = dwApplication.getAnalyticsManager();

        addScreenLogsToTrack();
    }

    /**
     * Builds a new map and fetches the manager again, then fills the map. It needs a non-null
     * activity whose application is a DwApplication, or the cast throws.
     */
    private void addScreenLogsToTrack() {
        mPositionAnalyticsNameMap = new HashMap<>();
        DwApplication dwApplication = (DwApplication) mActivity.getApplication();
        mAnalyticsManager = dwApplication.getAnalyticsManager();
        mapScreenAnalytics();
    }

    /**
     * If the manager is null and the activity is present, it reinitializes before the lookup. The
     * same check runs again on every call while getAnalyticsManager keeps returning null.
     */
    public void logAnalytics(int fragmentPosition, boolean didAppear) {
        if (mAnalyticsManager == null) {
            CLog.e(TAG, "mAnalyticsManager is null. This should not have happened. Force reinitializing it.");
            if (mActivity == null) {
                CLog.e(TAG, "mActivity is null. Unable to reinitialize Logger. This should not have happened");
                return;
            }
            initScreenLogger();
            addScreenLogsToTrack();
        }
        // A position with no mapping, such as 4 when leaderboards are disabled, is skipped without
        // logging.
        if (mPositionAnalyticsNameMap != null && mPositionAnalyticsNameMap.get(fragmentPosition) != null) {
            logAnalytics(mPositionAnalyticsNameMap.get(fragmentPosition), didAppear);
        }
    }


    /**
     * Use to log custom screen events
     * @param screen {@link AppAnalyticsScreen} logged screen name
     * @param didAppear true is screen appeared or false if screen disappeared
     * @param eventLabel event that can set for both screen appeared and disappeared, It can be null
     * @param value value that can set for both screen appeared and disappeared. The integer that you would like associated with the event
     */
    public void logCustomScreen(AppAnalyticsScreen screen, boolean didAppear, String eventLabel, Integer value) {
        // Only an appearance is also sent to Firebase, as a screen visit.
        if (didAppear) {
            mAnalyticsManager.logCustomEvent(
                    screen, SCREEN_APPEAR_ACTION_KEY, eventLabel, value);
            logFirebaseAnalytics(screen, true);
        } else {
            mAnalyticsManager.logCustomEvent(
                    screen, SCREEN_DISAPPEAR_ACTION_KEY, eventLabel, value);
        }
    }

    /**
     * use to log event
     */
    public void logEvent(AppAnalyticsScreen event) {
        // Logged as a result with no label or value, then sent to Firebase as an event named by
        // the screen's category.
        mAnalyticsManager.logResult(event, null, null);
        logFirebaseAnalytics(event, false);
    }

    public void logEvent(AppAnalyticsScreen event, AppAnalyticsScreen category) {
        // The category's getCategory() string is used as the action of a custom event on the given
        // event screen.
        mAnalyticsManager.logCustomEvent(event, category.getCategory(), null, null);
        logFirebaseAnalytics(event, false);
    }

    /**
     * The "" + concatenation turns a null category into the text "null". Nothing goes to Firebase
     * when there is no activity.
     */
    private void logFirebaseAnalytics(AppAnalyticsScreen screen, boolean isScreenVisitedLabel) {
        if (mActivity != null) {
            //log FirebaseAnalytics
            if (isScreenVisitedLabel) {
                FirebaseLogger.newInstance(mActivity).logScreen(mActivity, "" + screen.getCategory());
            } else {
                FirebaseLogger.newInstance(mActivity).logEvent(mActivity, "" + screen.getCategory());
            }
        }
    }

    public void logAnalytics(AppAnalyticsScreen appAnalyticsScreen, boolean didAppear) {
        int actionString = didAppear ? R.string.analytics_appeared : R.string.analytics_disappeared;
        String message = mActivity.getString(actionString);
        // Writes a device log line built from a format resource, the screen category and the
        // appeared or disappeared string.
        CLog.i(TAG, null, mActivity.getString(R.string.analytics_device_log_event,
                        appAnalyticsScreen.getCategory(), message), null);
        if (didAppear) {
            mAnalyticsManager.logScreenDidAppear(
                    appAnalyticsScreen);
            logFirebaseAnalytics(appAnalyticsScreen, true);
        } else {
            mAnalyticsManager.logScreenDidDisappear(
                    appAnalyticsScreen);
        }
    }


    /**
     * Positions follow insertion order. With leaderboards enabled the map is 0 OVERVIEW, 1
     * TRIPLIST, 2 LEADERBOARDS, 3 PROFILE, 4 MORE_MENU. With leaderboards disabled, PROFILE and
     * MORE_MENU move down to 2 and 3.
     */
    public void mapScreenAnalytics() {
        int index = 0;
        mPositionAnalyticsNameMap.put(index++, AppAnalyticsScreenDefault.OVERVIEW);
        mPositionAnalyticsNameMap.put(index++, AppAnalyticsScreenDefault.TRIPLIST);
        if (mActivity.getResources().getBoolean(R.bool.enableLeaderboards)) {
            mPositionAnalyticsNameMap.put(index++, AppAnalyticsScreenDefault.LEADERBOARDS);
        }

        mPositionAnalyticsNameMap.put(index++, AppAnalyticsScreenDw.PROFILE);
        mPositionAnalyticsNameMap.put(index++, AppAnalyticsScreenDw.MORE_MENU);
    }
}
