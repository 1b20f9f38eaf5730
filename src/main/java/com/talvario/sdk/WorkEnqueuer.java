package com.talvario.sdk;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;

/** A component that hands work to WorkManager; exposes its latest request for tests and logs. */
public interface WorkEnqueuer {
    EnqueuedWorkRequest getLastWorkRequest();
}
