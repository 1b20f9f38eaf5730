package com.talvario.sdk.types;

/**
 * A contact's phone number with its type label.
 */
public class PhoneNumber {
    public final String number;
    public final String type;

    public PhoneNumber(String number, String type) {
        this.number = number;
        this.type = type;
    }
}
