package com.talvario.sdk.types;

/**
 * Base of every app server response. The status fields are filled in by the request code, not
 * read from or written to JSON. A response with httpCode 0 never came from a server request in
 * this run (it was loaded from a local store or cache).
 */
public class AppServerResponse {
    public transient boolean isSuccess;
    public transient int httpCode;
    public transient AppServerResponseException errorResult;
    public transient String rawBody;

    public boolean isCached() {
        return httpCode == 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[isSuccess=" + isSuccess + " httpCode=" + httpCode
                + (errorResult != null ? " error=" + errorResult.getMessage() : "") + "]";
    }
}
