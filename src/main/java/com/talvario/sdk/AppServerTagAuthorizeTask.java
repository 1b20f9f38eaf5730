/*
 * Asks the server to authorize the tag described by a TagAuthorizationRequest. Both outcomes are
 * only logged at info level with the request's tagMacAddress, read back through getRequest().
 * handleResult returns SUCCESS for every parsed reply.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagAuthorizationRequest;
import com.talvario.sdk.internal.types.TagAuthorizationResponse;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * This class asks the server to authorize a particular tag.
 */
public class AppServerTagAuthorizeTask extends AppServerTask<TagAuthorizationRequest, TagAuthorizationResponse> {

    public AppServerTagAuthorizeTask(Context context, TagAuthorizationRequest index) {
        super(context, index, new TypeToken<TagAuthorizationRequest>() {}.getType(),
                new TypeToken<TagAuthorizationResponse>() {}.getType(), TAG);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private static final String TAG = "AppServerTagAuthorizationTask";

    @Override
    public String getPath() {
        return "/mobile/v3/authorize_tag";
    }

    @Override
    public void handleNetworkError(NetworkException ne) {
        // The error log pairs the tag's MAC address with the inherited code field.
        CLog.i(TAG, null, "handleResult response NOT OK request=" + getRequest().tagMacAddress + " code=" + code, null);
    }

    @Override
    public NetworkResultStatus handleResult(TagAuthorizationResponse r) {
        CLog.i(TAG, null, "handleResult response OK request=" + getRequest().tagMacAddress, null);
        return NetworkResultStatus.SUCCESS;
    }
}
