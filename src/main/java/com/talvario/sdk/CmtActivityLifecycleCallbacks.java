/*
 * Turns activity start and stop callbacks into foreground events for an AppAnalyticsManager: a
 * start with no activities running reports entering the foreground, and stopping the last one
 * reports leaving it. A stop caused by a configuration change is recorded in changingConfigs,
 * which suppresses both events, so an activity recreated after such a change is not counted as
 * leaving and re-entering.
 */
package com.talvario.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Locale;

/**
 * Counts started activities to report when the app enters and leaves the foreground.
 */
public class CmtActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Number of started and not yet stopped activities; it is never decremented below zero.
     */
    public int startedActivityCount = 0;
    /**
     * Set on each stop and read at the next start.
     */
    public boolean changingConfigs = false;
    public final AppAnalyticsManager analytics;

    public CmtActivityLifecycleCallbacks(AppAnalyticsManager analytics) {
        this.analytics = analytics;
        CLog.i("CmtActivityLifecycleCallbacks", "Created CmtActivityLifecycleCallbacks");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        CLog.v("CmtActivityLifecycleCallbacks", String.format("Activity %s created", activity.getClass().getCanonicalName()));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        CLog.v("CmtActivityLifecycleCallbacks", String.format("Activity %s destroyed", activity.getClass().getCanonicalName()));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        CLog.v("CmtActivityLifecycleCallbacks", String.format("Activity %s paused", activity.getClass().getCanonicalName()));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        CLog.v("CmtActivityLifecycleCallbacks", String.format("Activity %s resumed", activity.getClass().getCanonicalName()));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        CLog.v("CmtActivityLifecycleCallbacks", String.format(Locale.US,
                "Activity %s created, %d activities already running, changing configs = %b",
                activity.getClass().getCanonicalName(), startedActivityCount, changingConfigs));
        // Example: on rotation the stop sees changing configs and drops the count from 1 to 0
        // without an exit event, and the restart at 0 then sends no enter event.
        if (startedActivityCount == 0 && !changingConfigs) {
            analytics.logAppDidEnterForeground();
        }
        startedActivityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        changingConfigs = activity.isChangingConfigurations();
        String activityName = activity.getClass().getCanonicalName() != null ?
                activity.getClass().getCanonicalName() : "unknown";
        CLog.v("CmtActivityLifecycleCallbacks", String.format(Locale.US,
                "Activity %s stopped, %d activities already running, changing configs = %b",
                activityName, startedActivityCount, changingConfigs));
        if (startedActivityCount == 1 && !changingConfigs) {
            analytics.logAppDidExitForeground();
            startedActivityCount -= 1;
        } else if (startedActivityCount >= 1) {
            startedActivityCount -= 1;
        } else {
            CLog.i("CmtActivityLifecycleCallbacks", String.format(Locale.US,
                    "onActivityStopped called for activity %s even though current number of running activities is zero",
                    activityName));
        }
    }

}
