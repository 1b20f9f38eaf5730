package com.talvario.sdk.types;

public class DeauthorizeDeviceRequest {
    public final String deviceId;

    public DeauthorizeDeviceRequest(String deviceId) {
        this.deviceId = deviceId;
    }
}
