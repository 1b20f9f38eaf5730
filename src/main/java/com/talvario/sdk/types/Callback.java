package com.talvario.sdk.types;

/**
 * Receives the result of a local load.
 */
public interface Callback<T> {
    void post(T result);
}
