package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.SvrAlert;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

/**
 * Reports a sighted SVR beacon with where it was seen. Sent once per call; the WorkManager backoff
 * of SvrUploadWorker does the retries.
 */
public class AppServerSVRTask extends AppServerTask<SvrAlert, JSONObject> {
    private static final String TAG = "AppServerSVRTask";

    public AppServerSVRTask(Context context, SvrAlert alert) {
        super(context, alert, new TypeToken<SvrAlert>() {}.getType(), null, TAG);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public String getPath() {
        return "/mobile/v3/svr_alert";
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
