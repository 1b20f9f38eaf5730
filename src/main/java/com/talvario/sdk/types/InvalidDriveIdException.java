package com.talvario.sdk.types;

/**
 * A drive id given to the external trip API is not acceptable.
 */
public class InvalidDriveIdException extends Exception {
    public InvalidDriveIdException(String message) {
        super(message);
    }
}
