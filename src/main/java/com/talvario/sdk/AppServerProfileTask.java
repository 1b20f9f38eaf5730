/*
 * Fetches the user's profile from the get-profile path with no request body and a CoreProfile
 * response. The constructor takes a CoreEnv, whose user manager receives a profile that parsed
 * successfully. A network error is only logged.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * A subclass of {@link AppServerTask} to grab the user's profile.
 */
public class AppServerProfileTask extends AppServerTask<Void, CoreProfile> {

    public AppServerProfileTask(CoreEnv env) {
        super(env, null, null, new TypeToken<CoreProfile>() {}.getType(), TAG);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_profile";
    }

    @Override
    public void handleNetworkError(NetworkException ne) {
        CLog.v(TAG, "handleNetworkError " + ne);
    }

    @Override
    public NetworkResultStatus handleResult(CoreProfile r) {
        // A null profile is tolerated: nothing is stored, and the result is still SUCCESS.
        if (r != null) {
            env.getUserManager().set(r);
        }

        CLog.v(TAG, "handleResult");
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private static final String TAG = "AppServerProfileTask";
}
