package com.talvario.sdk.types;

/**
 * Result of an external start or stop trip request. Each callback gets a process-unique id used
 * in log tags.
 */
public abstract class ExternalTripCallback {
    private static int nextId = 0;

    public final int id;

    public ExternalTripCallback() {
        synchronized (ExternalTripCallback.class) {
            id = nextId++;
        }
    }

    public abstract void onSuccess();

    public abstract void onError(String error);
}
