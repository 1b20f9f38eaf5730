package com.talvario.sdk.types;

/**
 * Logs in with the PIN that was sent to the user's email or mobile.
 */
public class AuthPinRequest {
    public final String pin;
    public String email;
    public String mobile;

    public AuthPinRequest(String pin) {
        this.pin = pin;
    }

    public AuthPinRequest withEmail(String email) {
        this.email = email;
        return this;
    }

    public AuthPinRequest withMobile(String mobile) {
        this.mobile = mobile;
        return this;
    }
}
