// Stand-in for Huawei HMS Location Kit, not served by any public registry: reads the fix that
// LocationManager put in the PendingIntent.
package com.huawei.hms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

public class LocationResult {
    private final Location location;

    private LocationResult(Location location) {
        this.location = location;
    }

    public static LocationResult extractResult(Intent intent) {
        Location location = intent == null ? null : (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        return location == null ? null : new LocationResult(location);
    }

    public Location getLastLocation() {
        return location;
    }
}
