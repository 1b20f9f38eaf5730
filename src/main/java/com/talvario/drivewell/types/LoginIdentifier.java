package com.talvario.drivewell.types;

/**
 * How the user identifies at login; the int values match R.integer.loginIdentifierType.
 */
public enum LoginIdentifier {
    EMAIL,
    SMS;

    /**
     * 1 means SMS, anything else email.
     */
    public static LoginIdentifier identifierFrom(int value) {
        return value == 1 ? SMS : EMAIL;
    }
}
