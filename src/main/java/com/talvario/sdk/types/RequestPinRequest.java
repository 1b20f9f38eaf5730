package com.talvario.sdk.types;

/**
 * Asks the server to send a login PIN to an email address or a mobile number.
 */
public class RequestPinRequest {
    public String email;
    public String mobile;

    public static RequestPinRequest withEmail(String email) {
        RequestPinRequest r = new RequestPinRequest();
        r.email = email;
        return r;
    }

    public static RequestPinRequest withMobile(String mobile) {
        RequestPinRequest r = new RequestPinRequest();
        r.mobile = mobile;
        return r;
    }
}
