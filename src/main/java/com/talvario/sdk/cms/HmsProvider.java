/*
 * Implements ServiceProvider on Huawei Mobile Services. Each call registers or removes activity
 * identification, activity conversion, location or geofence updates, or reads the last location,
 * and blocks the calling thread until the HMS Task completes. Registrations deliver broadcasts to
 * the component com.talvario.sdk.cmsx.HmsReceiver in the app's own package, using the same
 * com.talvario.cmsx action strings that GmsReceiver dispatches on. Every PendingIntent is built
 * the same way, with request code 0 and FLAG_UPDATE_CURRENT, so each remove call produces an
 * intent matching the one its request call registered. HmsOnCompleteListener turns the
 * asynchronous Task into that blocking call and reports slow or failed completions as exceptions.
 */
package com.talvario.sdk.cms;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.talvario.sdk.cms.types.CmtWaitException;
import com.talvario.sdk.cms.types.LatLngFence;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.location.ActivityConversionInfo;
import com.huawei.hms.location.ActivityConversionRequest;
import com.huawei.hms.location.ActivityIdentification;
import com.huawei.hms.location.ActivityIdentificationService;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceRequest;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

public class HmsProvider implements ServiceProvider {

    private static final String TAG = "HmsProvider";

    /**
     * Bridges one HMS Task to a blocking call: onComplete stores the result or exception under
     * lock and counts the latch down, and await then waits on that latch and returns or rethrows
     * what was stored. With the default latch, whose count is one, a single completion releases
     * the waiter.
     */
    static class HmsOnCompleteListener<T> implements OnCompleteListener<T> {
        public final String name;
        public final CountDownLatch latch;
        /**
         * Guards exception and result, which onComplete writes and the waiting thread reads.
         */
        public final Object lock = new Object();
        public Exception exception = null;
        public T result;

        /**
         * Accepts a latch made by the caller; await then returns only once that latch reaches zero
         * or the ten-second wait ends.
         */
        public HmsOnCompleteListener(String name, CountDownLatch test) {
            this.name = name;
            this.latch = test;
        }

        public HmsOnCompleteListener(String name) {
            this.name = name;
            latch = new CountDownLatch(1);
        }

        public Exception getEx() {
            synchronized (lock) {
                return exception;
            }
        }

        public void setEx(Exception e) {
            synchronized (lock) {
                exception = e;
            }
        }

        public T getResult() {
            synchronized (lock) {
                return result;
            }
        }


        public void setResult(T result) {
            synchronized (lock) {
                this.result = result;
            }
        }

        @SneakyThrows
        public T await() {
            long t0 = SystemClock.elapsedRealtime();
            try {
                latch.await(10, TimeUnit.SECONDS);
                long delay = SystemClock.elapsedRealtime() - t0;
                if (delay > CmsProvider.LONG_LOCAL_DELAY) {
                    throw new CmtWaitException(name, delay);
                } else if (delay > CmsProvider.SHORT_LOCAL_DELAY) {
                    Log.w(TAG, name + " delay=" + delay);
                }
            } catch (InterruptedException e) {
                throw e;
            }
            // rethrow a failure reported by onComplete()
            synchronized (lock) {
                if (exception != null) {
                    throw exception;
                }
            }
            // A successful Void task stores null, so the request and remove methods get null back
            // and rely only on nothing being thrown.
            synchronized (lock) {
                return result;
            }
        }

        @Override
        public void onComplete(Task<T> task) {
            // The result or exception is stored before countDown, so the waiting thread finds it
            // when its latch wait returns.
            if (task.isSuccessful()) {
                String msg = name + " succeeded";
                setResult(task.getResult());
            } else {
                Exception ex = task.getException();
                setEx(ex);
            }
            latch.countDown();
        }
    }

    /**
     * Only keeps the context; each operation looks up its HMS service from it on every call.
     */
    public HmsProvider(Context context) {
        this.context = context;
    }

    /**
     * Passes period unchanged to createActivityIdentificationUpdates and blocks until HMS confirms
     * the registration or await throws.
     */
    @Override
    public void requestUserActivity(long period) {
        HmsOnCompleteListener<Void> listener = new HmsOnCompleteListener<>("requestUserActivity");
        PendingIntent pendingIntent = userActivityPendingIntent();
        ActivityIdentificationService ais = ActivityIdentification.getService(context);
        ais.createActivityIdentificationUpdates(period, pendingIntent)
                .addOnCompleteListener(listener);
        listener.await();
    }

    /**
     * Shared by requestUserActivity and removeUserActivity, so removal targets the same
     * PendingIntent that registration used.
     */
    private PendingIntent userActivityPendingIntent() {
        return PendingIntent.getBroadcast(context, 0, createActionIntent("com.talvario.cmsx.action.ACTION_USER_ACTIVITY"),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds an explicit intent that names HmsReceiver by class name in the app's own package;
     * because every PendingIntent here uses request code 0, the action is what keeps the update
     * kinds apart.
     */
    private Intent createActionIntent(String action) {
        ComponentName componentName = new ComponentName(context.getPackageName(), "com.talvario.sdk.cmsx.HmsReceiver");
        Intent intent = new Intent().setComponent(componentName);
        intent.setAction(action);
        return intent;
    }

    /**
     * Used for PendingIntents, for the service lookups and for the package name of the receiver
     * component.
     */
    public final Context context;

    @Override
    public void removeUserActivity() {
        HmsOnCompleteListener<Void> listener = new HmsOnCompleteListener<>("removeUserActivity");
        PendingIntent pendingIntent = userActivityPendingIntent();
        ActivityIdentificationService ais = ActivityIdentification.getService(context);
        ais.deleteActivityIdentificationUpdates(pendingIntent)
                .addOnCompleteListener(listener);
        listener.await();
    }

    /**
     * Registers the conversions listed by activityConversions, delivered as
     * ACTION_USER_ACTIVITY_TRANSITION broadcasts.
     */
    @Override
    public void requestUserActivityTransitions(boolean recordBicycleTrips) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, createActionIntent("com.talvario.cmsx.action.ACTION_USER_ACTIVITY_TRANSITION"),
                PendingIntent.FLAG_UPDATE_CURRENT);

        ActivityConversionRequest request = new ActivityConversionRequest();
        request.setActivityConversions(activityConversions(recordBicycleTrips));

        HmsOnCompleteListener<Void> listener = new HmsOnCompleteListener<>("requestUserActivityTransitions");
        ActivityIdentification.getService(context)
                .createActivityConversionUpdates(request, pendingIntent)
                .addOnCompleteListener(listener);
        listener.await();
    }

    /**
     * Uses the same action and request code as requestUserActivityTransitions, so
     * removeUserActivityTransitions passes a matching PendingIntent for either registration.
     */
    @Override
    public void requestUserActivityTransitionsStillness() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, createActionIntent("com.talvario.cmsx.action.ACTION_USER_ACTIVITY_TRANSITION"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        ActivityConversionRequest request = new ActivityConversionRequest();
        List<ActivityConversionInfo> activityConversionList = new ArrayList<>();
        // activity 103 (still), conversion 0 = enter, 1 = exit
        activityConversionList.add(new ActivityConversionInfo(103, 0));
        activityConversionList.add(new ActivityConversionInfo(103, 1));
        request.setActivityConversions(activityConversionList);
        HmsOnCompleteListener<Void> listener = new HmsOnCompleteListener<>("requestUserActivityTransitionsStillness");
        ActivityIdentification.getService(context)
                .createActivityConversionUpdates(request, pendingIntent)
                .addOnCompleteListener(listener);
        listener.await();
    }

    @Override
    public void removeUserActivityTransitions() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, createActionIntent("com.talvario.cmsx.action.ACTION_USER_ACTIVITY_TRANSITION"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        HmsOnCompleteListener<Void> listener = new HmsOnCompleteListener<>("removeUserActivityTransitions");
        ActivityIdentification.getService(context)
                .deleteActivityConversionUpdates(pendingIntent)
                .addOnCompleteListener(listener);
        listener.await();
    }

    /**
     * Builds a LocationRequest with priority 102 and the given intervals and displacement.
     * expirationDuration is applied only when positive, so 0 or a negative value leaves the
     * LocationRequest default in place.
     */
    @Override
    public void requestLocationUpdates(long interval, long fastestInterval, float smallestDisplacement, long expirationDuration) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, createActionIntent("com.talvario.cmsx.action.ACTION_LOCATION"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        HmsOnCompleteListener<Void>  listener = new HmsOnCompleteListener<>("requestLocationUpdates");
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(102)
                .setFastestInterval(fastestInterval)
                .setSmallestDisplacement(smallestDisplacement)
                .setInterval(interval);
        if (expirationDuration > 0) {
            locationRequest.setExpirationDuration(expirationDuration);
        }

        FusedLocationProviderClient flc = LocationServices.getFusedLocationProviderClient(context);
        flc.requestLocationUpdates(locationRequest, pendingIntent).addOnCompleteListener(listener);
        listener.await();
    }

    @Override
    public void removeLocationUpdates() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, createActionIntent("com.talvario.cmsx.action.ACTION_LOCATION"), PendingIntent.FLAG_UPDATE_CURRENT);
        HmsOnCompleteListener<Void>  listener = new HmsOnCompleteListener<>("removeLocationUpdates");
        FusedLocationProviderClient flc = LocationServices.getFusedLocationProviderClient(context);
        flc.removeLocationUpdates(pendingIntent)
                .addOnCompleteListener(listener);
        listener.await();
    }

    /**
     * Deletes by PendingIntent, and every geofence shares that one intent, so all geofences
     * created by createGeofence are removed together.
     */
    @Override
    public void removeGeofences() {
        PendingIntent pendingIntent = geofencePendingIntent(context);
        HmsOnCompleteListener<Void> listener = new HmsOnCompleteListener<>("removeGeofences");
        LocationServices.getGeofenceService(context)
                .deleteGeofenceList(pendingIntent)
                .addOnCompleteListener(listener);
        listener.await();
    }

    /**
     * Registers one round fence of radius 125.0 around geofence.lat and geofence.lon, identified
     * by geofence.name, with the given conversion flags. The fence never expires, and its
     * notification interval is five minutes, which TimeUnit gives as 300000 ms and which fits in
     * an int.
     */
    @Override
    public void createGeofence(LatLngFence geofence, int geofenceTransitionFlags) {
        GeofenceRequest.Builder builder = new GeofenceRequest.Builder();
        Geofence.Builder geoBuilder = new Geofence.Builder()
                .setUniqueId(geofence.name)
                .setValidContinueTime(-1L) // never expires
                .setRoundArea(geofence.lat, geofence.lon, 125.0F);
        geoBuilder.setConversions(geofenceTransitionFlags);

        geoBuilder.setNotificationInterval((int) TimeUnit.MINUTES.toMillis(5));

        Geofence hmsGeofence = geoBuilder.build();
        List<Geofence> geofences = new ArrayList<>();
        geofences.add(hmsGeofence);
        builder.createGeofenceList(geofences);
        // The initial conversion is 2 only when the flags are exactly 2; any other value,
        // including a combination that contains 2 such as 3, gives 1.
        builder.setInitConversions(geofenceTransitionFlags != 2 ? 1 : 2);
        GeofenceRequest gfr = builder.build();

        PendingIntent pendingIntent = geofencePendingIntent(context);

        HmsOnCompleteListener<Void> listener = new HmsOnCompleteListener<>("createGeofence");

        LocationServices.getGeofenceService(context).createGeofenceList(gfr, pendingIntent)
                .addOnCompleteListener(listener);
        listener.await();
    }

    /**
     * The context parameter is used only by getBroadcast; the receiver component still takes its
     * package from the field through createActionIntent.
     */
    private PendingIntent geofencePendingIntent(Context context) {
        // reuse the geofence intent for all geofences
        Intent intent = createActionIntent("com.talvario.cmsx.action.ACTION_GEOFENCE");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns whatever the Task reported, which is null when no result was stored.
     */
    @Override
    public Location getLastLocation() {
        HmsOnCompleteListener<Location>  listener = new HmsOnCompleteListener<>("getLastLocation");
        LocationServices.getFusedLocationProviderClient(context).getLastLocation()
                .addOnCompleteListener(listener);
        return listener.await();
    }

    /**
     * A fixed value returned without querying HMS.
     */
    @Override
    public int getVersionCode() {
        return 40004300;
    }

    /**
     * Returns the HMS error string for the availability check; any exception during the check
     * yields the fixed text HUAWEI_MOBILE_SERVICES_UNAVAILABLE instead.
     */
    @Override
    public String getStatus() {
        try {
            HuaweiApiAvailability mApiAvailability = HuaweiApiAvailability.getInstance();
            int result = mApiAvailability.isHuaweiMobileServicesAvailable(context);
            return mApiAvailability.getErrorString(result);

        } catch (Exception e) {
            return "HUAWEI_MOBILE_SERVICES_UNAVAILABLE";
        }
    }


    /**
     * Activity conversions to request: enter and exit of activity 100 (vehicle),
     * plus enter and exit of activity 101 (bicycle) when the flag is set.
     */
    private List<ActivityConversionInfo> activityConversions(boolean recordBicycleTrips) {
        List<ActivityConversionInfo> activityConversionList = new ArrayList<>();
        activityConversionList.add(new ActivityConversionInfo(100, 0));
        activityConversionList.add(new ActivityConversionInfo(100, 1));

        // Without the flag the list has two entries; with it, four.
        if (recordBicycleTrips) {
            activityConversionList.add(new ActivityConversionInfo(101, 0));
            activityConversionList.add(new ActivityConversionInfo(101, 1));
        }

        return activityConversionList;
    }
}
