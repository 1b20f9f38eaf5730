package com.talvario.sdk.types;

/** Posted on the bus when the user id changes. Ordinal order is relied on (0 authenticated, 1 deregistered). */
public enum AuthStateChange {
    AUTHENTICATED,
    DEREGISTERED
}
