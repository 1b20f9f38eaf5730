package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the fleet recording schedule in step with the account: fetches it when the off-duty
 * schedule is turned on or a fleet user signs in, and drops it when turned off or signed out.
 */
public class FleetScheduleReceiver extends BroadcastReceiver {
    private static final String TAG = "FleetScheduleReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Sdk.init(context, TAG, intent);
        String action = intent.getAction();
        if (action == null) {
            CLog.w(TAG, "Received null action", null);
            return;
        }
        FleetScheduleManager manager = FleetScheduleManager.get(context);
        switch (action) {
            case "com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_START_STOP":
                if (intent.getBooleanExtra("com.talvario.fleet.extra.EXTRA_RECORDING_SCHEDULE_START_STOP", false)) {
                    refresh(manager);
                } else {
                    manager.clear();
                }
                break;
            case "com.talvario.action.ACTION_USER_AUTH_CHANGE":
                if (intent.getLongExtra("com.talvario.extra.EXTRA_SHORT_USER_ID", -1L) <= 0) {
                    manager.clear();
                } else if (AppConfiguration.getConfiguration(context).isFleetUser()) {
                    refresh(manager);
                }
                break;
            default:
                CLog.w(TAG, "Received unexpected action=" + action, null);
                break;
        }
    }

    /** The fetch is a blocking network call, so it runs off the main thread. */
    private void refresh(final FleetScheduleManager manager) {
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.refresh();
                } catch (Exception e) {
                    CLog.e(TAG, "refresh", e);
                } finally {
                    result.finish();
                }
            }
        }, TAG).start();
    }
}
