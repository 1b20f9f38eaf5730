/*
 * Initialises the SDK on each broadcast and then acts on the intent action. The standby-ended
 * action makes the standby manager leave standby. A user-auth-change action deregisters the device
 * when the carried user id is missing or not positive. A null or unknown action is only logged.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StandbyModeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Sdk.init(context, "StandbyModeReceiver", intent);
        String action = intent.getAction();

        if (action == null) {
            CLog.w("StandbyModeReceiver", "Received null action", null);
            return;
        }
        switch (action) {
            case "com.talvario.action.ACTION_STANDBY_MODE_ENDED":
                CLog.i("StandbyModeReceiver", null, "Standby mode ended", null);
                StandbyModeManager.get(context).exitStandby();
                break;

            case "com.talvario.action.ACTION_USER_AUTH_CHANGE":
                long shortUserId = intent.getLongExtra("com.talvario.extra.EXTRA_SHORT_USER_ID", -1L);
                // A missing extra gives the -1 default, so an absent id or an id of 0 both count
                // as signed out and lead to deregistration.
                boolean isUseAuth = (shortUserId > 0);
                if (!isUseAuth) {
                    StandbyModeManager.get(context).deregisterDevice();
                }
                break;

            default:
                CLog.w("StandbyModeReceiver", "Received unexpected action=" + action, null);
                break;
        }
    }

}
