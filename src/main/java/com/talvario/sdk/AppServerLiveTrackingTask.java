package com.talvario.sdk;

import com.talvario.sdk.internal.types.LiveTracking;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

/**
 * Posts one live location of the phone or of a tag. Sent once per call; LiveTracker and its
 * upload worker decide on retries.
 */
public class AppServerLiveTrackingTask extends AppServerTask<LiveTracking, JSONObject> {
    private static final String TAG = "AppServerLiveTrackingTask";

    public AppServerLiveTrackingTask(CoreEnv env, LiveTracking location) {
        super(env, location, new TypeToken<LiveTracking>() {}.getType(), null, TAG);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public String getPath() {
        return "/mobile/v3/live_tracking";
    }

    @Override
    public int getRequestAttempts() {
        return 1;
    }

    @Override
    public NetworkResultStatus handleResult(JSONObject response) {
        CLog.v(TAG, "handleResult");
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public void handleNetworkError(NetworkException exception) {
        CLog.v(TAG, "handleNetworkError " + exception);
    }
}
