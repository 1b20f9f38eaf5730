/*
 * Reports foreground entry and exit to its own AppAnalyticsManager from the start and stop events
 * of whatever lifecycle owner it observes, with no counting or configuration-change check.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class CmtLifecycleObserver implements DefaultLifecycleObserver {
    public final AppAnalyticsManager analytics;

    public CmtLifecycleObserver(Context context) {
        this.analytics = new AppAnalyticsManager(context);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        CLog.i("CmtLifecycleListener", "Created lifecycle observer");
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        CLog.v("CmtLifecycleListener", "Lifecycle onDestroy");
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        CLog.v("CmtLifecycleListener", "Lifecycle onPause");
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        CLog.v("CmtLifecycleListener", "Lifecycle onResume");
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        CLog.v("CmtLifecycleListener", "Lifecycle onStart");
        // Each onStart reports entering the foreground, and each onStop below reports leaving it.
        analytics.logAppDidEnterForeground();
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        CLog.v("CmtLifecycleListener", "Lifecycle onStop");
        analytics.logAppDidExitForeground();
    }
}
