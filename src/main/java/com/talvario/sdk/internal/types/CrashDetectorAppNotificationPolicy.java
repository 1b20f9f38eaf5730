package com.talvario.sdk.internal.types;

/** When the app is told about a detected crash. */
public enum CrashDetectorAppNotificationPolicy {
    always,
    backend_verified_only,
    never
}
