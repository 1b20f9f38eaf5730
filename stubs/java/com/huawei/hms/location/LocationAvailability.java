// Stand-in for Huawei HMS Location Kit, not served by any public registry: reads the provider state that
// LocationManager put in the PendingIntent when the provider was switched on or off.
package com.huawei.hms.location;

import android.content.Intent;
import android.location.LocationManager;

public class LocationAvailability {
    private final boolean available;

    private LocationAvailability(boolean available) {
        this.available = available;
    }

    public static LocationAvailability extractLocationAvailability(Intent intent) {
        if (intent == null || !intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
            return null;
        }
        return new LocationAvailability(intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
