// Stand-in for Huawei HMS Location Kit, not served by any public registry: the geofence result that
// GeofenceService puts in the caller's PendingIntent.
package com.huawei.hms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofenceData {
    private static final String EXTRA_CONVERSION = "com.huawei.hms.location.geofence.conversion";
    private static final String EXTRA_IDS = "com.huawei.hms.location.geofence.ids";
    private static final String EXTRA_LOCATION = "com.huawei.hms.location.geofence.location";

    private final int conversion;
    private final List<Geofence> geofences;
    private final Location location;

    private GeofenceData(int conversion, List<Geofence> geofences, Location location) {
        this.conversion = conversion;
        this.geofences = geofences;
        this.location = location;
    }

    static Intent toIntent(int conversion, List<String> ids, Location location) {
        return new Intent().putExtra(EXTRA_CONVERSION, conversion)
                .putStringArrayListExtra(EXTRA_IDS, new ArrayList<>(ids)).putExtra(EXTRA_LOCATION, location);
    }

    public static GeofenceData getDataFromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_IDS)) {
            return null;
        }
        List<Geofence> fences = new ArrayList<>();
        List<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
        if (ids != null) {
            for (String id : ids) {
                fences.add(new Geofence.Builder().setUniqueId(id).build());
            }
        }
        return new GeofenceData(intent.getIntExtra(EXTRA_CONVERSION, -1),
                fences, (Location) intent.getParcelableExtra(EXTRA_LOCATION));
    }

    // GeofenceService only sends conversions, never an error
    public boolean isFailure() {
        return false;
    }

    public int getErrorCode() {
        return 0;
    }

    public int getConversion() {
        return conversion;
    }

    public Location getConvertingLocation() {
        return location;
    }

    public List<Geofence> getConvertingGeofenceList() {
        return geofences;
    }
}
