package com.talvario.drivewell.types;

/**
 * Default distance unit: taken from the locale, or forced to km or miles.
 */
public enum MilesKmPreference {
    LOCALE,
    KM,
    MILES
}
