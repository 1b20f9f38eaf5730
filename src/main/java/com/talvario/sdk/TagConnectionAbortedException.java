package com.talvario.sdk;

/** The tag connection thread is shutting down. */
public class TagConnectionAbortedException extends Exception {
    public TagConnectionAbortedException(String message) {
        super(message);
    }
}
