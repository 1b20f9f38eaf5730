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

import app.transition.N;

import com.talvario.sdk.cms.types.CmtWaitException;
import com.talvario.sdk.cms.types.LatLngFence;
import com.google.android.gms.internal.location.zzba;
import com.google.android.gms.internal.location.zzbe;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;

import d.e.a.b.f.a.a.p;
import d.e.a.b.f.a.a.s;
import d.e.a.b.f.a.b_2;
import d.e.a.b.j.D;
import d.e.a.b.j.E;
import d.e.a.b.j.G;
import d.e.a.b.j.a_2;
import d.e.a.b.j.c_2;
import d.e.a.b.j.g_2;
import d.e.a.b.j.j_2;
import d.e.a.b.j.l_2;
import d.e.a.b.j.m_2;
import d.e.a.b.o.h_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * ServiceProvider backed by Google Play services. Each operation blocks the calling thread until
 * its task completes or about 10 seconds pass, and failures from the task are rethrown.
 */
public class GmsProvider implements ServiceProvider {
    private final static String TAG = "GmsProvider";

    public final Context context;

    public GmsProvider(Context context) {
        this.context = context;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void createGeofence(LatLngFence fence, int initialTrigger) {
        List<zzbe> geofences = new ArrayList<>();
        String requestId = fence.name;
        N.a((Object) requestId, (Object) "Request ID can't be set to null");
        double lat = fence.lat;
        double lon = fence.lon;
        // These bounds are false for NaN as well as for values outside [-90, 90] and [-180, 180].
        N.a(!(lat < -90.0) && lat <= 90.0,
                (Object) new StringBuilder(42).append("Invalid latitude: ").append(lat).toString());
        N.a(!(lon < -180.0) && lon <= 180.0,
                (Object) new StringBuilder(43).append("Invalid longitude: ").append(lon).toString());
        N.a(true, (Object) new StringBuilder(31).append("Invalid radius: ").append(125.0F).toString());
        // Five minutes is 300,000 ms, which fits in an int.
        int responsiveness = (int) TimeUnit.MINUTES.toMillis(5L);
        if (requestId == null) {
            throw new IllegalArgumentException("Request ID not set.");
        }
        // A value of 0, or any value with bit 4 set, is rejected before any request is sent.
        if (initialTrigger == 0) {
            throw new IllegalArgumentException("Transitions types not set.");
        }
        if ((initialTrigger & 4) != 0) {
            throw new IllegalArgumentException("Non-negative loitering delay needs to be set when transition types include GEOFENCE_TRANSITION_DWELLING.");
        }
        if (-1L == Long.MIN_VALUE) {
            throw new IllegalArgumentException("Expiration not set.");
        }
        if (responsiveness < 0) {
            throw new IllegalArgumentException("Notification responsiveness should be nonnegative.");
        }
        // circular fence of 125 m that never expires
        zzbe geofence = new zzbe(requestId, initialTrigger, (short) 1, lat, lon, 125.0F, -1L, responsiveness, -1);
        N.a((Object) geofence, (Object) "geofence can't be null.");
        N.a(true, (Object) "Geofence must be created using Geofence.Builder.");
        geofences.add(geofence);
        N.a(!geofences.isEmpty(), (Object) "No geofence has been added to this request.");
        GeofencingRequest request = new GeofencingRequest(geofences, 5, "", null);
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("createGeofence");
        b_2 geofencingClient = g_2.b(context);
        PendingIntent pi = geofencePendingIntent();
        GeofencingRequest clientRequest = request.a(geofencingClient.b_4);
        s.a_2 callBuilder = new s.a_2<>();
        callBuilder.a = new l_2(clientRequest, pi);
        callBuilder.d = 2424;
        geofencingClient.a(1, callBuilder.a()).a(completeListener);
        completeListener.await();
    }

    @SuppressLint("MissingPermission")
    @Override
    public Location getLastLocation() {
        GmsOnCompleteListener<Location> completeListener = new GmsOnCompleteListener<>("getLastLocation");
        c_2 locationClient = g_2.a(context);
        s.a_2 callBuilder = new s.a_2<>();
        callBuilder.a = new d.e.a.b.j.T(locationClient);
        callBuilder.d = 2414;
        locationClient.a(0, callBuilder.a()).a(completeListener);
        return completeListener.await();
    }

    /**
     * Any exception from the availability lookup is reported as GOOGLE_PLAY_SERVICES_UNAVAILABLE
     * instead of propagating.
     */
    @Override
    public String getStatus() {
        try {
            d.e.a.b.f.c_2 availability = d.e.a.b.f.c_2.c;
            return availability.a(availability.c(context));
        } catch (Exception e) {
            return "GOOGLE_PLAY_SERVICES_UNAVAILABLE";
        }
    }

    @Override
    public int getVersionCode() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void removeGeofences() {
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("removeGeofences");
        b_2 geofencingClient = g_2.b(context);
        PendingIntent pi = geofencePendingIntent();
        s.a_2 callBuilder = new s.a_2<>();
        callBuilder.a = new m_2(pi);
        callBuilder.d = 2425;
        geofencingClient.a(1, callBuilder.a()).a(completeListener);
        completeListener.await();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void removeLocationUpdates() {
        // This must match the intent used in requestLocationUpdates so the removal targets that
        // registration.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, receiverIntent("com.talvario.cmsx.action.ACTION_LOCATION"), PendingIntent.FLAG_CANCEL_CURRENT);
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("removeLocationUpdates");
        b_2 locationClient = g_2.a(context);
        s.a_2 callBuilder = new s.a_2<>();
        callBuilder.a = new j_2(pi);
        callBuilder.d = 2418;
        locationClient.a(1, callBuilder.a()).a(completeListener);
        completeListener.await();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void removeUserActivity() {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, receiverIntent("com.talvario.cmsx.action.ACTION_USER_ACTIVITY"), PendingIntent.FLAG_CANCEL_CURRENT);
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("removeUserActivityRequests");
        b_2 activityClient = a_2.a(context);
        s.a_2 callBuilder = new s.a_2<>();
        callBuilder.a = new E(pi);
        callBuilder.d = 2402;
        activityClient.a(1, callBuilder.a()).a(completeListener);
        completeListener.await();
    }

    @Override
    public void removeUserActivityTransitions() {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, receiverIntent("com.talvario.cmsx.action.ACTION_USER_ACTIVITY_TRANSITION"), PendingIntent.FLAG_CANCEL_CURRENT);
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("removeUserActivityTransitions");
        b_2 activityClient = a_2.a(context);
        s.a_2 callBuilder = new s.a_2<>();
        callBuilder.a = new G(pi);
        callBuilder.d = 2406;
        activityClient.a(1, callBuilder.a()).a(completeListener);
        completeListener.await();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void requestLocationUpdates(long intervalMsec, long minIntervalMsec, float minDisplacement, long maxFutureMsec) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, receiverIntent("com.talvario.cmsx.action.ACTION_LOCATION"), PendingIntent.FLAG_CANCEL_CURRENT);
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("requestLocationUpdates");
        LocationRequest request = new LocationRequest();
        request.i = true;
        // balanced power accuracy
        request.a = 102;
        LocationRequest.a(minIntervalMsec);
        request.d_5 = true;
        request.c = minIntervalMsec;
        // A negative displacement throws before anything is registered, although the PendingIntent
        // above has already been created.
        if (minDisplacement < 0.0F) {
            throw new IllegalArgumentException(new StringBuilder(37).append("invalid displacement: ").append(minDisplacement)
                    .toString());
        }
        request.g = minDisplacement;
        LocationRequest.a(intervalMsec);
        request.b_4 = intervalMsec;
        if (!request.d_5) {
            request.c = (long) (intervalMsec / 6.0);
        }
        // expiration time, clamped against overflow
        if (maxFutureMsec > 0L) {
            long now = SystemClock.elapsedRealtime();
            long expiration = Long.MAX_VALUE;
            if (maxFutureMsec <= Long.MAX_VALUE - now) {
                expiration = maxFutureMsec + now;
            }
            request.e = expiration;
            if (expiration < 0L) {
                request.e = 0L;
            }
        }
        c_2 locationClient = g_2.a(context);
        zzba internalRequest = new zzba(request, zzba.a, null, false, false, false, null, false, false, null, Long.MAX_VALUE);
        s.a_2 callBuilder = new s.a_2<>();
        callBuilder.a = (p<d.e.a.b.i.g.s, h_2>) (client, taskSource) -> locationClient.a(internalRequest, pi, client, taskSource);
        callBuilder.d = 2417;
        locationClient.a(1, callBuilder.a()).a(completeListener);
        completeListener.await();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void requestUserActivity(long intervalMsec) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, receiverIntent("com.talvario.cmsx.action.ACTION_USER_ACTIVITY"), PendingIntent.FLAG_CANCEL_CURRENT);
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("updateUserActivityRequests");
        b_2 activityClient = a_2.a(context);
        s.a_2 callBuilder = new s.a_2<>();
        callBuilder.a = new D(intervalMsec, pi);
        callBuilder.d = 2401;
        activityClient.a(1, callBuilder.a()).a(completeListener);
        completeListener.await();
    }

    @Override
    public void requestUserActivityTransitions(boolean autoResumeEnabled) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, receiverIntent("com.talvario.cmsx.action.ACTION_USER_ACTIVITY_TRANSITION"), PendingIntent.FLAG_CANCEL_CURRENT);
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("requestUserActivityTransitions");

        // This shares its action string with requestUserActivityTransitionsStillness, so both
        // register through equal PendingIntents, and removeUserActivityTransitions removes either.
        a_2.a(context).a(new ActivityTransitionRequest(activityTransitions(autoResumeEnabled), null, null, null), pi).a(completeListener);
        completeListener.await();
    }


    @Override
    public void requestUserActivityTransitionsStillness() {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, receiverIntent("com.talvario.cmsx.action.ACTION_USER_ACTIVITY_TRANSITION"), PendingIntent.FLAG_CANCEL_CURRENT);
        GmsOnCompleteListener<Void> completeListener = new GmsOnCompleteListener<>("requestUserActivityTransitionsStillness");
        List<ActivityTransition> transitions = new ArrayList<>();
        // still (3): enter (0) and exit (1)
        ActivityTransition.a(0);
        N.b(true, "Activity type not set.");
        N.b(true, "Activity transition type not set.");
        transitions.add(new ActivityTransition(3, 0));
        ActivityTransition.a(1);
        N.b(true, "Activity type not set.");
        N.b(true, "Activity transition type not set.");
        transitions.add(new ActivityTransition(3, 1));
        a_2.a(context).a(new ActivityTransitionRequest(transitions, null, null, null), pi).a(completeListener);
        completeListener.await();
    }


    /**
     * Vehicle enter and exit are always requested; bicycle enter and exit are added only when
     * withResume is true. Each activity's enter is listed before its exit.
     */
    private List<ActivityTransition> activityTransitions(boolean withResume) {
        List<ActivityTransition> transitions = new ArrayList<>();
        // in vehicle (0): enter (0) and exit (1)
        ActivityTransition.a(0);
        N.b(true, "Activity type not set.");
        N.b(true, "Activity transition type not set.");
        transitions.add(new ActivityTransition(0, 0));
        ActivityTransition.a(1);
        N.b(true, "Activity type not set.");
        N.b(true, "Activity transition type not set.");
        transitions.add(new ActivityTransition(0, 1));
        if (withResume) {
            // on bicycle (1): enter (0) and exit (1)
            ActivityTransition.a(0);
            N.b(true, "Activity type not set.");
            N.b(true, "Activity transition type not set.");
            transitions.add(new ActivityTransition(1, 0));
            ActivityTransition.a(1);
            N.b(true, "Activity type not set.");
            N.b(true, "Activity transition type not set.");
            transitions.add(new ActivityTransition(1, 1));
        }
        return transitions;
    }


    /**
     * The explicit component plus action, together with request code 0, is what makes
     * PendingIntents equal. Each remove method must build the identical intent to match the one
     * used when registering.
     */
    private Intent receiverIntent(String action) {
        ComponentName cn = new ComponentName(context.getPackageName(), "com.talvario.sdk.cmsx.GmsReceiver");
        Intent intent = new Intent().setComponent(cn);
        intent.setAction(action);
        return intent;
    }

    /**
     * Create and remove both use this same intent. FLAG_UPDATE_CURRENT keeps any existing
     * PendingIntent for it rather than cancelling it.
     */
    private PendingIntent geofencePendingIntent() {
        return PendingIntent.getBroadcast(context, 0,
                receiverIntent("com.talvario.cmsx.action.ACTION_GEOFENCE"),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * One-shot bridge from an asynchronous task to a blocking call. The default latch has a count
     * of 1, so a second await returns at once with the first outcome.
     */
    static class GmsOnCompleteListener<T> implements d.e.a.b.o.c_2<T> {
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
         * With a shared latch, await returns only once every holder has counted down, which may be
         * before or after this listener's own callback.
         */
        public GmsOnCompleteListener(String name, CountDownLatch latch) {
            this.name = name;
            this.latch = latch;
        }

        /**
         * Result or exception is stored under the lock before countDown, so a thread released from
         * await always sees the value written here.
         */
        @Override
        public void onComplete(d.e.a.b.o.g_2<T> task) {
            if (task.d()) {
                String message = name + " succeeded";
                setResult(task.b());
            } else {
                Exception ex = task.a();
                setEx(ex);
            }
            latch.countDown();
        }

        /**
         * Blocks for at most 10 seconds. The elapsed time is measured whether or not the latch was
         * released, so a timeout with no callback still falls through to the delay checks and then
         * returns the current result, null if onComplete never ran. SneakyThrows lets the checked
         * exceptions below escape without a throws clause.
         */
        @SneakyThrows
        public T await() {
            // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes cannot
            // skew the measured delay.
            long now = SystemClock.elapsedRealtime();
            try {
                latch.await(10, TimeUnit.SECONDS);
                long delay = SystemClock.elapsedRealtime() - now;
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

            // A recorded failure takes precedence over any result, and it is rethrown to the
            // caller as is.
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
