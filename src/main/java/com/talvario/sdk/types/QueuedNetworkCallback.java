package com.talvario.sdk.types;

/**
 * Callback of a request run by the remote task scheduler: enqueued when it is queued, skipped when
 * the scheduler drops it, deauthorized when the server rejected the session, post with the result.
 */
public interface QueuedNetworkCallback<T> extends NetworkCallback<T> {
    default void enqueued() {
    }

    default void skipped() {
    }

    default void deauthorized(T response) {
    }
}
