/*
 * Requests the server configuration, sending the stored config version, the device model and the
 * OS release as query parameters. handleResult returns SUCCESS without using the returned map, and
 * a network error is only logged.
 */
package com.talvario.sdk;

import android.content.Context;
import android.os.Build;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.util.Sp;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class AppServerGetConfigTask extends AppServerTask<Void, HashMap<String, String>> {
    private final static String TAG = "AppServerGetConfigTask";

    public AppServerGetConfigTask(Context context) {
        super(context, null, null,new TypeToken<HashMap<String, String>>() { }.getType(),TAG);
    }

    @Override
    public String getParameterString() {
        // With no stored version this starts "?config_version=1"; the model and OS release are
        // then URL-encoded and appended.
        String paramString = "?config_version=" + Sp.get().getString("config_version", "1");
        // UTF-8 is a charset every Java platform must support, so the catch is not expected to
        // run. If it did, only the config_version part would be returned.
        try {
            paramString += "&hardware_model=" + URLEncoder.encode(Build.MODEL, "utf-8")
                         + "&os_version=" + URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");
        }
        catch (UnsupportedEncodingException e){
            CLog.e(TAG, e.getMessage());
        }
        return paramString;
    }

    @Override
    public void handleNetworkError(NetworkException e) {
        CLog.v(TAG,"handleNetworkError");
    }

    @Override
    public NetworkResultStatus handleResult(HashMap<String, String> result) {
        CLog.v(TAG,"handleResult");
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_config";
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
