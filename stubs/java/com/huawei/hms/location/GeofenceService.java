// Stand-in for Huawei HMS Location Kit, not served by any public registry: checks the fences against fixes
// from Android's LocationManager and sends each enter/exit to the caller's PendingIntent as GeofenceData.
package com.huawei.hms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.huawei.hmf.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GeofenceService {
    private static final Map<PendingIntent, List<Geofence>> FENCES = new HashMap<>();
    private final Context context;

    GeofenceService(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> createGeofenceList(GeofenceRequest request, PendingIntent pendingIntent) {
        try {
            List<Geofence> fences;
            synchronized (FENCES) {
                fences = FENCES.get(pendingIntent);
                if (fences == null) {
                    fences = new ArrayList<>();
                    FENCES.put(pendingIntent, fences);
                }
                long now = SystemClock.elapsedRealtime();
                for (Geofence g : request.geofences) {
                    g.expiresAt = g.validContinueTime < 0 ? Long.MAX_VALUE : now + g.validContinueTime;
                    fences.add(g);
                }
            }
            final List<Geofence> watched = fences;
            final int init = request.initConversions;
            LocationFeed.start(context, pendingIntent, minInterval(watched), location -> check(pendingIntent, watched, init, location));
            return new Task<>(null, null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }

    public Task<Void> deleteGeofenceList(PendingIntent pendingIntent) {
        try {
            LocationFeed.stop(context, pendingIntent);
            synchronized (FENCES) {
                FENCES.remove(pendingIntent);
            }
            return new Task<>(null, null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }

    private static long minInterval(List<Geofence> fences) {
        long min = Long.MAX_VALUE;
        for (Geofence g : fences) {
            min = Math.min(min, g.notificationInterval);
        }
        return Math.max(0L, min);
    }

    private void check(PendingIntent target, List<Geofence> fences, int init, Location location) {
        List<String> entered = new ArrayList<>();
        List<String> exited = new ArrayList<>();
        synchronized (FENCES) {
            long now = SystemClock.elapsedRealtime();
            for (Iterator<Geofence> it = fences.iterator(); it.hasNext(); ) {
                Geofence g = it.next();
                if (now >= g.expiresAt) {
                    it.remove();
                    continue;
                }
                float[] distance = new float[1];
                Location.distanceBetween(g.latitude, g.longitude, location.getLatitude(), location.getLongitude(), distance);
                boolean inside = distance[0] <= g.radius;
                boolean first = g.inside == null;
                if (first ? (init & (inside ? 1 : 2)) != 0 : g.inside != inside) {
                    if ((g.conversions & (inside ? 1 : 2)) != 0) {
                        (inside ? entered : exited).add(g.uniqueId);
                    }
                }
                g.inside = inside;
            }
        }
        if (!entered.isEmpty()) {
            LocationFeed.send(context, target, GeofenceData.toIntent(1, entered, location));
        }
        if (!exited.isEmpty()) {
            LocationFeed.send(context, target, GeofenceData.toIntent(2, exited, location));
        }
    }
}
