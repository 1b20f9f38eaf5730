package com.talvario.sdk.types;

public class DeviceSettingsResponse extends AppServerResponse {
}
