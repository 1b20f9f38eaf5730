// Stand-in for Huawei HMS Location Kit, not served by any public registry: tells the activity from the speed
// of fixes from Android's LocationManager and sends it (or its enter/exit conversions) to the caller's PendingIntent.
package com.huawei.hms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.huawei.hmf.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class ActivityIdentificationService {
    private final Context context;

    ActivityIdentificationService(Context context) {
        this.context = context.getApplicationContext();
    }

    // HMS codes by speed in m/s: 103 still, 107 walking, 108 running, 101 bicycle, 100 vehicle; -1 without speed
    static int activityOf(Location location) {
        if (!location.hasSpeed()) {
            return -1;
        }
        float v = location.getSpeed();
        return v < 0.5f ? 103 : v < 2.5f ? 107 : v < 4f ? 108 : v < 7f ? 101 : 100;
    }

    public Task<Void> createActivityIdentificationUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        try {
            LocationFeed.start(context, callbackIntent, detectionIntervalMillis, location -> {
                int type = activityOf(location);
                if (type != -1) {
                    LocationFeed.send(context, callbackIntent, ActivityIdentificationResponse.toIntent(type));
                }
            });
            return new Task<>(null, null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }

    public Task<Void> deleteActivityIdentificationUpdates(PendingIntent callbackIntent) {
        return stop(callbackIntent);
    }

    public Task<Void> createActivityConversionUpdates(ActivityConversionRequest request, PendingIntent callbackIntent) {
        try {
            final List<ActivityConversionInfo> wanted = request.conversions;
            final int[] current = {-1};
            LocationFeed.start(context, callbackIntent, 0L, location -> {
                int type = activityOf(location);
                if (type == -1 || type == current[0]) {
                    return;
                }
                List<ActivityConversionData> changes = new ArrayList<>();
                for (ActivityConversionInfo info : wanted) {
                    if ((info.conversionType == 1 && info.activityType == current[0])
                            || (info.conversionType == 0 && info.activityType == type)) {
                        changes.add(new ActivityConversionData(info.activityType, info.conversionType,
                                location.getElapsedRealtimeNanos()));
                    }
                }
                current[0] = type;
                if (!changes.isEmpty()) {
                    LocationFeed.send(context, callbackIntent, ActivityConversionResponse.toIntent(changes));
                }
            });
            return new Task<>(null, null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }

    public Task<Void> deleteActivityConversionUpdates(PendingIntent callbackIntent) {
        return stop(callbackIntent);
    }

    private Task<Void> stop(PendingIntent callbackIntent) {
        try {
            LocationFeed.stop(context, callbackIntent);
            return new Task<>(null, null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }
}
