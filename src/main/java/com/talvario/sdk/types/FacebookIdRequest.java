package com.talvario.sdk.types;

public class FacebookIdRequest {
    public String facebookId;

    public FacebookIdRequest(String facebookId) {
        this.facebookId = facebookId;
    }
}
