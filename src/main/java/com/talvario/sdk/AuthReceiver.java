/*
 * Handles user-authentication and config-fetch broadcasts after initializing the SDK with the
 * application context. An auth change refreshes the app configuration. On login it schedules sync
 * work and rebroadcasts the location and activity permissions already held; on logout it
 * deregisters the device and rotates the logs. Either way it forwards the same action and user id
 * to three other receivers, while a config-fetch request passes its two boolean extras to
 * ConfigFetcher.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.util.PermissionUtils;

public class AuthReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Context ctx = context.getApplicationContext();
        Sdk.init(ctx, "AuthReceiver", intent);
        String action = intent.getAction();
        // An intent without an action is ignored once SDK initialization has run.
        if (action == null)
            return;
        switch (action) {
            case "com.talvario.action.ACTION_USER_AUTH_CHANGE":
                // A missing user id defaults to -1, so an absent id, or any id of 0 or below, is
                // handled as a logout.
                long userId = intent.getLongExtra("com.talvario.extra.EXTRA_SHORT_USER_ID", -1);
                boolean isAuthenticated = userId > 0;
                CLog.v(TAG, "isAuth=" + isAuthenticated);

                // The configuration is loaded before fetchConfig is asked to refresh it, on both
                // login and logout.
                AppConfiguration.getConfiguration(ctx);
                AppConfiguration.fetchConfig(ctx, false, true);

                if (isAuthenticated) {
                    Syncher.get(ctx).scheduleWork(true);
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ctx);
                    // Each permission broadcast is sent only while that permission is held, and it
                    // goes only to receivers inside this app.
                    if (PermissionUtils.hasMinimalLocationPermission(ctx)) {
                        Intent alertIntent = new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                        lbm.sendBroadcast(alertIntent);
                        CLog.i(TAG, null, "broadcasting ACTION_LOCATION_PERMISSION_CHANGED", null);
                    }
                    if (PermissionUtils.hasUserActivityPermissions(ctx)) {
                        Intent alertIntent = new Intent("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                        lbm.sendBroadcast(alertIntent);
                        CLog.i(TAG, null, "broadcasting ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED", null);
                    }
                } else {
                    // user logged out
                    DriveDb driveDb = DriveDb.get(ctx);
                    // Logout removes the device registration and then rotates the log files.
                    driveDb.deregisterDevice();

                    CLog.rotate(true);
                }
                // Each of these receivers gets an explicit broadcast carrying the same action and
                // the parsed user id, for a login as well as a logout.
                Class<?>[] uaClasses = new Class<?>[]{
                        StandbyModeReceiver.class, FleetScheduleReceiver.class, BgTripReceiver.class
                };
                for (Class<?> cls: uaClasses) {
                    Intent intent0 = new Intent(ctx, cls);
                    intent0.setAction("com.talvario.action.ACTION_USER_AUTH_CHANGE");
                    intent0.putExtra("com.talvario.extra.EXTRA_SHORT_USER_ID", userId);
                    ctx.sendBroadcast(intent0);
                }
                break;
            case "com.talvario.action.ACTION_FETCH_CONFIG":
                // Both extras default to false when they are absent.
                boolean shouldClearCache = intent.getBooleanExtra("com.talvario.extra.EXTRA_CLEAR_CACHE_BEFORE_FETCH", false);
                boolean startPeriodicFetch = intent.getBooleanExtra("com.talvario.extra.EXTRA_START_PERIODIC_FETCH", false);
                ConfigFetcher.getInstance(ctx).scheduleConfigFetch(startPeriodicFetch, shouldClearCache);
                break;
            default:
                CLog.w(TAG, "Unhandled action " + intent.getAction(), null);
        }
    }

    private static final String TAG = "AuthReceiver";
}
