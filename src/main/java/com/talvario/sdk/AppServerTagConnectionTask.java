/*
 * Registers a tag connection with the server, sending a TagConnectionRequest and expecting a
 * TagConnectionResponse. Both success and error only log the request's tagMacAddress, and a
 * successful reply is always reported as SUCCESS. The path is exposed as a public static constant,
 * which getPath also returns.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagConnectionRequest;
import com.talvario.sdk.internal.types.TagConnectionResponse;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * {@link AppServerTask} subclass to register a tag connection.
 */
public class AppServerTagConnectionTask extends AppServerTask<TagConnectionRequest, TagConnectionResponse> {

    public AppServerTagConnectionTask(CoreEnv env, TagConnectionRequest index) {
        super(env, index, new TypeToken<TagConnectionRequest>() {}.getType(),
                new TypeToken<TagConnectionResponse>() {}.getType(), TAG);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private static final String TAG = "AppServerTagStatusTask";

    @Override
    public String getPath() {
        return PATH;
    }

    /**
     * Being public and static, the path can be read without creating a task.
     */
    public static final String PATH = "/mobile/v3/register_tag_connection";

    @Override
    public void handleNetworkError(NetworkException ne) {
        // A network error is only logged, with the inherited code field, and the result status is
        // left to the base task.
        CLog.i(TAG, null, "handleResult response NOT OK request=" + getRequest().tagMacAddress + " code=" + code, null);
    }

    @Override
    public NetworkResultStatus handleResult(TagConnectionResponse r) {
        CLog.i(TAG, null, "handleResult response OK request=" + getRequest().tagMacAddress, null);
        // A verbose log of the path, the raw response body and the parsed response object.
        CLog.v(TAG, getPath() + " " + responseBody + " " + r);
        return NetworkResultStatus.SUCCESS;
    }
}
