package com.talvario.sdk;

/** Steps of a tag connection, in order. */
public enum TagConnectionState {
    DISCONNECTED,
    CONNECTING,
    DISCOVERING,
    INITIALIZING,
    CONNECTED,
    DISCONNECTING
}
