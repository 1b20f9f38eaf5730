/*
 * Fetches AWS tokens from the server's get_aws_tokens path and stores them through AwsTokens.set.
 * A store failure is reported as LOCAL_FAILURE, while a network error is only logged.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

public class AppServerAwsTokensTask extends AppServerTask<Void,AwsTokens> {
    private final static String TAG = "AppServerAwsTokensTask";

    public AppServerAwsTokensTask(CoreEnv coreEnv) {
        super(coreEnv,null,null,new TypeToken<AwsTokens>() { }.getType(),TAG);
    }

    @Override
    public void handleNetworkError(NetworkException e) {
        CLog.i(TAG, null, "failed to refresh AWS tokens code=" + code, null);
    }

    @Override
    public NetworkResultStatus handleResult(AwsTokens result) {
        NetworkResultStatus status = NetworkResultStatus.SUCCESS;
        // Any exception while storing or logging is caught, so it cannot escape handleResult; a
        // null result also ends up as LOCAL_FAILURE.
        try {
            AwsTokens.set(result);
            CLog.v(TAG,"refreshed AWS tokens OK expiration="+result.expiration);
        } catch (Exception e) {
            CLog.e(TAG, "Json exception refreshing tokens", e);
            status = NetworkResultStatus.LOCAL_FAILURE;
        }
        return status;
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_aws_tokens";
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
