package com.talvario.sdk.cms;

import android.location.Location;

import com.talvario.sdk.cms.types.LatLngFence;

/** Location, geofence and activity services of one mobile-services backend (GMS or HMS). */
public interface ServiceProvider {
    void createGeofence(LatLngFence fence, int initialTrigger);

    Location getLastLocation();

    String getStatus();

    int getVersionCode();

    void removeGeofences();

    void removeLocationUpdates();

    void removeUserActivity();

    void removeUserActivityTransitions();

    void requestLocationUpdates(long intervalMsec, long minIntervalMsec, float minDisplacement, long maxFutureMsec);

    void requestUserActivity(long intervalMsec);

    void requestUserActivityTransitions(boolean recordBicycleTrips);

    void requestUserActivityTransitionsStillness();
}
