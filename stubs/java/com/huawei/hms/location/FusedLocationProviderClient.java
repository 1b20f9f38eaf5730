// Stand-in for Huawei HMS Location Kit, not served by any public registry: runs on Android's LocationManager,
// which delivers fixes to the PendingIntent under LocationManager.KEY_LOCATION_CHANGED.
package com.huawei.hms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;

public class FusedLocationProviderClient {
    private final LocationManager lm;

    FusedLocationProviderClient(Context context) {
        lm = LocationFeed.manager(context);
    }

    public Task<Location> getLastLocation() {
        try {
            return new Task<>(LocationFeed.lastKnown(lm), null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        try {
            lm.requestLocationUpdates(LocationFeed.provider(lm, request.priority), request.interval,
                    request.smallestDisplacement, callbackIntent);
            if (request.expirationDuration != Long.MAX_VALUE) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> lm.removeUpdates(callbackIntent),
                        request.expirationDuration);
            }
            return new Task<>(null, null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        try {
            lm.removeUpdates(callbackIntent);
            return new Task<>(null, null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }
}
