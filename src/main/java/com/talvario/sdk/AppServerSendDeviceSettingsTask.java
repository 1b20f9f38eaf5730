package com.talvario.sdk;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.DeviceSettingsRequest;
import com.talvario.sdk.types.DeviceSettingsResponse;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * Sends the device settings (push token and preferences, device and SDK state) with the pending
 * device events.
 */
public class AppServerSendDeviceSettingsTask extends AppServerTask<DeviceSettingsRequest, DeviceSettingsResponse> {
    private static final String TAG = "AppServerSendDeviceSettings";

    public AppServerSendDeviceSettingsTask(CoreEnv env, DeviceSettingsRequest request) {
        super(env, request, new TypeToken<DeviceSettingsRequest>() {}.getType(),
                new TypeToken<DeviceSettingsResponse>() {}.getType(), TAG);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public String getPath() {
        return "/mobile/v3/update_device_settings";
    }

    @Override
    public NetworkResultStatus handleResult(DeviceSettingsResponse response) {
        CLog.v(TAG, "handleResult");
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public void handleNetworkError(NetworkException exception) {
        CLog.v(TAG, "handleNetworkError " + exception);
    }
}
