/*
 * Pairs a work request UUID with a WorkManager Operation, so callers can keep the id alongside the
 * enqueue result.
 */
package com.talvario.sdk.internal.types;

import androidx.work.Operation;

import java.util.UUID;

public class EnqueuedWorkRequest {
    public final UUID id;
    public final Operation operation;

    public EnqueuedWorkRequest(UUID id, Operation operation) {
        this.id = id;
        this.operation = operation;
    }
}
