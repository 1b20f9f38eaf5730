package com.talvario.drivewell.types;

/**
 * Permission that was just granted, passed on to the fragment that asked for it.
 */
public enum PermissionGranted {
    FINE_LOCATION,
    EXTERNAL_STORAGE
}
