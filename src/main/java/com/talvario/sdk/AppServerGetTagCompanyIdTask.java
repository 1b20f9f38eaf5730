/*
 * Asks the server for the company ID belonging to one tag, sending its MAC address as a query
 * parameter. Both the success and the network error handler only log the outcome, and success
 * always returns SUCCESS.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagCompanyIdResponse;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * Runs the request; its results aren't saved locally.
 */
public class AppServerGetTagCompanyIdTask extends AppServerTask<Void, TagCompanyIdResponse> {
    private final static String TAG = "AppServerGetTagCompanyIdTask";

    /**
     * Kept so that both handlers can include the requested address in their logs.
     */
    public final String tagMacAddress;

    public AppServerGetTagCompanyIdTask(CoreEnv env, String tagMacAddress) {
        super(env, null, null, new TypeToken<TagCompanyIdResponse>() { }.getType(), TAG);
        this.tagMacAddress = tagMacAddress;
        addParameter("tag_mac_address", tagMacAddress);
    }

    @Override
    public void handleNetworkError(NetworkException e) {
        CLog.w(TAG, "handleResult response NOT OK request=" + tagMacAddress + " code=" + code,null);
    }

    @Override
    public NetworkResultStatus handleResult(TagCompanyIdResponse result) {
        CLog.v(TAG, "handleResult response OK request=" + tagMacAddress);
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_tag_company_id";
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
