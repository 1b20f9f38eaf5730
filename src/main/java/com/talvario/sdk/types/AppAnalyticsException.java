package com.talvario.sdk.types;

/**
 * An analytics event that cannot be recorded.
 */
public class AppAnalyticsException extends Exception {
    public AppAnalyticsException(String message) {
        super(message);
    }
}
