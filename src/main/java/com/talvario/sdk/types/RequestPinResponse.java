package com.talvario.sdk.types;

public class RequestPinResponse extends AppServerResponse {
}
