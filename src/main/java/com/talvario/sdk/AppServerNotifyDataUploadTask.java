/*
 * Tells the server at the notify-data-upload path that a data upload happened. The request is a
 * newly constructed NotifyDataUploadRequest, and no response type is passed to the base task. A
 * network error only logs a warning with the inherited code field, and handleResult ignores the
 * response and always returns SUCCESS.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.NotifyDataUploadRequest;
import com.talvario.sdk.internal.types.NotifyDataUploadResponse;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * {@link AppServerTask} subclass to notify the server of a data upload.
 */
public class AppServerNotifyDataUploadTask extends AppServerTask<NotifyDataUploadRequest, NotifyDataUploadResponse> {

    public AppServerNotifyDataUploadTask(Context context) {
        // Unlike the request, the response type is passed as null.
        super(context, new NotifyDataUploadRequest(), new TypeToken<NotifyDataUploadRequest>() {}.getType(), null, TAG);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private static final String TAG = "AppServerNotifyDataUploadTask";

    @Override
    public String getPath() {
        return "/mobile/v3/notify_data_upload";
    }

    @Override
    public void handleNetworkError(NetworkException ne) {
        CLog.w(TAG, "handleNetworkError code=" + code, null);
    }

    @Override
    public NetworkResultStatus handleResult(NotifyDataUploadResponse response) {
        return NetworkResultStatus.SUCCESS;
    }
}
