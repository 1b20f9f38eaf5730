package com.talvario.sdk.types;

/**
 * Receives the response of a network request.
 */
public interface NetworkCallback<T> {
    void post(T result);
}
