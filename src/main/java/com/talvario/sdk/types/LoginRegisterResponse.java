package com.talvario.sdk.types;

/**
 * Credentials and profile returned by a login or registration.
 */
public class LoginRegisterResponse<T extends CoreProfile> extends AppServerResponse {
    public String userID;
    public String sessionId;
    public T profile;
}
