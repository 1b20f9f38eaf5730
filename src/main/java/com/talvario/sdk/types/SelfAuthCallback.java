package com.talvario.sdk.types;

/**
 * Result of a self-authentication: onFailure gets the failure code.
 */
public interface SelfAuthCallback {
    void onSuccess();

    void onFailure(int code);
}
