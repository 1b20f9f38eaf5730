/*
 * Runs the GPS and network location listeners for trip recording, tracks per-trip fix statistics,
 * and raises device events for mock locations or GPS failure when a trip stops. Each listener
 * stays on until the later of two shared deadlines, the alert end and the GPS burst end. A
 * watchdog posted on the main-thread handler enforces that limit. Fixes arrive as local broadcasts
 * and are routed by their gps flag into onGpsLocation or onNetlocLocation, which count them in the
 * open Trip and cache them as the last known location. tripLock guards the trip and both
 * deadlines, and locationLock guards the cached locations. Starting and stopping the listeners
 * always happens on the main looper; other threads post the work and block on a latch until it
 * runs.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.text.TextHelper;

import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.ConcurrentUtils;
import com.talvario.sdk.util.PermissionUtils;

import java.util.concurrent.CountDownLatch;

public class CmtLocationManager {

    private static final String TAG = "CmtLocationManager";

    /**
     * Process-wide singleton, assigned only by the synchronized get methods, so the first caller's
     * environment is the one kept.
     */
    public static CmtLocationManager instance;
    public final CoreEnv env;
    public final Handler handler;
    public final ServiceNotifier notifier;
    public final BatteryMonitor batteryMonitor;
    public final StandbyModeManager standbyMonitor;
    public final LocationEnvironment mockDetector;

    /**
     * Most recent GPS fix, guarded by locationLock; it is null before the first fix and after
     * resetState.
     */
    public Location lastGpsLocation = null;
    public Location lastNetlocLocation = null;
    public final Object locationLock = new Object();

    public final ProviderListener gpsListener = new ProviderListener(LocationSource.GPS);
    public final ProviderListener netlocListener = new ProviderListener(LocationSource.NETLOC);

    /**
     * Uptime in ms until which an alert keeps location running; 0 means no alert. It is guarded by
     * tripLock, only raised by extendAlert, and cleared by resetState.
     */
    public long endOfAlertTs = 0L;
    /**
     * Raised only by extendGpsBurst and never shortened; the listener watchdog waits for whichever
     * of this and endOfAlertTs is later.
     */
    public long gpsBurstEndTs = 0L;    // gps to be burst captured, regardless of battery or standby state

    /**
     * Statistics for one trip, read and written only while holding tripLock; all timestamps come
     * from Clock.uptimeMillis.
     */
    private static class Trip
    {
        public Location firstLocation;
        public Location lastLocation;
        public final long startTs;
        public long endTs;
        public int gpsCount = 0;
        public int netCount = 0;
        public int mockCount = 0;
        public boolean lowBattery = false;

        public Trip()
        {
            startTs = Clock.uptimeMillis();
        }
        
        // @return gps coverage pct in 0..1
        public float getGpsCoverage()
        {
            // Fix count divided by whole seconds, with no clamp: 540 GPS fixes over 600 s gives
            // 0.9, and more fixes than seconds gives a value above 1; a trip shorter than one
            // second yields 0.
            int tripLen = getDurationSec();
            if (tripLen > 0)
            {
                return ((float)gpsCount)/tripLen;
            }
            else
            {
                return 0f;
            }
        }
        
        // @return crow flies distance in m, or -1 if not measurable
        public float getDistance()
        {
            // Straight-line distance from the first to the last accepted sample; it stays -1 until
            // at least two samples pass the accuracy filter.
            if (firstLocation!=null && lastLocation!=null)
            {
                return firstLocation.distanceTo(lastLocation);
            }
            else
            {
                return -1f;
            }
        }

        public int getDurationSec()
        {
            // Uses endTs once stopTrip has set it, otherwise the current uptime; division
            // truncates, so 1999 ms counts as 1 s.
            long endOrNow = (endTs==0L) ? Clock.uptimeMillis() : endTs;
            return (int)((endOrNow - startTs) / 1000);
        }

        @Override
        public String toString()
        {
            return TextHelper.newBuilderFrom("[gps=").append(gpsCount).
                    append(", net=").append(netCount).
                    append(", mock=").append(mockCount).
                    append(", lowB=").append(lowBattery).
                    append(", dur=").append(getDurationSec()).
                    append("s, dist=").append(getDistance()).
                    append(']').toString();
        }

        public void addSample(Location l)
        {
            // Samples whose accuracy value exceeds 250 are dropped. The first accepted one is
            // fixed as firstLocation and each later one overwrites lastLocation.
            if (l.acc > 250f)
                return;
            if (firstLocation == null)
                firstLocation = l;
            else
                lastLocation = l;
        }
    }
    /**
     * Null whenever no trip is open; guarded by tripLock.
     */
    public Trip trip;
    public final Object tripLock = new Object();

    public static CoreEnv getEnv(CmtLocationManager instance) {
        return instance.env;
    }

    /**
     * These static accessors let the runnables posted to the main handler reach the outer
     * instance.
     */
    public static void stopLocationUpdatesFor(CmtLocationManager instance) {
        instance.stopListeners();
    }

    public static Handler getHandler(CmtLocationManager instance) {
        return instance.handler;
    }

    public static long getEndOfAlertTs(CmtLocationManager instance) {
        return instance.endOfAlertTs;
    }

    public static long getBurstEndTs(CmtLocationManager instance) {
        return instance.gpsBurstEndTs;
    }

    public static Object getTripLock(CmtLocationManager instance) {
        return instance.tripLock;
    }

    public static void startLocationUpdatesFor(CmtLocationManager instance, long uptimeMs) {
        instance.startListeners(uptimeMs);
    }

    private void logPermissionState() {
        String gpsState;
        String netState;
        // Below Android Q the log shows yes/no permission checks; from Q on it shows the
        // permission state values. The services-enabled and access fields are always logged as NA.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
            gpsState = TextHelper.newBuilderFrom("GPS allowed: ")
                    .append(PermissionUtils.hasFullGpsPermissions(env.getContext())).toString();
            netState = TextHelper.newBuilderFrom(", Netloc allowed: ")
                    .append(PermissionUtils.hasFullNetLocPermissions(env.getContext())).toString();
        } else {
            gpsState = TextHelper.newBuilderFrom("GPS state: ")
                    .append(PermissionUtils.getGpsPermissionState(env.getContext())).toString();
            netState = TextHelper.newBuilderFrom(", Netloc state: ")
                    .append(PermissionUtils.getNetLocPermissionState(env.getContext())).toString();
        }
        CLog.i(TAG, null, "location state: [location services enabled: NA, " +
                "location access: NA, "+
                gpsState+netState+
                ", GPS enabled: "+
                PermissionUtils.isGpsEnabled(env.getContext())+
                ", Netloc enabled: "+
                PermissionUtils.isNetLocEnabled(env.getContext())+
                ']', null);
    }

    /**
     * Listener for one provider. Its start and stop calls are made on the main thread via
     * requestLocationUpdates or removeLocationUpdates, and its active flag is read and written
     * through synchronized accessors.
     */
    private class ProviderListener implements LocationListener {

        /**
         * Posted with a delay that runs until the later shared deadline; when it fires it stops
         * only this provider.
         */
        public final Runnable watchdog = new Runnable() {
            public void run() {
                stopUpdates();
                CLog.i(TAG, null, TextHelper.appendObjectString(new StringBuilder(), source, " stopped due to watchdog"), null);
            }
        };

        public final LocationSource source;
        public final String providerName;
        public    boolean active = false;
        /**
         * Starts at -1 so the first real status report always differs and gets logged.
         */
        public    int lastStatus = -1;
        public final ProviderListener self = this;

        public ProviderListener(LocationSource source) {
            this.source = source;
            // Any source other than GPS maps to the network provider.
            providerName =
                    (source ==LocationSource.GPS) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        }

        private void updateStatus(int status) {
            // Only changes are recorded. A status outside the three known constants is stored but
            // not logged.
            if (status != lastStatus) {
                lastStatus = status;
                if (status == LocationProvider.OUT_OF_SERVICE) {
                    CLog.w(TAG, source+" OUT_OF_SERVICE", null);
                } else if (status == LocationProvider.AVAILABLE) {
                    CLog.i(TAG, null, TextHelper.appendObjectString(new StringBuilder(), source, " AVAILABLE"), null);
                } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                    CLog.w(TAG, source+" TEMPORARILY_UNAVAILABLE", null);
                }
            }
        }

        public synchronized boolean isActive() {
            return active;
        }

        public void stopUpdates()
        {
            try {
                // Without minimal permission, this returns before touching the location service or
                // the handler, so a pending watchdog stays posted.
                if (!hasPermission()) {
                    CLog.w(TAG, source+" missing permissions to stop", null);
                } else {
                    final LocationManager locMgr = (LocationManager) env.getContext().getSystemService(Context.LOCATION_SERVICE);
                    if (locMgr == null) {
                        CLog.w(TAG, "LocationManager not available", null);
                    } else {
                        // removeUpdates and the GPS change broadcast happen only on an actual
                        // active-to-inactive transition, so repeated stops are quiet.
                        if (isActive()) {
                            locMgr.removeUpdates(self);
                            CLog.v(TAG, source+" stopped");
                            setActive(false);

                            // notify listeners that GPS updates changed
                            if(source == LocationSource.GPS)
                            {
                                Intent intent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
                                env.getLocalBroadcastManager().sendBroadcast(intent);
                            }
                        }
                        // Cleared even when the listener was already inactive, so an explicit stop
                        // leaves no pending watchdog.
                        handler.removeCallbacks(watchdog);
                    }
                }
            } catch (Exception e) {
                CLog.w(TAG, source+" failed to stop "+e, null);
            }
        }

        public void startUpdates(long uptimeMs) {
            try {
                if (!hasPermission()) {
                    CLog.w(TAG, source+" missing permissions to start", null);
                } else {
                    final LocationManager locMgr = (LocationManager) env.getContext().getSystemService(Context.LOCATION_SERVICE);
                    if (locMgr == null) {
                        CLog.w(TAG, "LocationManager not available", null);
                    } else {
                        // Registration happens once, with a 1000 ms minimum interval and 0
                        // distance. Calling start again on an active listener only reschedules the
                        // watchdog.
                        if (!isActive()) {
                            locMgr.requestLocationUpdates(providerName, 1000, 0, self);
                            CLog.v(TAG, source + " starting for " + uptimeMs);
                            setActive(true);

                            // notify listeners that GPS updates changed
                            if (source == LocationSource.GPS) {
                                Intent intent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
                                env.getLocalBroadcastManager().sendBroadcast(intent);
                            }
                        }
                        // Removing before reposting keeps at most one watchdog pending per
                        // listener, with the newest deadline.
                        handler.removeCallbacks(watchdog);
                        long duration;

                        // The uptimeMs argument is only logged; the delay comes from the shared
                        // deadlines, so callers raise one of them before starting. Example: alert
                        // end 50,000, burst end 80,000, now 20,000 gives a delay of 60,000 ms.
                        synchronized (tripLock) {
                            long extensionTs = Math.max(endOfAlertTs, gpsBurstEndTs);
                            duration = extensionTs - Clock.uptimeMillis();
                        }
                        CLog.v(TAG, "start for " + duration + "ms");
                        handler.postDelayed(watchdog, duration);
                    }
                }
            } catch (Exception e) {
                CLog.w(TAG, source+" failed to start "+e, null);
            }
        }

        public boolean hasPermission()
        {
            // Each listener checks only the minimal permission for its own provider.
            return (source==LocationSource.GPS && PermissionUtils.hasMinimalGpsPermission(env.getContext())
                    || (source==LocationSource.NETLOC && PermissionUtils.hasMinimalNetLocPermission(env.getContext()))
                    );
        }

        @Override
        public void onLocationChanged(android.location.Location location) {
            CLog.v(TAG, source+" onLocationChanged "+location);
        }

        @Override
        public void onProviderDisabled(String prov) {
            if ((providerName.equals(prov) && source==LocationSource.NETLOC) || (providerName.equals(prov) && source== LocationSource.GPS))
                CLog.v(TAG, source+" onProviderDisabled");
        }

        @Override
        public void onProviderEnabled(String prov) {
            if ((providerName.equals(prov) && source==LocationSource.NETLOC) || (providerName.equals(prov) && source== LocationSource.GPS))
                CLog.v(TAG, source+" onProviderEnabled");
        }

        @Override
        public void onStatusChanged(String prov, int status, Bundle extras) {
            // Status is forwarded only when the reported provider is this listener's own; both
            // branches do the same thing.
            if ((providerName.equals(prov) && source==LocationSource.NETLOC)) {
                updateStatus(status);
            } else if ((providerName.equals(prov) && source== LocationSource.GPS)) {
                updateStatus(status);
            }
        }

        public synchronized void setActive(boolean active)
        {
            this.active = active;
        }
    }

    /**
     * Builds a DefaultCoreEnv only on the first call, then delegates; once the instance exists,
     * the argument is ignored.
     */
    public static synchronized CmtLocationManager get(Context context)
    {
        if(instance == null)
            instance = get(new DefaultCoreEnv(context));
        return instance;
    }

    public static synchronized CmtLocationManager get(CoreEnv env)
    {
        if(instance == null)
        {
            instance = new CmtLocationManager(env,
                    ServiceNotifier.getInstance(env.getContext()),
                    BatteryMonitor.get(env.getContext()),
                    StandbyModeManager.get(env.getContext()),
                    new LocationEnvironment(env.getContext()));
        }
        return instance;
    }

    /**
     * The handler is bound to the main looper, which is why listener start and stop are marshalled
     * onto it.
     */
    public CmtLocationManager (CoreEnv env, ServiceNotifier serviceNotifier,
                        BatteryMonitor batteryMonitor,
                        StandbyModeManager standbyModeManager,
                        LocationEnvironment mockLocationDetector)
    {
        this.env = env;
        handler = new Handler(Looper.getMainLooper());
        this.notifier = serviceNotifier;
        this.batteryMonitor = batteryMonitor;
        this.standbyMonitor = standbyModeManager;
        this.mockDetector = mockLocationDetector;
        
        // remove location updates when we logout
        env.getUserManager().subscribe(new OnNextObserver<Long>()
        {
            @Override
            public void onNext(Long uid) {
                CLog.v(TAG, "UserManager: onNext userId=" + uid);
                // A user id of zero or below is treated as logout, and all updates and state are
                // dropped.
                if(uid <= 0)
                {
                    deregister();
                }
            }
        });

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.ACTION_LOCATION_RECEIVED");

        env.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                TextHelper.logVerboseObject("Received ", intent, TAG);
                // Broadcast locations are ignored entirely, and not written, while no user is
                // authenticated.
                if (!env.getUserManager().isAuthenticated())
                    return;
                android.location.Location locationTmp
                        = (android.location.Location) intent.getParcelableExtra("location");
                if (locationTmp != null) {
                    // The wrapped location's gps flag selects the handler; both kinds are then
                    // passed to TupleWriter.
                    Location location = new Location(locationTmp, null);
                    if (location.gps) {
                        TextHelper.logVerboseObject("gps received ", location, TAG);
                        onGpsLocation(location);
                    } else {
                        TextHelper.logVerboseObject("netloc received ", location, TAG);
                        onNetlocLocation(location);
                    }
                    TupleWriter.writeLocation(location);
                }
            }
        }, filter);

    }

    /**
     * Stops both listeners first, then clears the cached fixes, the deadlines and any open trip.
     */
    public void deregister()
    {
        CLog.v(TAG, "deregister");
        removeLocationUpdates();
        resetState();
    }

    /**
     * Stops the listeners on the main thread, waiting for it when called from another thread
     */
    private void removeLocationUpdates()
    {
        CLog.v(TAG, "removeLocationUpdates starting");

        // On the main thread the stop runs inline. Otherwise it is posted and this thread waits,
        // because blocking the main thread here would deadlock on its own post.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            stopListeners();
        }
        else
        {
            final CountDownLatch locationChangeLatch = new CountDownLatch(1);
            handler.post(new Runnable()
                {
                    public void run()
                    {
                        stopLocationUpdatesFor(CmtLocationManager.this);
                        locationChangeLatch.countDown();
                    }
                }
            );
            try
            {
                // The wait's result is ignored here, so the method can return before the posted
                // stop has run; an interrupt is only logged.
                ConcurrentUtils.timedAwait(locationChangeLatch, TAG, "removeLocationUpdates");
            }
            catch (InterruptedException e)
            {
                CLog.e(TAG,"removeLocationUpdates", e);
            }
        }
        CLog.v(TAG, "removeLocationUpdates complete");
    }

    private void stopListeners()
    {
        gpsListener.stopUpdates();
        netlocListener.stopUpdates();
    }

    /**
     * Stops listeners and then discards state; a trip still open here is logged and dropped
     * without the stopTrip checks.
     */
    public void onServiceStop()
    {
        CLog.v(TAG, "onServiceStop");
        removeLocationUpdates();
        synchronized(tripLock) {
            if (trip != null) {
                CLog.w(TAG, "onServiceStop: trip was not null " + trip, null);
            }
        }
        resetState();
    }
    /**
     * Example: burst end 100,000, now 90,000, configured 30,000 ms gives a requested end of
     * 120,000, which is later, so the listeners start; a request ending earlier than the current
     * burst end changes nothing.
     */
    public void requestGpsBurst()
    {
        final long uptimeMs = env.getInternalConfiguration().getGpsBurstDurationMs();
        boolean extended = extendGpsBurst(uptimeMs);
        if (extended)
        {
            requestLocationUpdates(uptimeMs);
            CLog.i(TAG, null, "requested GPS Burst for "+(uptimeMs/1000)+"s", null);
        }
        else
        {
            CLog.i(TAG, null, "Skipping GPS Burst because location already being recorded", null);
        }
    }

    /**
     * Only ever moves the burst end later and reports whether it did.
     */
    private boolean extendGpsBurst(long uptimeMs)
    {
        long requestedEnd = Clock.uptimeMillis() + uptimeMs;
        synchronized(tripLock) {
            if (requestedEnd > gpsBurstEndTs)
            {
                gpsBurstEndTs = requestedEnd;
                return true;
            }
            return false;
        }
    }

    public String getTripSummary()
    {
        synchronized(tripLock) {
            return (trip==null) ? null : trip.toString();
        }
    }

    /**
     * Starts the listeners on the main thread, waiting for it when called from another thread
     */
    private void requestLocationUpdates(final long uptimeMs)
    {
        CLog.v(TAG, "requestLocationUpdates starting");

        if (Looper.myLooper() == Looper.getMainLooper())
        {
            startListeners(uptimeMs);
        }
        else
        {
            final CountDownLatch locationLatch = new CountDownLatch(1);
            handler.post(new Runnable()
                {
                    public void run()
                    {
                        startLocationUpdatesFor(CmtLocationManager.this, uptimeMs);
                        locationLatch.countDown();
                    }
                }
            );
            try
            {
                // finished holds timedAwait's result, which is only logged; a false value does not
                // stop the method.
                boolean finished = ConcurrentUtils.timedAwait(locationLatch, TAG, "requestLocationUpdates");
                CLog.v(TAG, "requestLocationUpdates finished="+finished);
            }
            catch (InterruptedException e)
            {
                CLog.e(TAG, "requestLocationUpdates", e);
            }
        }
        CLog.v(TAG, "requestLocationUpdates complete");
    }

    /**
     * GPS starts before netloc; both use the same shared deadline for their watchdogs.
     */
    private void startListeners(long uptimeMs)
    {
        gpsListener.startUpdates(uptimeMs);
        netlocListener.startUpdates(uptimeMs);
        CLog.v(TAG, "requestLocationUpdates started");

    }

    // can happen in separate thread
    public void onNetlocLocation(Location location)
    {
        TextHelper.logVerboseObject("addNetloc ", location, TAG);
        // The fix counts toward the trip only when one is open, but it is cached as the last
        // location either way; the two locks are taken one after the other, never nested.
        synchronized(tripLock) {
            if (trip != null) {
                trip.netCount++;
                trip.addSample(location);
            }
        }
        synchronized(locationLock) {
            lastNetlocLocation = location;
        }
    }

    // can happen in separate thread
    public void onGpsLocation(Location location)
    {
        TextHelper.logVerboseObject("addGps ", location, TAG);
        synchronized(tripLock) {
            if (trip != null) {
                trip.gpsCount++;
                // isFromMockProvider is a Boolean, and null counts as not mock. Mock fixes still
                // add to gpsCount and are passed to addSample.
                if (location.isFromMockProvider != null && location.isFromMockProvider) {
                    trip.mockCount++;
                }
                trip.addSample(location);
            }
        }
        synchronized(locationLock) {
            lastGpsLocation = location;
        }
    }
    
    public boolean isGpsActive()
    {
        return gpsListener.isActive();
    }
    
    /**
     * Returns null when no GPS fix has arrived since construction or the last reset.
     */
    public Location getLastGpsLocation()
    {
        synchronized(locationLock) {
            return (lastGpsLocation == null) ? null : lastGpsLocation.clone();
        }
    }

    public Location getLastNetlocLocation()
    {
        synchronized(locationLock) {
            return (lastNetlocLocation == null) ? null : lastNetlocLocation.clone();
        }
    }

    public void onStartOrExtendAlert(long msUptime)
    {
        CLog.v(TAG, "onStartOrExtendAlert");
        // Alerts only lengthen: a lease ending no later than the current alert end neither
        // shortens it nor restarts listeners.
        if (!extendAlert(msUptime)) {
            CLog.v(TAG, "onStartOrExtendAlert: ignoring shorter lease");
            return;
        }
        requestLocationUpdates(msUptime);
    }

    public void startTrip(long msUptime)
    {
        // Reset at every trip start, before the new Trip exists.
        Location.sDidCoercedEpoch = false;
        logPermissionState();
        synchronized(tripLock) {
            // An existing trip is logged as an error and replaced, so its statistics are lost.
            if (trip != null) {
                CLog.e(TAG, "startTrip called with existing trip " + trip);
            }
			this.trip = new Trip();
        }
        if(mockDetector.isLegacyDevice()) {
            CLog.w(TAG, "Mock location: appears to be enabled", null);
        }
        updateTripLocation(msUptime, true);
    }

    public void continueTrip(long msUptime)
    {
        CLog.v(TAG, "continueTrip");
        updateTripLocation(msUptime, false);
    }

    private void updateTripLocation(final long msUptime, boolean startTrip)
    {
        // allows multiple requests to be stacked up, though the callbacks are not keyed to
        // the request so will be shared
        extendGpsBurst(msUptime);

        // Listeners start only when the battery is OK and the device is not in standby; otherwise
        // they stop, unless an alert is active.
        boolean standby = standbyMonitor.isInStandby();
        boolean batteryOk = batteryMonitor.checkBatteryOk(true);
        if (batteryOk && !standby) {
            CLog.i(TAG, "startOrContinueTrip", "battery OK: requesting location "+getTripSummary());
            requestLocationUpdates(msUptime);
        } else {
            synchronized(tripLock) {
                // Only low battery, not standby, marks the trip, and that mark later disables GPS
                // failure checks in stopTrip.
                if (trip != null && !batteryOk) {
                    trip.lowBattery = true;
                }
            }
            // Example: standby with a good battery gives "standby"; low battery alone gives
            // "battery Low".
            final String prefix = (standby && !batteryOk)
                    ? "standby and battery Low"
                    :
                    (standby
                            ? "standby"
                            : "battery Low");
            if (isAlertActive()) {
                CLog.i(TAG, "startOrContinueTrip", prefix+": not stopping location because alert active "+getTripSummary());
            } else {
                CLog.i(TAG, "startOrContinueTrip", prefix+": stopping location "+getTripSummary());
                // This warning appears only on the startTrip path with low battery, not for
                // continueTrip or standby.
                if (startTrip && !batteryOk) {
                    CLog.w(TAG, "Not starting GPS at start of trip because low battery", null);
                }
                removeLocationUpdates();
            }
        }
    }

    /**
     * Stops location unless an alert is active, then, under tripLock, closes the trip and decides
     * on mock and GPS-failure events; those are recorded after the lock is released.
     */
    public void stopTrip(DriveStartStopMethod method)
    {
        CLog.v(TAG, "stopTrip");
        if (!isAlertActive()) {
            removeLocationUpdates();
        } else {
            // an active alert keeps location running; its watchdog removes the updates later
            CLog.i(TAG, null, "stopTrip: not stopping GPS because alert is active", null);
        }

        // computed outside the trip lock
        int minDurationSec = env.getInternalConfiguration().getGpsFailureMinTripDurationSec();
        boolean locationIsPermitted = PermissionUtils.canLocationBeUsed(env.getContext());
        int minGpsFailureCoveragePct = env.getInternalConfiguration().getGpsFailureCoveragePct();
        boolean createGpsFailureEvent = false;
        boolean gpsFailureNotification = false;
        boolean createMockLocationEvent = false;
        synchronized(tripLock) {
            // Returning here still leaves the listeners stopped by the code above.
            if (trip == null) {
                CLog.e(TAG, "stopTrip but no known trip");
                return;
            }
            trip.endTs = Clock.uptimeMillis();
            // A mock event needs more than 180 GPS fixes and more than 5 of them flagged as mock.
            if (trip.gpsCount > 180 && trip.mockCount > 5) {
                CLog.w(TAG, "Mock location: "+trip, null);
                createMockLocationEvent = true;
            }
            // GPS is not validated when the battery was low during the trip
            if (minDurationSec>0 && !trip.lowBattery && locationIsPermitted) {
                float coverage = trip.getGpsCoverage();
                // Example: minimum 300 s, configured 50 percent, a 600 s trip with 200 fixes gives
                // 0.33, below 0.5; with a distance of 5000 this counts as a failure. A distance of
                // -1 never passes.
                if (trip.getDurationSec() > minDurationSec
                        && coverage < (float) minGpsFailureCoveragePct / 100
                        && trip.getDistance() > 1500) {
                    CLog.w(TAG, "GPS failure " + trip, null);
                    createGpsFailureEvent = true;
                    // Only trips whose stop method is TAG produce a user notification; others just
                    // record the event.
                    if (method == DriveStartStopMethod.TAG) {
                        gpsFailureNotification = true;
                    }
                } else {
                    CLog.i(TAG, null, "GPS appears to be working normally " + trip, null);
                }
            } else {
                CLog.i(TAG, null, "GPS validation skipped " + trip, null);
            }
            this.trip = null;
        }
        if (createMockLocationEvent) {
            env.getEventsManager().record(DeviceEvent.MOCK_LOCATION_PROVIDER);
        }
        if (createGpsFailureEvent) {
            env.getEventsManager().record(DeviceEvent.GPS_FAILURE);
        }
        if (gpsFailureNotification) {
            notifier.display(ServiceNotificationType.GPS_FAILURE, -1);
        }
    }

    public boolean extendAlert(long msUptime)
    {
        long requestedEnd = Clock.uptimeMillis() + msUptime;
        synchronized(tripLock) {
            CLog.v(TAG, "extendAlertTimeout requestedTimeout=" + requestedEnd + " mEndOfAlertTs=" + endOfAlertTs);
            // Like extendGpsBurst, this only moves the deadline later and reports whether it did.
            if (requestedEnd > endOfAlertTs)
            {
                endOfAlertTs = requestedEnd;
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    public boolean isAlertActive()
    {
        long ts = Clock.uptimeMillis();
        synchronized(tripLock) {
            CLog.v(TAG, "now="+ts+" endOfAlert="+endOfAlertTs);
            // Strictly before the deadline, so an alert is over at exactly endOfAlertTs; a zeroed
            // deadline is never active.
            return (ts < endOfAlertTs);
        }
    }

    private void resetState()
    {
        synchronized(locationLock) {
            lastGpsLocation = null;
            lastNetlocLocation = null;
        }
        synchronized(tripLock) {
            endOfAlertTs = 0L;
            gpsBurstEndTs = 0L;
            trip = null;
        }
    }
}
