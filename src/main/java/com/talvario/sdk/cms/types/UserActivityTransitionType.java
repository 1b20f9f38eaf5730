/*
 * Transition direction; UserActivityTransition compares it by reference and parcels it by
 * serialization.
 */
package com.talvario.sdk.cms.types;

public enum UserActivityTransitionType {
    ENTER, EXIT
}
