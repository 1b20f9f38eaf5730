package com.talvario.sdk.types;

/**
 * A preregistered account: the stored profile and the suffix the server added to the handle.
 */
public class PreregisterResponse<T extends CoreProfile> extends AppServerResponse {
    public T profile;
    public String handleSuffix;
}
