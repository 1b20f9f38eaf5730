package com.talvario.sdk.types;

public enum TagConnectionStatus {
    DISCONNECTED,
    POOR_CONNECTION,
    CONNECTED
}
