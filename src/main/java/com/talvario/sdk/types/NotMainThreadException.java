package com.talvario.sdk.types;

/**
 * A main-thread-only method was called from another thread.
 */
public class NotMainThreadException extends RuntimeException {
    public NotMainThreadException() {
        super("Must be called on the main thread");
    }
}
