package com.talvario.sdk;

/** A file upload failed. */
public class UploaderException extends Exception {
    public UploaderException(String message) {
        super(message);
    }
}
