/*
 * Keeps a passive location listener and a user-activity-transition (UAT) request running while the
 * needed permissions are held, and drives both from one background handler thread. Broadcast
 * receivers and a process lifecycle observer turn permission changes, app foreground and
 * background changes, and power connection into messages on that thread, so the request flags,
 * cached permission states and receiver references change only there. Android calls that must run
 * on the main thread are posted to mainHandler. Location fixes arrive on the handler's looper, are
 * counted per provider and rebroadcast locally, and a power connection with no fixes since the
 * previous one restarts the listener. getInstance creates the single instance, whose constructor
 * queues the startup messages.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.lifecycle.Lifecycle;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.cms.CmsProvider;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.util.ConcurrentUtils;
import com.talvario.sdk.util.PermissionUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@SuppressLint("StaticFieldLeak")
public class PassiveManager {

    private static final String TAG = "PassiveManager";

    /**
     * Created lazily by getInstance and then reused; it is assigned nowhere else in this class.
     */
    public static PassiveManager instance;

    public final Context context;
    public final LocalBroadcastManager localBroadcastManager;
    public final Configuration configuration;
    public final CmsProvider cmsProvider;

    public final Handler mainHandler;
    public final PassiveEventHandler handler;

    /**
     * One listener serves every request and removal, so removeUpdates finds the same object that
     * requestLocationUpdates registered.
     */
    public final PassiveLocationListener locationListener = new PassiveLocationListener();

    /**
     * Period of the permission re-check loop while the app is in the foreground. It is not final
     * and is read each time the next check is scheduled, so a change applies from the next
     * reschedule.
     */
    public static long foregroundRecheckMs = TimeUnit.SECONDS.toMillis(15);

    /**
     * 5 minutes (300000 ms): the smallest gap, in location time, between two log lines of
     * per-provider counts.
     */
    public final long logIntervalMs = TimeUnit.MINUTES.toMillis(5);

    public PassiveManager(Context context,
                           LocalBroadcastManager localBroadcastManager, Configuration configuration,
                           CmsProvider cmsProvider) {
        this.context = context;
        this.localBroadcastManager = localBroadcastManager;
        this.configuration = configuration;
        this.cmsProvider = cmsProvider;
        // LocationManager and lifecycle calls are posted here so they run on the main thread
        // rather than the handler thread.
        mainHandler = new Handler(Looper.getMainLooper());
        // Dedicated looper thread: every message below, and every location callback, runs here one
        // at a time in queue order.
        ConcurrentUtils.MonitoredHandlerThread thread = new ConcurrentUtils.MonitoredHandlerThread(
                "CmtPassiveManager", false);
        thread.start();
        this.handler = new PassiveEventHandler(thread.getLooper());

        // These run in this order on one looper. The receivers therefore exist before the observer
        // that emits foreground and background broadcasts is even posted for registration, and the
        // first pings fill the cached permission states.
        handler.sendEmptyMessage(EVENT_REGISTER_RECEIVERS);
        handler.sendEmptyMessage(EVENT_ADD_LIFECYCLE_OBSERVER);
        handler.sendEmptyMessage(EVENT_PING_LOCATION);
        handler.sendEmptyMessage(EVENT_PING_UAT);
    }

    /**
     * Synchronized so concurrent first callers share one instance. The application context is used
     * so the long-lived singleton does not keep the caller's context.
     */
    public synchronized static PassiveManager getInstance(Context context) {
        if (instance == null) {
            context = context.getApplicationContext();
            instance = new PassiveManager(context, LocalBroadcastManager.getInstance(context),
                    AppConfiguration.getConfiguration(context), new CmsProvider(context));
        }

        return instance;
    }

    /**
     * Message codes for PassiveEventHandler; any other code only reaches the warning in the
     * default branch.
     */
    private static final int EVENT_PING_LOCATION = 1000;
    private static final int EVENT_PING_UAT = 1001;
    private static final int EVENT_SET_LOCATION_ENABLED = 1002;
    private static final int EVENT_ON_ENTER_FOREGROUND = 1003;
    private static final int EVENT_ON_ENTER_BACKGROUND = 1004;
    private static final int EVENT_ON_POWER_CONNECTED = 1005;
    private static final int EVENT_ADD_LIFECYCLE_OBSERVER = 1006;
    private static final int EVENT_REMOVE_LIFECYCLE_OBSERVER = 1007;
    private static final int EVENT_REGISTER_RECEIVERS = 1008;
    private static final int EVENT_UNREGISTER_RECEIVERS = 1009;

    /**
     * All state changes happen on the handler thread; the receivers and the lifecycle observer
     * only enqueue messages here.
     */
    class PassiveEventHandler extends ConcurrentUtils.MonitoredHandler {
        public AppLifecycleObserver lifecycleObserver = null;
        public BroadcastReceiver actionReceiver = null;
        public BroadcastReceiver powerReceiver = null;

        /**
         * Set as soon as a request is posted, so a repeated ping does not post a second one.
         * Cleared when permission is missing or location is disabled.
         */
        public boolean uatActive = false;
        public boolean locationActive = false;

        /**
         * Last seen permission states, null until the first check. The update methods compare
         * against these to detect a change.
         */
        public Device.LocationPermissionState locationPermissionState = null;
        public Device.ActivityRecognitionPermissionState activityPermissionState = null;

        public PassiveEventHandler(Looper looper) {
            super("CmtPassiveManager", looper);
        }

        /**
         * Runs on the main thread via mainHandler, where androidx Lifecycle requires addObserver
         * to be called. The null check makes a repeated add message harmless.
         */
        private void registerLifecycleObserver() {
            if (lifecycleObserver == null) {
                lifecycleObserver = new AppLifecycleObserver(localBroadcastManager);
                ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
            }
        }

        /**
         * Also runs on the main thread. Clearing the field lets a later add message register a
         * fresh observer.
         */
        private void unregisterLifecycleObserver() {
            if (lifecycleObserver != null) {
                ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
                lifecycleObserver = null;
            }
        }

        // returns true if updated
        public boolean updateLocationPermission() {
            // On the first call the cached state is null, so equals fails and the method logs
            // "null->state" and returns true.
            Device.LocationPermissionState newState = PermissionUtils.getGpsPermissionState(context);
            if (newState.equals(locationPermissionState)) {
                return false;
            } else {
                CLog.i(TAG, null, "locationPermissionState " + locationPermissionState + "->" + newState, null);
                locationPermissionState = newState;
                return true;
            }
        }

        // returns true if updated
        public boolean updateActivityPermission() {
            // Same change detection as updateLocationPermission, applied to activity recognition.
            Device.ActivityRecognitionPermissionState newState = PermissionUtils.getActivityRecognitionPermissionState(context);
            if (newState.equals(activityPermissionState)) {
                return false;
            } else {
                CLog.i(TAG, null, "activityRecognitionPermissionState " + activityPermissionState + "->" +
                        newState, null);
                activityPermissionState = newState;
                return true;
            }
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case EVENT_PING_LOCATION: {
                    setEvent("PING_LOCATION");
                    // The result is ignored: this call only refreshes the cache, so the foreground
                    // re-check later compares against the state seen here.
                    updateLocationPermission();
                    // Both the GPS and the network-location minimum are required; missing either
                    // one takes the else branch.
                    if (PermissionUtils.hasMinimalGpsPermission(context) && PermissionUtils.hasMinimalNetLocPermission(context)) {
                        if (locationActive) {
                            CLog.v(TAG, "Location request already active");
                        } else {
                            // The request is made on the main thread but passes the handler's
                            // looper, so the listener callbacks run on this handler thread. It
                            // uses the passive provider with a 1000 ms minimum interval and 0 m
                            // minimum distance, so it receives fixes that other clients cause.
                            mainHandler.post(new Runnable() {
                                @SuppressLint("MissingPermission")
                                @Override
                                public void run() {
                                    try {
                                        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000,
                                                0, locationListener, handler.getLooper());
                                        CLog.i(TAG, null, "Location requested", null);
                                    } catch (Exception e) {
                                        CLog.e(TAG, "Failed to request location", e);
                                    }
                                }
                            });
                            // Set on the handler thread right after posting, before the main
                            // thread has run the request.
                            locationActive = true;
                        }
                    } else {
                        if (locationActive) {
                            CLog.w(TAG, "Location request became inactive due to permissions change", null);
                        } else {
                            CLog.v(TAG, "Location request not active due to lack of permissions");
                        }
                        // Clearing the flag lets the next ping that finds permission post a fresh
                        // request.
                        locationActive = false;
                    }
                }
                break;
                case EVENT_PING_UAT: {
                    setEvent("PING_UAT");
                    updateActivityPermission();
                    if (PermissionUtils.hasUserActivityPermissions(context)) {
                        if (uatActive) {
                            CLog.v(TAG, "UAT request already active");
                        } else {
                            // Runs synchronously on this handler thread; failures are caught and
                            // logged inside it.
                            createUserActivityTransitions();
                            uatActive = true;
                        }
                    } else {
                        if (uatActive) {
                            CLog.w(TAG, "UAT request became inactive due to permissions change", null);
                        } else {
                            CLog.v(TAG, "UAT request not active due to lack of permissions");
                        }
                        uatActive = false;
                    }
                }
                break;
                case EVENT_SET_LOCATION_ENABLED: {
                    setEvent("SET_LOCATION_ENABLED" + message.arg1);
                    // Only arg1 == 1 enables; 0 or any other value disables. For example, the
                    // power-connected restart sends arg1 = 0.
                    boolean enable = (message.arg1 == 1);
                    if (enable) {
                        // Enabling reuses the ping path, which checks permissions and skips the
                        // request if one is already active.
                        sendEmptyMessage(EVENT_PING_LOCATION);
                    } else {
                        if (locationActive) {
                            mainHandler.post(new Runnable() {
                                @SuppressLint("MissingPermission")
                                @Override
                                public void run() {
                                    try {
                                        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                        locationManager.removeUpdates(locationListener);
                                    } catch (Exception e) {
                                        CLog.e(TAG, "Failed to remove location requests", e);
                                    }
                                }
                            });
                            // Logged on the handler thread right after posting, before the main
                            // thread has run the removal.
                            CLog.i(TAG, null, "Location requests removed", null);
                        }
                        locationActive = false;
                    }
                }
                break;
                case EVENT_ON_ENTER_FOREGROUND: {
                    // Re-check permissions periodically while in the foreground
                    setEvent("ON_ENTER_FOREGROUND");
                    CLog.v(TAG, "onEnterForeground");
                    // Dropping pending foreground and background messages keeps at most one
                    // re-check loop alive. A repeated foreground event restarts the loop instead
                    // of adding a second one.
                    removeMessages(EVENT_ON_ENTER_FOREGROUND);
                    removeMessages(EVENT_ON_ENTER_BACKGROUND);
                    // Each change is broadcast locally. actionReceiver turns it back into
                    // EVENT_PING_LOCATION or EVENT_PING_UAT, which start or drop the matching
                    // request.
                    if (updateLocationPermission()) {
                        CLog.i(TAG, null, "broadcasting ACTION_LOCATION_PERMISSION_CHANGED", null);
                        Intent broadcast = new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    if (updateActivityPermission()) {
                        CLog.i(TAG, null, "broadcasting ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED", null);
                        Intent broadcast = new Intent("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // Reschedules itself. With the default 15 s, checks run at 0, 15 and 30 s
                    // after entering the foreground, and so on, until a background event removes
                    // the pending message.
                    sendEmptyMessageDelayed(EVENT_ON_ENTER_FOREGROUND, foregroundRecheckMs);
                }
                break;
                case EVENT_ON_ENTER_BACKGROUND: {
                    setEvent("ON_ENTER_BACKGROUND");
                    // Removing the pending foreground message stops the re-check loop.
                    removeMessages(EVENT_ON_ENTER_BACKGROUND);
                    removeMessages(EVENT_ON_ENTER_FOREGROUND);
                }
                break;
                case EVENT_ON_POWER_CONNECTED: {
                    setEvent("ON_POWER_CONNECTED");
                    // Read on the same handler thread where onLocationChanged increments it, so no
                    // lock is involved.
                    final long count = locationListener.getEventCount();
                    // Zero fixes since the previous power connection, or since start, restarts the
                    // listener. The disable message is handled first and posts removeUpdates, and
                    // the ping 5000 ms later posts a new request. For example, with 3 fixes
                    // nothing is restarted and the count just resets to 0.
                    if (count == 0) {
                        CLog.w(TAG, "No locations received since last power connected event. " +
                                "Restarting passive location listener.", null);
                        Message msg = Message.obtain();
                        msg.what = EVENT_SET_LOCATION_ENABLED;
                        msg.arg1 = 0;
                        sendMessage(msg);
                        sendEmptyMessageDelayed(EVENT_PING_LOCATION, 5000);
                    }
                    // Reset in both cases, so the next power connection counts only fixes received
                    // after this one.
                    locationListener.setEventCount(0);
                }
                break;
                case EVENT_ADD_LIFECYCLE_OBSERVER: {
                    setEvent("ADD_LIFECYCLE_OBSERVER");
                    // Observer changes go to the main thread; see registerLifecycleObserver.
                    mainHandler.post(() -> registerLifecycleObserver());
                }
                break;
                case EVENT_REMOVE_LIFECYCLE_OBSERVER: {
                    setEvent("REMOVE_LIFECYCLE_OBSERVER");
                    mainHandler.post(() -> unregisterLifecycleObserver());
                }
                break;
                case EVENT_REGISTER_RECEIVERS: {
                    setEvent("REGISTER_RECEIVERS");
                    // The null checks make this idempotent. EVENT_UNREGISTER_RECEIVERS clears the
                    // references, so a later register message creates new receivers.
                    if (actionReceiver == null) {
                        // Local broadcasts are delivered on the main thread, so this receiver only
                        // forwards each action as a handler message and state stays on the handler
                        // thread.
                        actionReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context c, Intent intent) {
                                // The filter below limits delivery to these four actions; any
                                // other action only reaches the warning.
                                switch (intent.getAction()) {
                                    case "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED":
                                        CLog.v(TAG, "Received ACTION_LOCATION_PERMISSION_CHANGED");
                                        handler.sendEmptyMessage(EVENT_PING_LOCATION);
                                        break;
                                    case "com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED":
                                        CLog.v(TAG, "Received ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                                        handler.sendEmptyMessage(EVENT_PING_UAT);
                                        break;
                                    case "com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND":
                                        CLog.v(TAG, "Received ACTION_APP_LIFECYCLE_FOREGROUND");
                                        handler.sendEmptyMessage(EVENT_ON_ENTER_FOREGROUND);
                                        break;
                                    case "com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND":
                                        CLog.v(TAG, "Received ACTION_APP_LIFECYCLE_BACKGROUND");
                                        handler.sendEmptyMessage(EVENT_ON_ENTER_BACKGROUND);
                                        break;
                                    default:
                                        CLog.w(TAG, "Unexpected intent action " + intent.getAction(), null);
                                }
                            }
                        };

                        IntentFilter filter = new IntentFilter();
                        filter.addAction("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                        filter.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                        filter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND");
                        filter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND");
                        localBroadcastManager.registerReceiver(actionReceiver, filter);
                    }

                    // Power connection is a system broadcast, so this receiver is registered on
                    // the application context rather than the local manager.
                    if (powerReceiver == null) {
                        powerReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context c, Intent intent) {
                                // A switch on a null String throws, so intents without an action
                                // are dropped first.
                                if (intent.getAction() == null) {
                                    return;
                                }
                                switch (intent.getAction()) {
                                    case Intent.ACTION_POWER_CONNECTED:
                                        CLog.v(TAG, "Received ACTION_POWER_CONNECTED");
                                        handler.sendEmptyMessage(EVENT_ON_POWER_CONNECTED);
                                        break;
                                    default:
                                        CLog.w(TAG, "Unexpected  intent action " + intent.getAction(), null);
                                }
                            }
                        };

                        IntentFilter filter = new IntentFilter();
                        filter.addAction(Intent.ACTION_POWER_CONNECTED);
                        context.registerReceiver(powerReceiver, filter);
                    }
                }
                break;
                case EVENT_UNREGISTER_RECEIVERS: {
                    setEvent("UNREGISTER_RECEIVERS");
                    // Each receiver is unregistered from the same manager or context it was
                    // registered with, and its field is cleared so it can be registered again.
                    if (actionReceiver != null) {
                        localBroadcastManager.unregisterReceiver(actionReceiver);
                        actionReceiver = null;
                    }
                    if (powerReceiver != null) {
                        context.unregisterReceiver(powerReceiver);
                        powerReceiver = null;
                    }
                }
                break;
                default:
                    CLog.w(TAG, "Unexpected message type " + message.what, null);
            }
        }
    }

    /**
     * Callbacks arrive on the handler thread because the request passes the handler's looper.
     * eventCount is shared with EVENT_ON_POWER_CONNECTED.
     */
    class PassiveLocationListener implements LocationListener {
        /**
         * -1 matches none of the LocationProvider status constants, so the first onStatusChanged
         * always stores the status.
         */
        public int status = -1;
        /**
         * Null means nothing has been reported yet, so the first enable or disable callback always
         * logs; after that only a change logs.
         */
        public Boolean providerEnabled = null;
        /**
         * Fix counts per provider since the last log line; the map is cleared each time it is
         * logged.
         */
        public final Map<String, Integer> countsByProvider = new HashMap<>();
        /**
         * Location time of the last log line. A value of 0 makes the first accepted fix log at
         * once.
         */
        public long lastLogTime = 0;
        /**
         * Accepted fixes since the last power-connected check, which resets it.
         */
        public int eventCount = 0;

        @Override
        public void onLocationChanged(Location location) {
            // A value of exactly 0.0 in either coordinate drops the sample before any counting.
            // Dropped samples neither count toward eventCount nor get rebroadcast.
            if (location.getLatitude() == 0.0 || location.getLongitude() == 0.0) {
                CLog.i(TAG, null, "Dropping questionable location sample " + location, null);
                return;
            }
            final String provider = location.getProvider();
            CLog.v(TAG, "onLocationChanged " + provider + " " + location);
            eventCount++;
            // update counts
            int count = 0;
            // A provider not yet in the map starts from 0, so its first fix stores 1.
            if (countsByProvider.containsKey(provider)) {
                count = countsByProvider.get(provider);
            }
            count++;
            countsByProvider.put(provider, count);
            // Uses the fix's own time, not the clock. For example, with lastLogTime 0, a fix at
            // time T logs [provider->1] and sets lastLogTime to T. A fix at T+60000 is only
            // counted, and one at T+300001 logs and clears again.
            if (location.getTime() - lastLogTime > logIntervalMs) {
                // log the per-provider counts at most once per interval
                final StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, Integer> kvp : countsByProvider.entrySet()) {
                    sb.append("[").append(kvp.getKey()).append("->").append(kvp.getValue()).append("]");
                }
                CLog.i(TAG, null, sb.toString(), null);
                lastLogTime = location.getTime();
                countsByProvider.clear();
            }

            // Every accepted fix is rebroadcast locally, with the Location under the extra
            // "location".
            Intent broadcast = new Intent("com.talvario.action.ACTION_LOCATION_RECEIVED");
            broadcast.putExtra("location", location);
            localBroadcastManager.sendBroadcast(broadcast);
        }

        @Override
        public void onProviderDisabled(String s) {
            if (providerEnabled == null || providerEnabled.booleanValue()) {
                CLog.i(TAG, null, "onProviderDisabled", null);
                providerEnabled = false;
            }
        }

        @Override
        public void onProviderEnabled(String s) {
            if (providerEnabled == null || !providerEnabled.booleanValue()) {
                CLog.i(TAG, null, "onProviderEnabled", null);
                providerEnabled = true;
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            // Only a status that differs from the last one is stored. Values outside the three
            // constants are stored without a log line.
            if (i != status) {
                status = i;
                if (status == LocationProvider.OUT_OF_SERVICE) {
                    CLog.w(TAG, "OUT_OF_SERVICE", null);
                } else if (status == LocationProvider.AVAILABLE) {
                    CLog.i(TAG, null, "AVAILABLE", null);
                } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                    CLog.w(TAG, "TEMPORARILY_UNAVAILABLE", null);
                }
            }
        }

        /**
         * Read and reset by the power-connected check on the handler thread.
         */
        public int getEventCount() {
            return this.eventCount;
        }

        public void setEventCount(int value) {
            this.eventCount = value;
        }
    }

    /**
     * Static accessors that return the instance's fields without further logic.
     */
    public static Handler getMainHandler(PassiveManager self) {
        return self.mainHandler;
    }

    public static PassiveLocationListener getLocationListener(PassiveManager self) {
        return self.locationListener;
    }

    public static PassiveEventHandler getHandler(PassiveManager self) {
        return self.handler;
    }

    public static LocalBroadcastManager getLocalBroadcastManager(PassiveManager self) {
        return self.localBroadcastManager;
    }

    public static Context getContext(PassiveManager self) {
        return self.context;
    }

    /**
     * Called from EVENT_PING_UAT on the handler thread and from triggerUserActivityTransitions on
     * the caller's thread. The permission check here covers the second path, and any exception is
     * logged rather than thrown.
     */
    private void createUserActivityTransitions() {
        // configuring UAT requires permission
        if (!PermissionUtils.hasUserActivityPermissions(context)) {
            CLog.v(TAG, "createUserActivityTransitions: no permission");
            return;
        }
        try {
            cmsProvider.requestUserActivityTransitions(configuration.isRecordBicycleTrips());
            CLog.i(TAG, null, "createUserActivityTransitions OK", null);
        } catch (Exception ex) {
            CLog.e(TAG, "createUserActivityTransitions failed", ex);
        }
    }

    public static long getLogIntervalMs(PassiveManager self) {
        return self.logIntervalMs;
    }

    public static long getForegroundRecheckMs() {
        return foregroundRecheckMs;
    }

    /**
     * Requests transitions directly, without going through the handler, so uatActive is left
     * unchanged.
     */
    public static void triggerUserActivityTransitions(PassiveManager self) {
        self.createUserActivityTransitions();
    }

    /**
     * Static, so it keeps no reference to the manager. It turns process-wide start and stop into
     * local broadcasts, which actionReceiver turns into foreground and background messages.
     */
    private static class AppLifecycleObserver implements LifecycleObserver {

        public final LocalBroadcastManager broadcastManager;

        public AppLifecycleObserver(LocalBroadcastManager broadcastManager) {
            this.broadcastManager = broadcastManager;
        }

        /**
         * ON_START and ON_STOP of the process lifecycle, which fire when the app as a whole enters
         * or leaves the foreground.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onEnterForeground() {
            broadcastManager.sendBroadcast(new Intent("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND"));
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onEnterBackground() {
            broadcastManager.sendBroadcast(new Intent("com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND"));
        }
    }
}
