/*
 * Wraps Google Play services location, geofencing and activity-recognition clients behind the
 * ServiceProvider methods, plus status and version lookups. Each request or removal builds a
 * broadcast PendingIntent aimed at one receiver component in the host package, told apart only by
 * its action string. It hands that PendingIntent to the matching client and blocks on a
 * GmsOnCompleteListener until the Task completes or ten seconds pass. A removal only takes effect
 * when its PendingIntent matches the registered one, so each pair uses the same request code 0,
 * component and action. Task failures are rethrown to the caller, and slow completions either
 * throw CmtWaitException or log a warning.
 */
package com.talvario.sdk.cms;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.talvario.sdk.cms.types.CmtWaitException;
import com.talvario.sdk.cms.types.LatLngFence;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

public class GmsProvider implements ServiceProvider {
    private final static String TAG = "GmsProvider";

    public final Context context;

    /**
     * The context is kept for the lifetime of the provider and supplies the Play services clients,
     * the package manager and the package name used in every receiver intent.
     */
    public GmsProvider(Context context) {
        this.context = context;
    }

    /**
     * The fence name becomes the geofence request id, and initialTrigger is passed straight
     * through as the transition-type mask. The responsiveness value is five minutes, 300000 ms,
     * which fits in an int. The caller's thread blocks until the add completes.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void createGeofence(LatLngFence fence, int initialTrigger) {
        // circular fence of 125 m that never expires
        GeofencingRequest request = new GeofencingRequest.Builder().addGeofence(new Geofence.Builder().setRequestId(fence.name)
                .setCircularRegion(fence.lat, fence.lon, 125.0F).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(initialTrigger).setNotificationResponsiveness((int) TimeUnit.MINUTES.toMillis(5L))
                .build()).build();
        // The listener is created before the Task is started so it can be attached to it at once.
        // await then rethrows any failure from the add.
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("createGeofence");
        PendingIntent pi = geofencePendingIntent();
        LocationServices.getGeofencingClient(context).addGeofences(request, pi).addOnCompleteListener(completeListener);
        completeListener.await();
    }

    /**
     * Returns whatever the fused provider reports as its cached fix. When the Task succeeds
     * without a known location this is null.
     */
    @SuppressLint("MissingPermission")
    @Override
    public Location getLastLocation() {
        GmsOnCompleteListener<Location> completeListener = new GmsOnCompleteListener<>("getLastLocation");
        LocationServices.getFusedLocationProviderClient(context).getLastLocation().addOnCompleteListener(completeListener);
        return completeListener.await();
    }

    /**
     * Maps the Play services availability code to its readable name, for example SUCCESS when the
     * services are usable. Any exception during the lookup becomes the fixed unavailable string
     * instead of propagating.
     */
    @Override
    public String getStatus() {
        try {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            return availability.getErrorString(availability.isGooglePlayServicesAvailable(context));
        } catch (Exception e) {
            return "GOOGLE_PLAY_SERVICES_UNAVAILABLE";
        }
    }

    /**
     * Reads the installed version of the Play services package. It returns -1 when that package is
     * not installed.
     */
    @Override
    public int getVersionCode() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Removes every geofence registered through the shared geofence PendingIntent, not a single
     * named fence.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void removeGeofences() {
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("removeGeofences");
        PendingIntent pi = geofencePendingIntent();
        LocationServices.getGeofencingClient(context).removeGeofences(pi).addOnCompleteListener(completeListener);
        completeListener.await();
    }

    /**
     * Rebuilds a PendingIntent with the same request code, component and action as the one used by
     * requestLocationUpdates. Matching ignores flags, so FLAG_UPDATE_CURRENT here still finds the
     * registered intent.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void removeLocationUpdates() {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, receiverIntent("com.talvario.cmsx.action.ACTION_LOCATION"), PendingIntent.FLAG_UPDATE_CURRENT);
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("removeLocationUpdates");
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(pi).addOnCompleteListener(completeListener);
        completeListener.await();
    }

    /**
     * Uses the same action as requestUserActivity, so it cancels those periodic activity updates.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void removeUserActivity() {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, receiverIntent("com.talvario.cmsx.action.ACTION_USER_ACTIVITY"), PendingIntent.FLAG_UPDATE_CURRENT);
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("removeUserActivityRequests");
        ActivityRecognition.getClient(context).removeActivityUpdates(pi).addOnCompleteListener(completeListener);
        completeListener.await();
    }

    /**
     * This one PendingIntent matches both requestUserActivityTransitions and
     * requestUserActivityTransitionsStillness, since both register under the same action.
     */
    @Override
    public void removeUserActivityTransitions() {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, receiverIntent("com.talvario.cmsx.action.ACTION_USER_ACTIVITY_TRANSITION"), PendingIntent.FLAG_UPDATE_CURRENT);
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("removeUserActivityTransitions");
        ActivityRecognition.getClient(context).removeActivityTransitionUpdates(pi).addOnCompleteListener(completeListener);
        completeListener.await();
    }

    /**
     * FLAG_CANCEL_CURRENT discards any existing PendingIntent with this identity and creates a
     * fresh one for the new request. intervalMsec is the desired rate, minIntervalMsec the fastest
     * rate accepted, and minDisplacement the distance in metres below which updates are held back.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void requestLocationUpdates(long intervalMsec, long minIntervalMsec, float minDisplacement, long maxFutureMsec) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, receiverIntent("com.talvario.cmsx.action.ACTION_LOCATION"), PendingIntent.FLAG_CANCEL_CURRENT);
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("requestLocationUpdates");
        // balanced power accuracy
        LocationRequest request = new LocationRequest().setWaitForAccurateLocation(true).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setFastestInterval(minIntervalMsec).setSmallestDisplacement(minDisplacement).setInterval(intervalMsec);
        // A maxFutureMsec of zero or less leaves the request without an expiration, so updates
        // continue until removeLocationUpdates is called. For example, 3600000 makes them stop
        // after one hour.
        if (maxFutureMsec > 0L) {
            request.setExpirationDuration(maxFutureMsec);
        }
        LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(request, pi).addOnCompleteListener(completeListener);
        completeListener.await();
    }

    /**
     * intervalMsec is the requested detection interval passed to the activity-recognition client.
     * The caller blocks until registration completes.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void requestUserActivity(long intervalMsec) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, receiverIntent("com.talvario.cmsx.action.ACTION_USER_ACTIVITY"), PendingIntent.FLAG_CANCEL_CURRENT);
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("updateUserActivityRequests");
        ActivityRecognition.getClient(context).requestActivityUpdates(intervalMsec, pi).addOnCompleteListener(completeListener);
        completeListener.await();
    }

    /**
     * Builds the transition list through activityTransitions, so vehicle enter and exit events are
     * always included. Bicycle events are added only on request.
     */
    @Override
    public void requestUserActivityTransitions(boolean recordBicycleTrips) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, receiverIntent("com.talvario.cmsx.action.ACTION_USER_ACTIVITY_TRANSITION"), PendingIntent.FLAG_CANCEL_CURRENT);
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("requestUserActivityTransitions");

        ActivityRecognition.getClient(context).requestActivityTransitionUpdates(new ActivityTransitionRequest(activityTransitions(recordBicycleTrips)), pi).addOnCompleteListener(completeListener);
        completeListener.await();
    }


    /**
     * Shares its action, and so its PendingIntent identity, with requestUserActivityTransitions.
     * Its events therefore arrive at the same receiver under the same action.
     */
    @Override
    public void requestUserActivityTransitionsStillness() {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, receiverIntent("com.talvario.cmsx.action.ACTION_USER_ACTIVITY_TRANSITION"), PendingIntent.FLAG_CANCEL_CURRENT);
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("requestUserActivityTransitionsStillness");
        List<ActivityTransition> transitions = new ArrayList<>();
        // still (3): enter (0) and exit (1)
        transitions.add(new ActivityTransition.Builder().setActivityType(3).setActivityTransition(0).build());
        transitions.add(new ActivityTransition.Builder().setActivityType(3).setActivityTransition(1).build());
        ActivityRecognition.getClient(context).requestActivityTransitionUpdates(new ActivityTransitionRequest(transitions), pi).addOnCompleteListener(completeListener);
        completeListener.await();
    }


    /**
     * Vehicle enter and exit are always requested; bicycle enter and exit are added only when
     * recordBicycleTrips is true. Each activity's enter is listed before its exit.
     */
    private List<ActivityTransition> activityTransitions(boolean recordBicycleTrips) {
        List<ActivityTransition> transitions = new ArrayList<>();
        // in vehicle (0): enter (0) and exit (1)
        transitions.add(new ActivityTransition.Builder().setActivityType(0).setActivityTransition(0).build());
        transitions.add(new ActivityTransition.Builder().setActivityType(0).setActivityTransition(1).build());
        if (recordBicycleTrips) {
            // on bicycle (1): enter (0) and exit (1)
            transitions.add(new ActivityTransition.Builder().setActivityType(1).setActivityTransition(0).build());
            transitions.add(new ActivityTransition.Builder().setActivityType(1).setActivityTransition(1).build());
        }
        return transitions;
    }


    /**
     * The intent is explicit, naming a fixed receiver class inside the host package, so the
     * broadcast reaches only that component. The action is the only part that differs between
     * callers.
     */
    private Intent receiverIntent(String action) {
        ComponentName cn = new ComponentName(context.getPackageName(), "com.talvario.sdk.cmsx.GmsReceiver");
        Intent intent = new Intent().setComponent(cn);
        intent.setAction(action);
        return intent;
    }

    /**
     * Both createGeofence and removeGeofences call this helper, so the intent used for removal
     * always matches the one used to add. FLAG_UPDATE_CURRENT keeps an existing PendingIntent
     * instead of replacing it.
     */
    private PendingIntent geofencePendingIntent() {
        return PendingIntent.getBroadcast(context, 0,
                receiverIntent("com.talvario.cmsx.action.ACTION_GEOFENCE"),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Turns an asynchronous Task into a blocking call: onComplete stores the result or the
     * exception and counts down the latch, and await waits on it. All fields written by the
     * callback are guarded by lock.
     */
    static class GmsOnCompleteListener<T> implements OnCompleteListener<T> {
        public final String name;
        public final Object lock = new Object();
        public final CountDownLatch latch;
        public T result;
        public Exception ex = null;

        public GmsOnCompleteListener(String name) {
            this.name = name;
            this.latch = new CountDownLatch(1);
        }

        /**
         * Lets several listeners share one caller-supplied latch. Each completion counts it down
         * once, so a latch created with count n waits for n tasks.
         */
        public GmsOnCompleteListener(String name, CountDownLatch latch) {
            this.name = name;
            this.latch = latch;
        }

        @Override
        public void onComplete(Task<T> task) {
            // Exactly one of result or ex is set for each completion. On success ex stays null,
            // which await treats as success.
            if (task.isSuccessful()) {
                String message = name + " succeeded";
                setResult(task.getResult());
            } else {
                Exception ex = task.getException();
                setEx(ex);
            }
            // Counted down only after the outcome is stored, so a thread leaving await already
            // sees result or ex.
            latch.countDown();
        }

        @SneakyThrows
        public T await() {
            // elapsedRealtime is monotonic, so wall-clock changes cannot distort the measured
            // delay.
            long now = SystemClock.elapsedRealtime();
            try {
                latch.await(10, TimeUnit.SECONDS);
                long delay = SystemClock.elapsedRealtime() - now;
                // The long threshold is checked first so a severe delay throws rather than only
                // logging. After a ten-second timeout, a delay not above LONG_LOCAL_DELAY falls
                // through and returns whatever result is set, which is null if the task has not
                // completed.
                if (delay > CmsProvider.LONG_LOCAL_DELAY) {
                    throw new CmtWaitException(name, delay);
                } else if (delay > CmsProvider.SHORT_LOCAL_DELAY) {
                    Log.w(TAG, "" + name + " delay=" + delay);
                }
            } catch (InterruptedException e) {
                // Normally, an InterruptedException won't happen, but if it does, then
                // we can re-throw it.
                throw e;
            }

            // The stored failure is rethrown unchanged, so callers see the Play services exception
            // type rather than a wrapper.
            synchronized(lock) {
                if (ex != null) {
                    throw ex;
                }
            }

            synchronized (lock) {
                return result;
            }
        }

        public Exception getEx() {
            synchronized (lock) {
                return ex;
            }
        }

        public void setEx(Exception ex) {
            synchronized (lock) {
                this.ex = ex;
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
    }
}
