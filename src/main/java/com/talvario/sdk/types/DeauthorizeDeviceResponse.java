package com.talvario.sdk.types;

public class DeauthorizeDeviceResponse extends AppServerResponse {
}
