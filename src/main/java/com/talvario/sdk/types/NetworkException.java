package com.talvario.sdk.types;

/**
 * A failed request to the app server, with its HTTP status (0 or negative when none was received).
 * Unchecked, so it can be thrown from request code without a throws clause.
 */
public class NetworkException extends RuntimeException {
    public int httpCode;

    public NetworkException(int httpCode) {
        this.httpCode = httpCode;
    }

    @Override
    public String getMessage() {
        return "httpCode=" + httpCode;
    }
}
