package com.talvario.sdk.internal.types;

import b.D.m_2;

import java.util.UUID;

/**
 * Keeps a request's UUID with its operation. Both are fixed at construction.
 */
public class EnqueuedWorkRequest {
    public final UUID id;
    public final m_2 operation;

    public EnqueuedWorkRequest(UUID id, m_2 operation) {
        this.id = id;
        this.operation = operation;
    }
}
