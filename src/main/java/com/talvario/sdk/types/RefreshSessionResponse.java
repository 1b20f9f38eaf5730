package com.talvario.sdk.types;

public class RefreshSessionResponse extends AppServerResponse {
    public String sessionId;
}
