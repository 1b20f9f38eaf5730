// Stand-in for Huawei HMS Location Kit, not served by any public registry: shared helpers that feed
// the stand-in services from Android's LocationManager and deliver results through the caller's PendingIntent.
package com.huawei.hms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

final class LocationFeed {
    // one listener per target PendingIntent
    private static final Map<PendingIntent, LocationListener> LISTENERS = new HashMap<>();

    static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // priority 100 (high accuracy) uses GPS, the others the network; passive when that provider is absent
    static String provider(LocationManager lm, int priority) {
        String p = priority == 100 ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        return lm.getAllProviders().contains(p) ? p : LocationManager.PASSIVE_PROVIDER;
    }

    static Location lastKnown(LocationManager lm) {
        Location best = null;
        for (String p : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (best == null || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) {
                best = l;
            }
        }
        return best;
    }

    static synchronized void start(Context context, PendingIntent target, long minTimeMs, LocationListener listener) {
        stop(context, target);
        LocationManager lm = manager(context);
        lm.requestLocationUpdates(provider(lm, 100), minTimeMs, 0f, listener, Looper.getMainLooper());
        LISTENERS.put(target, listener);
    }

    static synchronized void stop(Context context, PendingIntent target) {
        LocationListener listener = LISTENERS.remove(target);
        if (listener != null) {
            manager(context).removeUpdates(listener);
        }
    }

    static void send(Context context, PendingIntent target, Intent fillIn) {
        try {
            target.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            stop(context, target);
        }
    }
}
