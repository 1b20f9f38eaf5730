package com.talvario.sdk.types;

/**
 * A message to support; email is the reply address (may be null).
 */
public class EmailSupportRequest {
    public final String message;
    public String email;

    public EmailSupportRequest(String message) {
        this(message, null);
    }

    public EmailSupportRequest(String message, String email) {
        this.message = message;
        this.email = email;
    }
}
