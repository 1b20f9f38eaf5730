package com.talvario.sdk;

/** Told when a tick upload run is over; each callback carries an id for the logs. */
public abstract class TickUploadCallback {
    private static int nextId = 0;
    public final int id;

    public TickUploadCallback() {
        synchronized (TickUploadCallback.class) {
            id = nextId++;
        }
    }

    public abstract void finished(boolean needsReschedule);
}
