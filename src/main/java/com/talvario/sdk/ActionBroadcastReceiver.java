/*
 * Translates local broadcasts from the telematics service into state updates for
 * TelematicsServiceManager and the event bus. Each recognised action string selects one branch.
 * That branch reads its extras, logs, and then either posts a value on BusProvider.bus directly or
 * hands it to the manager, whose listener also receives recording-level and tag changes. Unknown
 * actions are only logged as warnings.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.BatteryState;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.ServiceRunningState;
import com.talvario.sdk.util.BatteryOptimizationUtils;

public class ActionBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "TelematicsServiceManager";

    /**
     * Owning manager: it supplies the context for the power-save check, the model for heartbeats,
     * and the methods that forward recording and tag changes.
     */
    public final TelematicsServiceManager manager;

    public ActionBroadcastReceiver(TelematicsServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action.equals("com.talvario.action.RECORDING_STATE_CHANGE")) {
            // The level arrives as a Parcelable extra. A missing extra yields null, which is
            // passed on to the manager unchanged.
            final RecordingLevel recordingLevel = intent.getParcelableExtra(
                    "com.talvario.extra.RECORDING_STATE_CHANGE_DATA");
            CLog.d(TAG, "Recording state change level=" + recordingLevel);
            manager.postRecordingLevel(recordingLevel);
        } else if (action.equals("action.ACTION_BATTERY_STATUS")) {
            // power save is only reported while not recording
            boolean isRecordingActive = intent.getBooleanExtra("extra.EXTRA_IS_RECORDING_ACTIVE", false);
            // Unlike TelematicsServiceManager.loadBatteryState, this branch never reports LOW. The
            // result is OK unless power save is on and the extra says no recording is active; a
            // missing extra counts as not recording.
            BatteryState state = BatteryState.OK;
            if (!isRecordingActive && BatteryOptimizationUtils.isInPowerSave(manager.context)) {
                state = BatteryState.POWER_SAVE;
            }
            BusProvider.bus.post(state);
            CLog.v(TAG, "ACTION_BATTERY_STATUS " + state);
        } else if (action.equals("com.talvario.action.TAG_CONNECTED")) {
            final boolean tagConnected = intent.getBooleanExtra("extra.TAG_CONNECTED_STATE", false);
            final String mac = intent.getStringExtra("extra.TAG_CONNECTED_MAC");
            CLog.d(TAG, "Tag connection state changed connected=" + tagConnected +
                    " mac=" + mac);
            // A connected event forwards the MAC and a disconnected one forwards null, which
            // setTagConnected maps to DISCONNECTED whatever the MAC extra holds.
            manager.setTagConnected(tagConnected ? mac : null);
        } else if (action.equals("com.talvario.action.ACTION_SERVICE_RUNNING")) {
            final boolean isRunning = intent.getBooleanExtra("com.talvario.extra.EXTRA_IS_SERVICE_RUNNING", false);
            CLog.d(TAG, "Received ACTION_SERVICE_RUNNING " + isRunning);
            BusProvider.bus.post(isRunning ? ServiceRunningState.RUNNING : ServiceRunningState.NOT_RUNNING);
        } else if (action.equals("com.talvario.action.LOCAL_TRIP_LIST_CHANGED")) {
            // The manager's model must be an AppModel here, because the next line casts it before
            // posting a heartbeat.
            CLog.d(TAG, "Received ACTION_LOCAL_TRIP_LIST_CHANGED");
            ((AppModel)(manager.model)).postHeartbeat();
        } else {
            CLog.w(TAG, "Unhandled action " + action, null);
        }
    }
}
