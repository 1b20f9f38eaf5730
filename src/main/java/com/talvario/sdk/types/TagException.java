package com.talvario.sdk.types;

/**
 * A command to the tag could not be sent.
 */
public class TagException extends Exception {
    public TagException(String message) {
        super(message);
    }
}
