package com.talvario.sdk.types;

import okhttp3.Response;

/**
 * Published for every successful app server response: path, status and whether the response was
 * served from the HTTP cache.
 */
public class NetworkRequestEvent {
    public final String path;
    public final int httpCode;
    public final boolean fromCache;
    public final long receivedAtMillis;

    public NetworkRequestEvent(Response response, String path) {
        this.path = path;
        this.httpCode = response.code();
        this.fromCache = response.networkResponse() == null;
        this.receivedAtMillis = response.receivedResponseAtMillis();
    }

    @Override
    public String toString() {
        return "NetworkRequestEvent[" + httpCode + " " + path + (fromCache ? " cached" : "") + "]";
    }
}
