/*
 * Starts or restarts the trip service in response to a system boot, an app update or the end of a
 * fleet recording schedule period, and only logs a device reboot or shutdown. Whether the service
 * should run is worked out once per broadcast, from the foreground-service preference or from
 * fleet membership while on duty. Separate if statements test each action, and the received intent
 * itself is handed to TripServiceManager.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talvario.sdk.util.DebugUtils;

public class AutoStartReceiver extends BroadcastReceiver {

    private void restartService(Context context, Intent intent, String reason) {
        CLog.i(TAG, null, "restartService: stopping", null);
        // Stops the service, waits one second, then starts it again with the same intent. An
        // interrupted wait is logged and the start still happens.
        TripServiceManager tsm = TripServiceManager.getInstance(context);
        tsm.stopTripService();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
        }
        CLog.i(TAG, null, "restartService: starting", null);
        startService(context, intent, reason);
    }

    private void startService(Context context, Intent intent, String reason) {
        CLog.i(TAG, null, "startService: " + reason, null);
        TripServiceManager tsm = TripServiceManager.getInstance(context);
        tsm.send(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context ctx = context.getApplicationContext();
        Sdk.init(ctx, "AutoStartReceiver", intent);
        String action = intent.getAction();
        CLog.v(TAG, "onReceive " + action);
        if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            CLog.i(TAG, null, "ACTION_MY_PACKAGE_REPLACED, new version=" + AppConfiguration.getConfiguration(ctx).getAppVersion(), null);
            // Background jobs are rescheduled after an update whether or not the service is
            // enabled.
            ServiceUtils.scheduleBackgroundJobs(TAG, ctx);
        }
        // For example, a fleet user who is off duty and has no foreground preference gets false,
        // so a boot or an update does not start the service.
        boolean serviceEnabled = AppConfiguration.getConfiguration(ctx).isRunningServiceInForegroundPreferred()
                || (AppConfiguration.getConfiguration(ctx).isFleetUser()
                && !FleetScheduleManager.get(ctx).isOffDuty());

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            CLog.w(TAG, "Device boot completed", null);
            if (serviceEnabled) {
                startService(ctx, intent, "boot");
            }
        }
        if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            if (serviceEnabled) {
                CLog.i(TAG, null, "My package replaced", null);
                restartService(ctx, intent, "pkg_replaced");
                DebugUtils.toast(ctx, TAG, "Restarted driving monitor after upgrade", false);
            }
        }
        // The end of a schedule period starts the service without checking serviceEnabled.
        if (action.equals("com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED")) {
            startService(ctx, intent, "fleet_onduty");
        }
        if (action.equals(Intent.ACTION_REBOOT)) {
            CLog.w(TAG, "Device reboot", null);
        }
        if (action.equals(Intent.ACTION_SHUTDOWN)) {
            CLog.w(TAG, "Device shutdown", null);
        }
    }

    private static final String TAG = "AutoStartReceiver";
}
