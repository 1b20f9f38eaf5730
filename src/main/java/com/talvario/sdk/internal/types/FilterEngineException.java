package com.talvario.sdk.internal.types;

/** Unchecked wrapper for a failure inside the filter engine. */
public class FilterEngineException extends RuntimeException {
    public FilterEngineException(Exception cause) {
        super(cause);
    }
}
