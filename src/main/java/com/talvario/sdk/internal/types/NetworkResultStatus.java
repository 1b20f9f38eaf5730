package com.talvario.sdk.internal.types;

/** Outcome of a request to the server. */
public enum NetworkResultStatus {
    SUCCESS,
    NO_ACTION,
    NO_NETWORK,
    NETWORK_FAILURE,
    CLIENT_ERROR,
    CREDENTIALS_EXPIRED,
    LOCAL_FAILURE
}
