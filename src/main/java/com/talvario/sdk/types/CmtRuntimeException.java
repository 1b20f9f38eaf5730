package com.talvario.sdk.types;

/**
 * Thrown by the SDK for invalid arguments or an unsupported request.
 */
public class CmtRuntimeException extends RuntimeException {
    public CmtRuntimeException(String message) {
        super(message);
    }
}
