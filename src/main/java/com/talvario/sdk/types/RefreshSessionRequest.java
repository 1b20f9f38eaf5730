package com.talvario.sdk.types;

public class RefreshSessionRequest {
    public final String authCode;

    public RefreshSessionRequest(String authCode) {
        this.authCode = authCode;
    }
}
