/*
 * Turns background signals into trip-start decisions. These signals are location fixes, geofence
 * transitions, activity recognition updates and transitions, Bluetooth car connections, WiFi,
 * dock, trip start/stop and configuration or permission changes. Each intent becomes a TripRequest
 * that snapshots state and maps the action to a message code, queued on a single handler thread.
 * process() checks authentication and detector mode, validates geofence and network-location
 * results, and resolves a location. updateCurrentLocation() then maintains parked and user
 * geofences, activity-recognition request rates and network-location requests, and may call
 * launchMainService. The instance fields (burst timestamps, last transition, parked fence,
 * geofencingEnabled) carry state from one request to the next.
 */
package com.talvario.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.talvario.sdk.cms.CmsProvider;
import com.talvario.sdk.cms.types.DetectedActivityType;
import com.talvario.sdk.cms.types.GeofenceEvent;
import com.talvario.sdk.cms.types.LatLngFence;
import com.talvario.sdk.cms.types.UserActivity;
import com.talvario.sdk.cms.types.UserActivityTransition;
import com.talvario.sdk.cms.types.UserActivityTransitionType;
import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlySuppressReason;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.BtAutoEvent;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.ConcurrentUtils;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds a Context and is reachable through the static instance field, which is what the lint
 * suppression covers. Constructing it registers the broadcast receiver, so it starts listening as
 * soon as it exists.
 */
@SuppressLint("StaticFieldLeak")
public class BgTripDetector {

    private static final String TAG = "BgTripDetector";

    // message codes
    private static final int MSG_BOOTSTRAP_INTENT = 1000;
    /**
     * Each code is used as Message.what, so enqueueUpdate drops a new request whenever one with
     * the same code is still queued. MSG_BOOTSTRAP_INTENT is also the code for null or
     * unrecognised intents.
     */
    private static final int MSG_RECONNECT_INTENT = 1001;
    private static final int MSG_GEOFENCE_INTENT = 1003;
    private static final int MSG_NET_USER_ACTIVITY_INTENT = 1004;
    private static final int MSG_UA_TRANSITION_INTENT = 1005;
    private static final int MSG_EXT_LOCATION_INTENT = 1006;
    private static final int MSG_NET_LOCATION_INTENT = 1007;
    private static final int MSG_START_STOP_CHANGE = 1008;
    private static final int MSG_WIFI_INTENT = 1009;
    private static final int MSG_BT_AUTO_INTENT = 1010;
    private static final int MSG_DOCK_EVENT = 1011;

    // intent actions
    private static final String ACTION_LOCATION_RECEIVED = "com.talvario.cms.action.ACTION_LOCATION_RECEIVED";
    /**
     * Action strings matched by the receiver and by getActionCode. MSG_EXT_LOCATION_RECEIVED is an
     * action string despite its prefix and maps to MSG_EXT_LOCATION_INTENT.
     */
    private static final String ACTION_GEOFENCE_RECEIVED = "com.talvario.cms.action.ACTION_GEOFENCE_RECEIVED";
    private static final String ACTION_USER_ACTIVITY_RECEIVED = "com.talvario.cms.action.ACTION_USER_ACTIVITY_RECEIVED";
    private static final String ACTION_USER_ACTIVITY_TRANSITION_RECEIVED = "com.talvario.cms.action.ACTION_USER_ACTIVITY_TRANSITION_RECEIVED";
    private static final String MSG_EXT_LOCATION_RECEIVED = "com.talvario.action.ACTION_LOCATION_RECEIVED";
    private static final String ACTION_BT_AUTO = "com.talvario.action.ACTION_BT_AUTO";
    private static final String ACTION_WIFI = "com.talvario.bgtripdetector.action.ACTION_WIFI";
    private static final String ACTION_USER_AUTH_CHANGE = "com.talvario.action.ACTION_USER_AUTH_CHANGE";
    private static final String ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED = "com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED";
    private static final String ACTION_LOCATION_PERMISSION_CHANGED = "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED";
    private static final String ACTION_CONFIGURATION_CHANGED = "com.talvario.action.CONFIGURATION_CHANGED";
    private static final String ACTION_SERVICE_RUNNING = "com.talvario.action.ACTION_SERVICE_RUNNING";
    private static final String ACTION_START_STOP_CHANGE = "com.talvario.action.START_STOP_CHANGE";
    private static final String ACTION_BOOTSTRAP = "com.talvario.bgtripdetector.action.ACTION_BOOTSTRAP";
    /**
     * Outgoing action, sent through intentDispatcher by launchMainService and by the
     * restart/bootstrap foreground path.
     */
    private static final String ACTION_TRIP_START_DETECTED = "com.talvario.action.ACTION_TRIP_START_DETECTED";

    // intent extras
    private static final String EXTRA_TRIP_START_DETECTED_BELIEF = "com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF";
    /**
     * The belief is sent as belief.getValue() and the start reason as the PhoneOnlyStartReason
     * itself. The restart/bootstrap path sends a belief without any reason extra.
     */
    private static final String EXTRA_TRIP_START_DETECTED_START_REASON = "com.talvario.EXTRA_TRIP_START_DETECTED_START_REASON";
    /**
     * Carries a parcelable StartStopTuple whose level and phantom fields decide between clearing
     * the passive burst and setting geofences.
     */
    private static final String EXTRA_START_STOP = "com.talvario.extra.START_STOP_CHANGE";
    /**
     * A network-location intent counts as unavailable only when this key is present and false;
     * missing extras or a missing key mean available.
     */
    private static final String EXTRA_IS_LOCATION_AVAILABLE = "com.talvario.cms.extra.EXTRA_IS_LOCATION_AVAILABLE";

    /**
     * Set lazily by getInstance under the class lock.
     */
    public static BgTripDetector instance;

    public final CoreEnv env;
    public final Context context;
    public final FeatureFlags onlineConfig;
    public final ConnectionManager connectionManager;
    public final PhoneOnlyStartDetector driveDetector;
    public final StillnessDetector stillnessDetector;
    public final BtScanBootstraper btScanBootstrapper;
    public final InterruptedTripManager tripSession;
    public final ServiceNotifier serviceNotifier;
    public final IntentSender2 intentDispatcher;
    public final Syncher syncher;
    public final CmsProvider cmsProvider;
    /**
     * Merges incoming fixes into a running estimate; updateCurrentLocation uses it both to refine
     * a fix and as the fallback when the request carries none.
     */
    public final LocationEstimator locationFilter;

    /**
     * Created on first use by ensureStateHandler while holding this object's lock.
     */
    public StateChangeHandler stateHandler;

    /**
     * Only ever holds an ENTER transition, because setLastTransition stores null for any other
     * type; isEntering and the 10-minute checks read it.
     */
    public UserActivityTransition lastTransition = null;

    /**
     * Consumed in the TripRequest constructor, so the very first request built after construction
     * is treated as a bootstrap whatever its action.
     */
    public boolean firstRun = true;
    /**
     * Distance threshold compared with LatLngFence.distanceTo in recreateParkedGeofence, and with
     * Location.distanceBetween (metres) in updateUserGeofence.
     */
    public static float geofenceRadius = 125f;

    /**
     * Filters local broadcasts by feature flags before anything reaches the handler thread; the
     * flag tested for each action is whatever the code below checks, not a flag named after that
     * action.
     */
    public final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With isDriveScoring off, every action is dropped, including the permission,
            // configuration and start/stop actions that would otherwise bootstrap.
            if (!onlineConfig.isDriveScoring()) {
                CLog.i(TAG, null, "Online config: dropping " + intent.getAction(), null);
                return;
            }

            // Sensor actions each need their own flag: network location needs isCrashDetection,
            // geofence needs isSpeedAlerts, activity needs isDataUpload, transitions need
            // isPhoneUsage, external location needs isTripTracking, and WiFi needs
            // isBatteryLogging.
            switch (intent.getAction()) {
                case ACTION_LOCATION_RECEIVED:
                    if (!onlineConfig.isCrashDetection()) {
                        CLog.v(TAG, "Online config: network location disabled");
                        return;
                    }
                    break;

                case ACTION_GEOFENCE_RECEIVED:
                    if (!onlineConfig.isSpeedAlerts()) {
                        CLog.v(TAG, "Online config: geofence disabled");
                        return;
                    }
                    break;

                case ACTION_USER_ACTIVITY_RECEIVED:
                    if (!onlineConfig.isDataUpload()) {
                        CLog.v(TAG, "Online config: user activity disabled");
                        return;
                    }
                    break;

                case ACTION_USER_ACTIVITY_TRANSITION_RECEIVED:
                    if (!onlineConfig.isPhoneUsage()) {
                        CLog.v(TAG, "Online config: user activity transitions disabled");
                        return;
                    }
                    break;

                case MSG_EXT_LOCATION_RECEIVED:
                    if (!onlineConfig.isTripTracking()) {
                        CLog.v(TAG, "Online config: passive location disabled");
                        return;
                    }
                    break;

                case ACTION_BT_AUTO:
                    if (!onlineConfig.isBluetoothAuto()) {
                        CLog.v(TAG, "Online config: ACTION_BT_AUTO disabled");
                        return;
                    }
                    // BtAuto needs both the online flag and the internal configuration switch;
                    // either one off drops the intent.
                    if (!env.getInternalConfiguration().isBtAutoEnabled()) {
                        CLog.i(TAG, null, "BtAuto: disabled", null);
                        return;
                    }
                    break;


                case ACTION_WIFI:
                    if (!onlineConfig.isBatteryLogging()) {
                        CLog.v(TAG, "Online config: ACTION_WIFI disabled");
                        return;
                    }
                    break;

                // Control actions are only logged here; getActionCode turns all of them except
                // ACTION_START_STOP_CHANGE into bootstrap requests.
                case ACTION_USER_AUTH_CHANGE:
                    CLog.v(TAG, "Received ACTION_USER_AUTH_CHANGE");
                    break;

                case ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED:
                    CLog.v(TAG, "Received ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                    break;

                case ACTION_LOCATION_PERMISSION_CHANGED:
                    CLog.v(TAG, "Received ACTION_LOCATION_PERMISSION_CHANGED");
                    break;

                case ACTION_CONFIGURATION_CHANGED:
                    CLog.v(TAG, "Received ACTION_CONFIGURATION_CHANGED");
                    break;

                case ACTION_SERVICE_RUNNING:
                    CLog.v(TAG, "Received ACTION_SERVICE_RUNNING");
                    break;

                case ACTION_START_STOP_CHANGE:
                    CLog.v(TAG, "Received ACTION_START_STOP_CHANGE");
                    break;

                // Unrecognised actions are logged but not dropped; they still reach enqueueUpdate
                // and become bootstrap requests.
                default:
                    CLog.e(TAG, "Unhandled action: " + intent.getAction());
                    break;
            }

            // The TimedTask is the DispatchJob that StateChangeHandler finishes after process()
            // returns, or that enqueueUpdate finishes at once when it drops a duplicate.
            enqueueUpdate(intent, new TimedTask("BgTripDetector-local", intent.getAction()));
        }
    };

    public BgTripDetector(CoreEnv env, FeatureFlags onlineConfig, ConnectionManager connectionManager, PhoneOnlyStartDetector driveDetector, StillnessDetector stillnessDetector, BtScanBootstraper btScanBootstraper, InterruptedTripManager tripSession, ServiceNotifier serviceNotifier, IntentSender2 intentDispatcher, Syncher syncher, CmsProvider cmsProvider, LocationEstimator locationFilter) {
        this.env = env;
        this.context = env.getContext();
        this.onlineConfig = onlineConfig;
        this.connectionManager = connectionManager;
        this.driveDetector = driveDetector;
        this.stillnessDetector = stillnessDetector;
        this.btScanBootstrapper = btScanBootstraper;
        this.tripSession = tripSession;
        this.serviceNotifier = serviceNotifier;
        this.intentDispatcher = intentDispatcher;
        this.syncher = syncher;
        this.cmsProvider = cmsProvider;
        this.locationFilter = locationFilter;

        // Twelve actions are registered. ACTION_BOOTSTRAP, dock, boot and package-replaced intents
        // are not in this filter, so they can reach processing only through a direct enqueueUpdate
        // call.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MSG_EXT_LOCATION_RECEIVED);
        intentFilter.addAction(ACTION_LOCATION_RECEIVED);
        intentFilter.addAction(ACTION_GEOFENCE_RECEIVED);
        intentFilter.addAction(ACTION_USER_ACTIVITY_RECEIVED);
        intentFilter.addAction(ACTION_USER_ACTIVITY_TRANSITION_RECEIVED);
        intentFilter.addAction(ACTION_LOCATION_PERMISSION_CHANGED);
        intentFilter.addAction(ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED);
        intentFilter.addAction(ACTION_SERVICE_RUNNING);
        intentFilter.addAction(ACTION_CONFIGURATION_CHANGED);
        intentFilter.addAction(ACTION_START_STOP_CHANGE);
        intentFilter.addAction(ACTION_BT_AUTO);
        intentFilter.addAction(ACTION_WIFI);

        // Registration happens during construction, so broadcasts can be delivered as soon as the
        // constructor returns.
        this.env.getLocalBroadcastManager().registerReceiver(intentReceiver, intentFilter);
    }

    /**
     * True only when a stored PARKED_FENCE exists and is flagged created. createGeofence sets that
     * flag on success and checkGeofenceSuccess clears it on failure, so a failed registration
     * makes the next request rebuild the parked fence.
     */
    private boolean hasParkedFence(TripRequest req) {
        LatLngFence fence = Sp.load(env.getSp(), "PARKED_FENCE", LatLngFence.class, req.logTag);
        if (fence != null && fence.isCreated()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the passive location if signaled by this intent.
     *
     * @param req the request
     * @return a valid location object, or null if none could be obtained
     */
    private android.location.Location extractPassiveLocation(TripRequest req) {
        // With isTripTracking off, no request yields a location from its extras, including
        // network-location intents that carry one.
        if (!onlineConfig.isTripTracking()) {
            return null;
        }
        try {
            Bundle extras = req.intent.getExtras();
            // LocationManager.KEY_LOCATION_CHANGED is the extra under which location updates
            // delivered by intent carry their fix; a cast or unparcelling failure is caught and
            // treated as no location.
            if (extras != null && extras.containsKey(LocationManager.KEY_LOCATION_CHANGED)) {
                android.location.Location loc = (android.location.Location) extras.get(LocationManager.KEY_LOCATION_CHANGED);
                if (loc != null) {
                    CLog.v(TAG, "extractPassiveLocation loc=" + loc);
                } else {
                    CLog.v(TAG, "extractPassiveLocation: null location");
                }
                return loc;
            } else {
                CLog.v(TAG, "extractPassiveLocation: no bundle or KEY_LOCATION_CHANGED");
                return null;
            }

        } catch (Exception ex) {
            CLog.e(TAG, "extractPassiveLocation", ex);
            return null;
        }
    }

    /**
     * Re-arms the parked fence for the opposite transition after it fires, so the device is
     * watched for leaving once inside and for returning once outside.
     */
    private void flipParkedGeofence(TripRequest req) {
        GeofenceEvent fences = req.geofenceEvent;
        if (fences == null) {
            return;
        }

        try {
            if (!fences.isParkedFence()) {
                return;
            }

            // Any transition other than ENTER (EXIT or DWELL) re-arms with ENTER; ENTER re-arms
            // with EXIT. For example, an EXIT event re-registers the stored fence for ENTER under
            // the label FLIP.
            int transition = req.geofenceEvent.getGeofenceTransition();
            int opposite = (transition == GeofenceEvent.GEOFENCE_TRANSITION_ENTER) ?
                    GeofenceEvent.GEOFENCE_TRANSITION_EXIT :
                    GeofenceEvent.GEOFENCE_TRANSITION_ENTER;
            DebugUtils.toast(context, req.logTag, "parked geofence " + ((transition == GeofenceEvent.GEOFENCE_TRANSITION_ENTER) ? "enter" : "exit"), true);

            // Reloads from preferences and overwrites the in-memory parkedFence, so the
            // re-registered fence is the persisted one.
            parkedFence = Sp.load(env.getSp(), "PARKED_FENCE", LatLngFence.class, req.logTag);
            if (parkedFence == null) {
                return;
            }

            createGeofence(req, parkedFence, opposite, "FLIP");
        } catch (Exception ex) {
            CLog.e(req.logTag, "flipParkedGeofence", ex);
        }
    }

    /**
     * Removal from the provider and deletion of the stored fences are independent: USER_FENCE and
     * PARKED_FENCE are removed from preferences even when removeGeofences throws.
     * geofencingEnabled is left as it is.
     */
    private void clearGeofences(TripRequest req) {
        try {
            cmsProvider.removeGeofences();
            CLog.i(req.logTag, null, "clearGeofences success", null);
        } catch (Exception ex) {
            CLog.e(req.logTag, "clearGeofences", ex);
        }
        // Deleting both keys makes hasParkedFence false and makes updateUserGeofence treat the
        // next fix as having no fence.
        env.getSp().edit()
                .remove("USER_FENCE")
                .remove("PARKED_FENCE")
                .apply();
    }

    /**
     * Success requires an event that has no error and names at least one fence. An event with zero
     * fences and no error still counts as failure.
     */
    private boolean checkGeofenceSuccess(TripRequest req) {
        boolean success = false;
        GeofenceEvent fences = req.geofenceEvent;
        if (fences != null) {
            if (fences.hasError()) {
                CLog.i(req.logTag, "checkGeofenceSuccess", "geofence, error code=" + req.geofenceEvent.getErrorCode());
            } else if (req.geofenceEvent.getFenceCount() == 0) {
                CLog.w(req.logTag, "checkGeofenceSuccess: received geofence event containing no fences and no error", null);
            } else {
                success = true;
                CLog.i(req.logTag, "checkGeofenceSuccess", "received geofence without error");
            }
        } else {
            CLog.w(req.logTag, "checkGeofenceSuccess: received geofence msg containing no event", null);
        }

        // On failure the user fence is forgotten, the parked fence stays stored but is marked not
        // created, and geofencing is flagged off. That blocks the canUpdateGeofences paths until a
        // bootstrap in checkNetworkLocationAvailability or a later successful createGeofence sets
        // it back to true.
        if (!success) {
            Sp.deleteSharedPreference(env.getSp(), "USER_FENCE", req.logTag);
            parkedFence = Sp.load(env.getSp(), "PARKED_FENCE", LatLngFence.class, req.logTag);
            if (parkedFence != null) {
                CLog.v(req.logTag, "checkGeofenceSuccess: updating parked geofence " + parkedFence);
                parkedFence.setCreated(false);
                Sp.save(env.getSp(), parkedFence.name, parkedFence, LatLngFence.class, req.logTag);
            } else {
                CLog.v(req.logTag, "checkGeofenceSuccess: no parked geofence found");
            }
            onGeofencingEnabledChange(req, false);
        }

        return success;
    }

    /**
     * Both values are Clock.now() milliseconds bounding the current GPS burst; 0 means none.
     * launchMainService extends or rejects bursts against gpsBurstEndMillis.
     */
    public long gpsBurstStartMillis = 0;
    public long gpsBurstEndMillis = 0;
    /**
     * Time of the last passive-burst launch, used as a rate limit. It is cleared when recording
     * reaches HIGH or when a vehicle EXIT transition arrives, so the next burst is not held back.
     */
    public long passiveBurstMillis = 0;

    /**
     * Null means not yet known and is treated as allowed by canUpdateGeofences; only an explicit
     * false blocks geofence updates.
     */
    public Boolean geofencingEnabled = null;
    /**
     * In-memory copy of the parked fence. It can be null while preferences still hold one, so
     * recreateParkedGeofence and flipParkedGeofence reload it.
     */
    public LatLngFence parkedFence = null;

    /**
     * Re-registers the parked fence, choosing the transition from where the device is now; without
     * a stored fence it creates one at the current location.
     */
    private void recreateParkedGeofence(TripRequest req, String message) {
        if (!canUpdateGeofences(req, "recreateParkedGeofence")) {
            return;
        }

        if (parkedFence == null) {
            parkedFence = Sp.load(env.getSp(), "PARKED_FENCE", LatLngFence.class, req.logTag);
        }
        Location location = req.getLocation();
        int transition = GeofenceEvent.GEOFENCE_TRANSITION_EXIT;

        if (parkedFence != null) {
            // The EXIT default assumes the device is still at the parked spot. If the fix is
            // farther than geofenceRadius, say 300 versus 125, the fence is registered for ENTER
            // instead.
            if (location != null && parkedFence.distanceTo(location.lat, location.lon) > geofenceRadius) {
                transition = GeofenceEvent.GEOFENCE_TRANSITION_ENTER;
            }
            CLog.d(req.logTag, "recreateParkedGeofence: transition " + ((transition == GeofenceEvent.GEOFENCE_TRANSITION_EXIT) ? "exit" : "enter"));
            createGeofence(req, parkedFence, transition, message);
        } else {
            // With neither a stored fence nor a location, nothing is created and the next request
            // will try again because hasParkedFence stays false.
            CLog.d(req.logTag, "recreateParkedGeofence: none found");
            if (location != null) {
                parkedFence = new LatLngFence(req.timestampMillis, location.lat, location.lon, location.acc, "PARKED_FENCE");
                createGeofence(req, parkedFence, transition, "INIT");
            }
        }
    }

    /**
     * -1 means updates are removed or not permitted, and 0 means the last request or removal
     * failed. Because the desired interval is never 0, a failure always forces a retry.
     * userActivityChangeMillis is the Clock.now() time of the last change and drives the 5-minute
     * throttle.
     */
    public long userActivityIntervalMillis = 0;
    public long userActivityChangeMillis = 0;

    /**
     * Time of the last network-location request or received fix; 0 forces
     * startNetworkLocationUpdates to request again. networkLocationCheckMillis records the last
     * request or removal attempt for the unavailability check.
     */
    public long networkLocationRequestMillis = 0;
    public long networkLocationCheckMillis = 0;

    /**
     * Compared by saveUserActivity through isDuplicate to skip repeated activity results.
     */
    public UserActivity lastUserActivity = null;
    /**
     * Time of the last accepted geofence exit; it rate-limits exits to one per 2 minutes and opens
     * the 2-minute window in which activity results can still trigger a GPS burst.
     */
    public long lastGeoExitMillis = 0;
    /**
     * Previous passive fix, used by process() to drop the same fix delivered twice within a
     * second.
     */
    public Location lastProcessedLocation = null;

    /**
     * Location recorded when a WiFi intent arrives; getDistanceFromWiFiLoss measures from it.
     */
    public Location lastWiFiLocation;

    /**
     * Runs process() for one request at a time on the handler thread, then finishes the job so its
     * owner knows the work is done.
     */
    private class StateChangeHandler extends Handler {

        public StateChangeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            TripRequest req = (TripRequest) msg.obj;
            process(req);
            req.request.finish();
        }
    }


    /**
     * Snapshot of the environment taken when the request is built, on the enqueuing thread rather
     * than the handler thread. Authentication, service state, detector type and both clocks
     * therefore reflect the moment of arrival, not the moment of processing.
     */
    class TripRequest {
        public final Intent intent;
        public final DispatchJob request;
        public final String logTag;
        public final boolean serviceRunning;
        public final int action;
        public final boolean tagDetector;
        public final boolean externalOnly;
        public final long timestampMillis;
        public final long elapsedMillis;
        public final boolean authenticated;
        public final boolean bootstrapRequest;
        public final boolean restart;
        public final GeofenceEvent geofenceEvent;
        public final boolean svrEnabled;

        /**
         * Filled during processing from the intent, the geofence trigger, the last known location
         * or the estimator; the accessors are synchronized.
         */
        public Location cachedLocation = null;

        public TripRequest(Intent intent, DispatchJob r) {
            this.intent = intent;
            this.request = r;

            // tagDetector is true for TAG and EXTERNAL_WITH_TAG. It changes launchMainService into
            // passive-burst behaviour and disables docked auto. externalOnly makes process() drop
            // the request.
            final DriveDetectorType detectMethod = env.getConfiguration().getActiveDriveDetector();
            this.logTag = "BgTripDetector-" + r.id;
            this.serviceRunning = CmtService.isRunning();
            this.action = getActionCode(intent);
            this.timestampMillis = Clock.now();
            this.elapsedMillis = SystemClock.elapsedRealtime();
            this.tagDetector = (detectMethod == DriveDetectorType.TAG || detectMethod == DriveDetectorType.EXTERNAL_WITH_TAG);
            this.externalOnly = detectMethod == DriveDetectorType.EXTERNAL_ONLY;
            // The geofence event is parsed only for geofence intents, so every other request has a
            // null geofenceEvent.
            this.geofenceEvent = (action == MSG_GEOFENCE_INTENT) ? cmsProvider.getGeofenceEvent(intent) : null;
            this.authenticated = env.getUserManager().isAuthenticated();
            this.svrEnabled = env.getConfiguration().isSvrEnabled();
            // Locked so that firstRun is consumed exactly once across concurrent enqueues. restart
            // is true only for boot-completed intents, while bootstrapRequest also covers that
            // first request.
            synchronized (BgTripDetector.this) {
                this.bootstrapRequest = (this.action == MSG_BOOTSTRAP_INTENT) || firstRun;
                firstRun = false;
                this.restart = this.action == MSG_RECONNECT_INTENT;
            }
        }

        public synchronized Location getLocation() {
            return cachedLocation;
        }

        public synchronized void setLocation(Location loc) {
            this.cachedLocation = loc;
        }

        /**
         * Used in the drop and update log lines of enqueueUpdate.
         */
        @Override
        public String toString() {
            if (intent == null) {
                return request.id + " no_intent (" + action + ")";
            } else if (intent.getAction() == null) {
                return request.id + " no_action (" + action + ")";
            } else {
                return request.id + " " + intent.getAction() + " (" + action + ")";
            }
        }
    }

    /**
     * Main decision routine, run by process() once a location is resolved. It refines the
     * location, tunes activity requests, handles start/stop, maintains geofences and network
     * location, and then tries each start trigger in turn. The early returns for start/stop, empty
     * or duplicate transitions, an active drive, failed start checks and missing activity content
     * skip every later step.
     */
    private void updateCurrentLocation(TripRequest req) {
        if (req.getLocation() != null) {
            final Location originalLoc = req.getLocation();
            final Location newLoc = locationFilter.updateCurrentLocation(originalLoc);
            // A large change, accuracy differing by more than 50 or fix time by more than 2
            // minutes, is logged at info. For example, accuracy 20 becoming 90 gives a difference
            // of 70 and an info line.
            if (!newLoc.equals(originalLoc)) {
                int accDiff = Math.abs((int) (newLoc.acc - originalLoc.acc));
                long epochDiff = Math.abs(newLoc.epoch - originalLoc.epoch);
                if (accDiff > 50 || epochDiff > TimeUnit.MINUTES.toMillis(2)) {
                    CLog.i(req.logTag, null, "updateCurrentLocation " + originalLoc + "->" + newLoc, null);
                } else {
                    CLog.d(req.logTag, "updateCurrentLocation " + originalLoc + "->" + newLoc);
                }
            }
            req.setLocation(newLoc);
        } else {
            // With no fix the estimator's current location is used and may itself be null; later
            // steps that need a location then skip their work.
            req.setLocation(locationFilter.getCurrentLocation());
            CLog.d(req.logTag, "Set location from estimate " + req.getLocation());
        }

        String actionName = getActionName(req);
        String message = actionName + " id=" + req.request.id;
        UserActivity ua = null;

        // Only activity intents produce ua. A null here (duplicate or empty) later ends processing
        // before the transition, BtAuto, dock, external-location and WiFi checks.
        if (req.action == MSG_NET_USER_ACTIVITY_INTENT) {
            ua = saveUserActivity(req);
        }

        // Faster activity updates are wanted during a drive and right after a restart or
        // bootstrap; otherwise updateUserActivityRequests may reduce or remove them.
        final boolean inDrive = CmtService.isInDrive();
        final boolean driveRateDesired = inDrive || req.restart || req.bootstrapRequest;
        updateUserActivityRequests(req, driveRateDesired);

        CLog.d(req.logTag, message + " location=" + req.getLocation());

        // A start/stop change never runs the geofence, network-location or start-detection steps
        // below.
        if (req.action == MSG_START_STOP_CHANGE) {
            StartStopTuple startStopEvent = req.intent.getParcelableExtra(EXTRA_START_STOP);
            if (startStopEvent != null) {
                // Any level other than HIGH is treated as a trip end and sets geofences at the
                // current location.
                if (startStopEvent.level == RecordingLevel.HIGH) {
                    // clear the pending passive burst timestamp as the trip has actually started
                    if (passiveBurstMillis > 0) {
                        CLog.i(req.logTag, null, "Clearing passive burst ts because of trip start", null);
                        passiveBurstMillis = 0;
                    }
                } else {
                    setParkedGeofence(req, startStopEvent);
                }
            } else {
                CLog.e(TAG, "Could not extract StartStopTuple from intent " + req.intent);
            }
            return;
        }

        // Rebuilds the parked fence after a restart or bootstrap, or whenever no created parked
        // fence is stored; the label tells the two cases apart in the log.
        if (req.restart || req.bootstrapRequest || !hasParkedFence(req)) {
            recreateParkedGeofence(req, (!req.restart && !req.bootstrapRequest) ? "NO_PARKED_FENCE" : "RESTART/BOOTSTRAP");
        }

        // The interrupted-trip and background-restriction checks run only on restart or bootstrap,
        // not on every signal.
        if (req.restart || req.bootstrapRequest) {
            tripSession.checkInterruptedTrip();
            checkBackgroundRestrictions(req);
        }

        rebroadcastDockEvent(req);

        // With SVR or a tag detector, every request except an external location pings the scanner.
        if (req.svrEnabled || req.tagDetector) {
            if (req.action != MSG_EXT_LOCATION_INTENT) {
                // poke the scanner for any update other than an external location
                btScanBootstrapper.ping();
            }
        }

        UserActivityTransition uat = null;

        // The duplicate check compares against lastTransition, which only holds ENTER, so only a
        // repeated ENTER under 600 seconds old is ignored. Repeated EXITs are processed again.
        if (req.action == MSG_UA_TRANSITION_INTENT) {
            UserActivityTransition prevUat = (UserActivityTransition) getLastTransition();

            uat = cmsProvider.getUserActivityTransition(req.intent);
            if (uat == null) {
                CLog.d(req.logTag, "Received UAT without content");
                return;
            }

            if (uat.equals(prevUat) && prevUat.getAgeInSeconds(req.elapsedMillis) < (10 * 60)) {
                CLog.i(req.logTag, null, "Ignoring duplicate UAT " + uat, null);
                return;
            }

            CLog.i(req.logTag, null, "Received UAT " + uat, null);
            TupleWriter.writeUserActivityTransition(uat);

            // The order matters: the transition is stored before the stillness and drive detectors
            // see it, and stillness is then forced off whatever the transition type.
            setLastTransition(uat);
            stillnessDetector.onUserActivityTransition(uat);
            driveDetector.setTransition(uat);

            // force stillness to false
            stillnessDetector.setNotStill(StillnessDetector.Trigger.USER_ACTIVITY);

            // clear existing burst timestamp if the user has seemingly exited a vehicle
            if (uat.transitionType == UserActivityTransitionType.EXIT &&
                    uat.activityType == DetectedActivityType.IN_VEHICLE &&
                    passiveBurstMillis > 0) {
                CLog.i(req.logTag, null, "Clearing passive burst ts because of UAT " + uat, null);
                passiveBurstMillis = 0;
            }
        }

        // While a drive is active, only the steps above run; geofences, network location and start
        // triggers are left untouched.
        if (inDrive) {
            CLog.d(req.logTag, "drive already active");
            return;
        }

        // The user fence is maintained before the parked fence is flipped. Network-location
        // updates are then requested at most hourly, and any geofence event clears the drive
        // detector's phantom state.
        updateUserGeofence(req);
        flipParkedGeofence(req);
        startNetworkLocationUpdates(req);
        if (req.action == MSG_GEOFENCE_INTENT) {
            driveDetector.clearPhantomState("GEOEXIT");
        }

        // Clearing both receive timestamps on restart means no activity or location is remembered
        // as received since the reboot.
        if (req.restart) {
            env.getSp()
                    .edit()
                    .remove("BG_TRIP_UA_RECEIVED_MILLIS")
                    .remove("BG_TRIP_LOCATION_RECEIVED_MILLIS")
                    .apply();
            // kick off all schedulers on restart
            ConfigFetcher.getInstance(context).clearRestartFlag();
            ServiceUtils.scheduleBackgroundJobs(req.logTag, context);
        }

        // The syncher is poked only for the request whose job id is 0.
        if (req.request.id == 0) {
            syncher.poke(new SyncCallback() {
                @Override
                public void finished(boolean success) {
                    CLog.i(TAG, null, "poked syncher, success=" + !success, null);
                }
            });
        }

        // On restart or bootstrap with the service not running, a trip-start intent with belief ND
        // and no reason is sent when foreground running is preferred or the fleet user is on duty.
        if ((req.restart || req.bootstrapRequest) && !req.serviceRunning &&
                (env.getConfiguration().isRunningServiceInForegroundPreferred()
                        || (env.getConfiguration().isFleetUser() && !FleetScheduleManager.get(context).isOffDuty()))) {
            Intent intent = new Intent(ACTION_TRIP_START_DETECTED);
            intent.putExtra(EXTRA_TRIP_START_DETECTED_BELIEF, DetectorBelief.ND.getValue());
            intentDispatcher.send(intent);
        }

        // Everything below can launch the main service, so processing stops if the environment
        // reports any non-start reason.
        if (!passDriveStartChecks(req)) {
            return;
        }

        // A screen that is on means the phone is being used, so a still state is cancelled.
        if (stillnessDetector.isStill()) {
            // screen going on makes this non-still
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm.isInteractive()) {
                stillnessDetector.setNotStill(StillnessDetector.Trigger.SCREEN_ON);
            }
        }

        if (req.action == MSG_GEOFENCE_INTENT) {
            stillnessDetector.setNotStill(StillnessDetector.Trigger.GEOFENCE);
        }

        // check for GEOFENCE event
        if (req.geofenceEvent != null && req.geofenceEvent.getGeofenceTransition() == GeofenceEvent.GEOFENCE_TRANSITION_EXIT &&
                req.timestampMillis - lastGeoExitMillis > TimeUnit.MINUTES.toMillis(2L)) {
            // Reached only for EXIT transitions at least 2 minutes after the last accepted exit.
            // For example, exits at T and T+90 s mean the second is not treated as a geoexit.
            lastGeoExitMillis = req.timestampMillis;
            CLog.i(req.logTag, null, "geoExit " + actionName, null);

            driveDetector.clearPhantomState(actionName);

            updateUserActivityRequests(req, true);

            // A vehicle ENTER transition under 10 minutes old is strong enough to launch with DR.
            // Otherwise the detector decides, and only an AM answer launches.
            UserActivityTransition lastUat = (UserActivityTransition) getLastTransition();
            if (lastUat != null && lastUat.transitionType == UserActivityTransitionType.ENTER
                    && lastUat.getAgeInSeconds(req.elapsedMillis) < (10 * 60)) {
                launchMainService(req, DetectorBelief.DR, PhoneOnlyStartReason.GEOFENCE);
            } else {
                // The distance since WiFi loss is -1 when unknown; see getDistanceFromWiFiLoss.
                DetectorBelief belief = driveDetector.detectDriveStartOnGeoexit(req.logTag, true, this.getDistanceFromWiFiLoss(req));
                if (belief == DetectorBelief.AM) {
                    launchMainService(req, DetectorBelief.AM, PhoneOnlyStartReason.GEOFENCE);
                }
            }
        } else {
            CLog.v(req.logTag, "did not geoExit");
        }

        // An activity result launches directly on DR or AM unless the detector suppresses it. A
        // weaker result can still trigger an AM burst within 2 minutes of a geoexit.
        if (req.action == MSG_NET_USER_ACTIVITY_INTENT) {
            if (ua != null) {
                DetectorBelief belief = driveDetector.detectDriveStartFromActivity(req.logTag, ua);
                PhoneOnlySuppressReason suppressReason = driveDetector.shouldSuppress();
                if (suppressReason == null) {
                    if (belief == DetectorBelief.DR || belief == DetectorBelief.AM) {
                        CLog.d(req.logTag, "UA: " + ((belief == DetectorBelief.DR) ? "DR" : "AM") + " " + ua);
                        launchMainService(req, belief, PhoneOnlyStartReason.USER_ACTIVITY);
                    } else if (req.timestampMillis - lastGeoExitMillis <= TimeUnit.MINUTES.toMillis(2L)) {
                        if (driveDetector.detectDriveStartOnGeoexit(req.logTag, false, this.getDistanceFromWiFiLoss(req)) == DetectorBelief.AM) {
                            // A burst is skipped when the speed window is already full and speed
                            // alone says ND, since a burst would add nothing to that speed
                            // information.
                            if (driveDetector.isSpeedWindowFull() && driveDetector.detectDriveStartFromSpeed(req.logTag) == DetectorBelief.ND) {
                                CLog.i(req.logTag, null, "UA: skipped GPS burst due to existing speed info", null);
                            } else {
                                launchMainService(req, DetectorBelief.AM, PhoneOnlyStartReason.GEOFENCE);
                            }
                        } else {
                            CLog.d(req.logTag, "UA: recent geoexit, but poor UA " + ua);
                        }
                    } else {
                        CLog.d(req.logTag, "UA: no recent geoexit");
                    }
                } else {
                    // A suppressed non-ND belief is logged at info so that lost starts stand out;
                    // suppressed ND results go to debug.
                    if (belief != DetectorBelief.ND) {
                        CLog.i(req.logTag, null, "UA: suppress " + suppressReason + " " + ua, null);
                    } else {
                        CLog.d(req.logTag, "UA: suppress " + suppressReason + " " + ua);
                    }
                }
            } else {
                // processing stops here
                return;
            }
        }

        // Only transitions under 10 minutes old act: a fresh ENTER launches with DR unless
        // suppressed, and a fresh EXIT asks for faster activity updates.
        if (uat != null) {
            if (uat.getAgeInSeconds(req.elapsedMillis) < (10 * 60)) {
                if (uat.transitionType == UserActivityTransitionType.ENTER) {
                    PhoneOnlySuppressReason suppressReason = driveDetector.shouldSuppress();
                    if (suppressReason != null) {
                        CLog.i(req.logTag, null, "UAT: suppress " + suppressReason + " " + uat, null);
                    } else {
                        launchMainService(req, DetectorBelief.DR, PhoneOnlyStartReason.UA_TRANSITION);
                    }
                } else {
                    updateUserActivityRequests(req, true);
                }
            } else {
                CLog.i(req.logTag, null, "Received UAT " + uat + " (stale)", null);
            }
        }

        // Only a connect event starts a trip; disconnects and unparseable events do nothing.
        if (req.action == MSG_BT_AUTO_INTENT) {
            BtAutoEvent evt = BtAutoEvent.fromIntent(req.intent);
            if (evt != null && evt.isConnected) {
                CLog.i(req.logTag, null, "BtAuto: connected " + evt.mac, null);
                launchMainService(req, DetectorBelief.DR, PhoneOnlyStartReason.BT_AUTO);
            }
        }

        if (req.action == MSG_DOCK_EVENT) {
            final int dockState = req.intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
            // A missing extra gives -1, which counts as docked but not as a car dock, so it never
            // launches. Docked auto is ignored for tag detectors.
            final boolean isDocked = dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED;
            final boolean isCar = dockState == Intent.EXTRA_DOCK_STATE_CAR;
            final boolean isEnabled = !req.tagDetector && env.getInternalConfiguration().isDockedAutoEnabled();

            CLog.i(req.logTag, null, "DockedAuto: isDocked=" + isDocked + " isCar=" + isCar + " isEnabled=" + isEnabled, null);
            if (isEnabled && isDocked && isCar) {
                launchMainService(req, DetectorBelief.DR, PhoneOnlyStartReason.DOCKED_AUTO);
            }
        }

        // Only GPS fixes with a valid speed feed the speed window. DR launches with PASSIVE_GPS,
        // and AM only clears phantom state and speeds up activity updates.
        if (req.action == MSG_EXT_LOCATION_INTENT) {
            if(req.getLocation()!= null && req.getLocation().source == LocationSource.GPS &&
                    req.getLocation().sp != Location.INVALID_SPEED){
                DetectorBelief belief = driveDetector.addSpeedSample(req.logTag, req.getLocation());

                CLog.v(req.logTag, "Received GPS. Speed=" + req.getLocation().sp + ", belief=" + belief);
                if (belief == DetectorBelief.DR) {
                    launchMainService(req, DetectorBelief.DR, PhoneOnlyStartReason.PASSIVE_GPS);
                } else if (belief == DetectorBelief.AM) {
                    // GPS indicates AM
                    driveDetector.clearPhantomState(actionName);
                    updateUserActivityRequests(req, true);
                }
            }else{
                CLog.d(req.logTag, "MSG_EXT_LOCATION but ignoring location " + req.getLocation());
            }
        }

        // The location stored here becomes the reference for later distance-from-WiFi checks.
        if (req.action == MSG_WIFI_INTENT) {
            CLog.i(req.logTag, null, "WiFi, starting UA burst", null);
            this.lastWiFiLocation = req.getLocation();
            driveDetector.clearPhantomState(actionName);
            updateUserActivityRequests(req, true);
        }
    }

    /**
     * Records the outcome in preferences under BG_TRIP_DETECTOR_FAIL_START_CHECKS_KEY via
     * logChange. Success is passed as the string OK, so recovery appears as a change to OK.
     */
    private boolean passDriveStartChecks(TripRequest req) {
        List<NonStartReasons> reasons = env.getNonStartReasons();
        logChange(req, "passDriveStartChecks", "BG_TRIP_DETECTOR_FAIL_START_CHECKS_KEY",
                reasons.isEmpty() ? "OK" : StringUtils.getString(reasons));
        return reasons.isEmpty();
    }

    /**
     * Returns the activity only when it has content and differs from the previous one, so callers
     * can treat null as nothing new.
     */
    private UserActivity saveUserActivity(TripRequest request) {
        UserActivity ua = cmsProvider.getUserActivity(request.intent);
        if (ua != null) {
            if (ua.isDuplicate(lastUserActivity)) {
                CLog.d(request.logTag, "saveUserActivity: duplicate " + ua);
                return null;
            }
            TupleWriter.writeUserActivity(ua);
            // A still confidence below 95 is enough to end a still state; at 95 or above the
            // stillness detector is left alone.
            if (ua.stillConfidence < 95 && stillnessDetector.isStill()) {
                stillnessDetector.setNotStill(StillnessDetector.Trigger.USER_ACTIVITY);
            }
            CLog.d(request.logTag, "saveUserActivity ua=" + ua + " previous=" + lastUserActivity);
            lastUserActivity = ua;
            // The receive time is stored as elapsed-realtime milliseconds; a restart deletes it.
            env.getSp()
                    .edit()
                    .putLong("BG_TRIP_UA_RECEIVED_MILLIS", request.elapsedMillis)
                    .apply();
            return ua;
        } else {
            CLog.w(request.logTag, "saveUserActivity: no content", null);
        }
        return null;
    }

    private void persistUserActivity(UserActivity ua) {
        if (ua != null) {
            TupleWriter.writeUserActivity(ua);
        }
    }

    /**
     * Without permission it returns early and leaves the interval fields unchanged.
     */
    private void removeUserActivityRequests(TripRequest req, String message) {
        if (!PermissionUtils.hasUserActivityPermissions(context)) {
            CLog.v(TAG, "removeUserActivityRequests: no permission");
            return;
        }

        try {
            cmsProvider.removeUserActivity();
            CLog.i(req.logTag, null, "removeUserActivityRequests: removed because " + message, null);
            // On success the interval becomes -1 and the change time is stamped, which starts the
            // 5-minute throttle. On failure it becomes 0, which never matches a desired interval,
            // so the next update retries.
            userActivityIntervalMillis = -1;
            userActivityChangeMillis = req.timestampMillis;
        } catch (Exception ex) {
            CLog.e(req.logTag, "removeUserActivityRequests", ex);
            userActivityIntervalMillis = 0;
        }
    }

    /**
     * Picks the activity-update interval: 10 s in a drive, 1 minute when a drive is wanted or the
     * last transition is ENTER, removal otherwise or whenever isDataUpload is off. The provider is
     * called only when the interval changes.
     */
    private void updateUserActivityRequests(TripRequest req, boolean driveDetected) {
        final boolean driveRate = onlineConfig.isDataUpload();

        CLog.v(req.logTag, "updateUserActivityRequests: isDriveRateDesired=" + driveDetected +
                " recent=" + ((req.timestampMillis - userActivityChangeMillis) < TimeUnit.MINUTES.toMillis(5)) +
                " action=" + (req.action != MSG_START_STOP_CHANGE));
        // Requests that do not want the drive rate are throttled for 5 minutes after the last
        // change. Start/stop changes bypass the throttle, and so does any request while
        // isDataUpload is off, so removal is not delayed.
        if (!driveDetected && (req.timestampMillis - userActivityChangeMillis) < TimeUnit.MINUTES.toMillis(5) &&
                req.action != MSG_START_STOP_CHANGE && driveRate) {
            CLog.d(req.logTag, "updateUserActivityRequests: recently changed");
            return;
        }

        boolean hasPermissions = PermissionUtils.hasUserActivityPermissions(context);
        CLog.di(TAG, "updateUserActivityRequests", "hasUserActivityPermissions=" + hasPermissions, null);
        if (!hasPermissions) {
            userActivityIntervalMillis = -1;
            userActivityChangeMillis = req.timestampMillis;
            return;
        }

        // Example: a bootstrap (driveDetected true) outside a drive gives 60000 ms. With a
        // previous interval of -1 this calls requestUserActivity(60000) and stores 60000.
        long intervalDesired = (!driveDetected && !isEntering()) ? -1 : TimeUnit.MINUTES.toMillis(1);
        if (CmtService.isInDrive()) {
            intervalDesired = TimeUnit.SECONDS.toMillis(10);
        }
        if (!driveRate) {
            intervalDesired = -1;
        }

        // An unchanged interval leaves userActivityChangeMillis as it was, so the throttle window
        // is not extended.
        if (intervalDesired == userActivityIntervalMillis) {
            CLog.v(req.logTag, "updateUserActivityRequests: unchanged " + userActivityIntervalMillis);
            return;
        }

        // The change time is stamped before the call, so a failed request still throttles
        // non-drive retries for 5 minutes.
        userActivityChangeMillis = req.timestampMillis;

        if (intervalDesired > 0) {
            try {
                cmsProvider.requestUserActivity(intervalDesired);
                CLog.i(req.logTag, null, "updateUserActivityRequests: " + userActivityIntervalMillis + "->" + intervalDesired, null);
                userActivityIntervalMillis = intervalDesired;
            } catch (Exception e) {
                CLog.e(req.logTag, "updateUserActivityRequests", e);
                userActivityIntervalMillis = 0;
            }
        } else {
            removeUserActivityRequests(req, "idle");
        }
    }

    /**
     * Keeps the newest transition by elapsedRealtime. An older one arriving late is ignored, a
     * newer ENTER replaces the stored one, and any newer non-ENTER or null clears it.
     */
    private void setLastTransition(UserActivityTransition uat) {
        CLog.v(TAG, "setLastTransition " + uat);
        if (this.lastTransition != null && uat != null && this.lastTransition.elapsedRealtime > uat.elapsedRealtime) {
            // ignore the new UAT
            CLog.w(TAG, "setLastTransition: ignoring transition " + uat + " because it is older than " + this.lastTransition, null);
            return;
        }
        if (uat != null && uat.transitionType == UserActivityTransitionType.ENTER) {
            CLog.v(TAG, "setLastTransition: set " + uat);
            this.lastTransition = uat;
        } else {
            this.lastTransition = null;
        }
    }

    private UserActivityTransition getLastTransition() {
        return this.lastTransition;
    }

    /**
     * True only when the stored transition exists and is ENTER, which raises the idle activity
     * rate to 1 minute.
     */
    private boolean isEntering() {
        UserActivityTransition last = (UserActivityTransition) getLastTransition();
        if (last == null) {
            return false;
        }
        return (last.transitionType == UserActivityTransitionType.ENTER);
    }

    /**
     * Retrieves the instance of this class.
     *
     * @param context the context
     * @return an instance
     */
    public static synchronized BgTripDetector getInstance(Context context) {
        if (instance == null) {
            // The environment is built from the application context, so the singleton does not
            // keep a shorter-lived context. The first call also registers the receiver through the
            // constructor.
            CoreEnv env = new DefaultCoreEnv(context.getApplicationContext());
            instance = new BgTripDetector(env, FeatureFlags.getInstance(context),
                    ConnectionManager.get(context),
                    PhoneOnlyStartDetector.getInstance(context),
                    StillnessDetector.get(context),
                    BtScanBootstraper.get(context),
                    InterruptedTripManager.getInstance(context),
                    ServiceNotifier.getInstance(context),
                    TripServiceManager.getInstance(context),
                    Syncher.get(context),
                    new CmsProvider(context),
                    new LocationEstimator());
        }
        return instance;
    }

    public void enqueueUpdate(Intent intent, DispatchJob request) {
        // The request snapshot is taken before the lock, on the caller's thread. A request later
        // dropped as a duplicate has still consumed firstRun.
        TripRequest treq = new TripRequest(intent, request);
        CLog.d(TAG, "update start id=" + request.id);
        synchronized (this) {
            ensureStateHandler();

            // hasMessages sees only messages still queued, not the one being handled. A second
            // network-location intent arriving while one waits is dropped and its job finished,
            // but one arriving during processing is queued.
            if (stateHandler.hasMessages(treq.action)) {
                CLog.w(TAG, "Dropping duplicate " + treq, null);
                request.finish();
                return;
            }

            Message message = Message.obtain();
            message.what = treq.action;
            message.obj = treq;

            CLog.d(TAG, "update " + treq);
            stateHandler.sendMessage(message);
        }
    }

    /**
     * Callers hold this object's lock, so only one handler thread is ever started.
     */
    private void ensureStateHandler() {
        if (stateHandler == null) {
            HandlerThread ht = new ConcurrentUtils.MonitoredHandlerThread("BgTripDetector", false);
            CLog.v(TAG, "constructing StateChangeHandler threadId=" + ht.getId());
            ht.start();
            stateHandler = new StateChangeHandler(ht.getLooper());
        }
    }

    /**
     * Entry point on the handler thread. It returns early for unauthenticated or external-only
     * setups, failed geofence events and unavailable network location. Otherwise it resolves a
     * location from the best source and hands off to updateCurrentLocation.
     */
    @SuppressLint("MissingPermission")
    public void process(TripRequest req) {
        // Logging out tears everything down: network location, activity requests and geofences.
        // parkedFence is cleared in memory, and the start checks run only to record the state.
        if (!req.authenticated) {
            parkedFence = null;
            stopNetworkLocationUpdates(req);
            removeUserActivityRequests(req, "NOAUTH");
            clearGeofences(req);
            passDriveStartChecks(req);
            return;
        }

        // External-only detection ignores every signal, but still tears down the background
        // requests when a bootstrap arrives.
        if (req.externalOnly) {
            CLog.di(TAG, "process", "Dropping all manual only requests", null);
            if (req.bootstrapRequest) {
                stopNetworkLocationUpdates(req);
                removeUserActivityRequests(req, "EXTERNAL");
                clearGeofences(req);
            }
            return;
        }

        if (req.action == MSG_GEOFENCE_INTENT) {
            if (!checkGeofenceSuccess(req)) {
                return;
            }
        }

        // This also stores the location carried by a network-location intent, so it must run
        // before the passive extraction below.
        if (!checkNetworkLocationAvailability(req)) {
            return;
        }

        android.location.Location androidLocation = extractPassiveLocation(req);
        if (androidLocation != null) {
            Location loc = new Location(androidLocation, null);

            // Two fixes are duplicates when equal by Location.equals and no more than 1000 ms
            // apart. Epochs of 5000 and 5800 differ by 800 and the second fix is dropped.
            if (loc.equals(lastProcessedLocation) && Math.abs(loc.epoch - lastProcessedLocation.epoch) <= 1000) {
                CLog.i(req.logTag, null, "Dropping duplicate location " + loc, null);
                return;
            }
            CLog.v(req.logTag, "Not duplicate location: old=" + lastProcessedLocation + " new=" + loc);
            lastProcessedLocation = loc;
            req.setLocation(loc);
            updateCurrentLocation(req);
        } else {
            // A network-location intent without a usable fix skips updateCurrentLocation, so no
            // geofence or start logic runs for it.
            if (req.action == MSG_NET_LOCATION_INTENT) {
                if (req.getLocation() != null) {
                    updateCurrentLocation(req);
                }
            } else if (req.action == MSG_GEOFENCE_INTENT && req.geofenceEvent != null && req.geofenceEvent.getTriggeringLocation() != null) {
                // The triggering location is tagged NETLOC and written as a tuple before the
                // estimator refines it.
                android.location.Location loc = req.geofenceEvent.getTriggeringLocation();
                if (loc != null) {
                    // location that triggered the geofence
                    Location locPitt = new Location(loc, LocationSource.NETLOC);
                    TupleWriter.writeLocation(locPitt);
                    req.setLocation(locPitt);
                    updateCurrentLocation(req);
                }
            } else {
                // Other actions use the last known location when permitted. updateCurrentLocation
                // runs even when that is null, falling back to the estimate, but an exception from
                // the provider skips it.
                if (PermissionUtils.hasMinimalNetLocPermission(context)) {
                    try {
                        // try immediate
                        final android.location.Location location = cmsProvider.getLastLocation();
                        if (location != null) {
                            CLog.v(req.logTag, "onComplete location=" + location);
                            req.setLocation(new Location(location, LocationSource.NETLOC));
                        } else {
                            CLog.w(req.logTag, "onComplete: null location", null);
                        }
                        updateCurrentLocation(req);
                    } catch (Exception ex) {
                        CLog.e(req.logTag, "process", ex);
                    }
                } else {
                    updateCurrentLocation(req);
                }
            }
        }
    }

    /**
     * Three gates, all needed: the online flag, usable network location with background
     * permission, and geofencing not explicitly disabled (null passes).
     */
    private boolean canUpdateGeofences(TripRequest request, String msg) {
        if (!onlineConfig.isSpeedAlerts()) {
            CLog.di(request.logTag, msg, "disabled via online config", null);
            return false;
        }

        if (!isNetLocUsable()) {
            CLog.di(request.logTag, msg, "netloc not enabled or missing required permissions", null);
            return false;
        }

        if ((geofencingEnabled != null) && !geofencingEnabled) {
            CLog.di(request.logTag, msg, "geofence not enabled", null);
            return false;
        }

        return true;
    }

    private void updateUserGeofence(TripRequest req) {
        Location loc = req.getLocation();

        if (loc == null) {
            CLog.di(req.logTag, "updateUserGeofence", "no location or not enabled", null);
            return;
        }

        if (!canUpdateGeofences(req, "updateUserGeofence")) {
            return;
        }

        // Within 500 of the parked fence the parked fence already covers the area, so no user
        // fence is set.
        if (parkedFence != null && parkedFence.distanceTo(loc.lat, loc.lon) < 500) {
            CLog.di(req.logTag, "updateUserGeofence", "Too close to parked geofence", null);
            return;
        }

        LatLngFence lastFence = Sp.load(env.getSp(), "USER_FENCE", LatLngFence.class, req.logTag);
        // A restart always places a fresh user fence even when one is stored.
        if (lastFence == null || req.restart) {
            CLog.d(req.logTag, "updateUserGeofence: no existing geofence or restart");
            createUserGeofence(req, loc, "NEW");
            return;
        } else if (req.geofenceEvent != null && !req.geofenceEvent.hasError() && !req.geofenceEvent.isParkedFence()) {
            // Any successful event from a fence other than the parked one means the user fence
            // fired, so it is replaced at the current location.
            CLog.di(req.logTag, "updateUserGeofence", "Reset after exit", null);
            createUserGeofence(req, loc, "EXIT");
            return;
        }

        // check distance to the current user fence
        CLog.d(req.logTag, "updateUserGeofence" + loc);

        // distanceBetween writes the distance in metres into element 0.
        float[] distanceArray = new float[1];
        android.location.Location.distanceBetween(loc.lat, loc.lon, lastFence.lat, lastFence.lon, distanceArray);
        float distance = distanceArray[0];

        if (distance < geofenceRadius) {
            CLog.d(req.logTag, "updateUserGeofence inside " + distance + "<" + geofenceRadius);
            // Inside the fence, a fix more than 1 better than the stored accuracy moves the fence.
            // For example, 30 against 40 replaces it (30 < 39), while 39.5 only refreshes the
            // timestamp.
            if (req.getLocation().acc < (lastFence.accuracy - 1)) {
                CLog.di(req.logTag, "updateUserGeofence",
                        "replacing existing geofence " + lastFence + " with " + loc, null);
                createUserGeofence(req, loc, "UPDATE");
            } else {
                CLog.di(req.logTag, "updateUserGeofence", "update clock existing geofence", null);
                Sp.save(env.getSp(), "USER_FENCE", new LatLngFence(req.timestampMillis, lastFence.lat, lastFence.lon, lastFence.accuracy, "USER_FENCE"), LatLngFence.class, req.logTag);
            }
        } else if (loc.acc > 250 && lastFence.accuracy < 150 && (Clock.now() - lastFence.ts < 30 * 60 * 1000 || distance < loc.acc)) {
            // A poor fix (over 250) is not trusted against a good fence (under 150) that is recent
            // or that lies within the fix's own accuracy. For example, accuracy 400 at distance
            // 300 from an 80-accuracy fence is ignored.
            CLog.di(req.logTag, "updateUserGeofence", "ignoring " + loc + " with fence " + lastFence, null);
        } else {
            // Otherwise the device has left the user fence. A new one is placed here and phantom
            // state is cleared.
            CLog.di(req.logTag, "updateUserGeofence", "exit: lastFence=" + lastFence + " distance=" + distance + " acc=" + loc.acc, null);
            createUserGeofence(req, loc, "EXIT");
            driveDetector.clearPhantomState("LOCATION");
        }
    }

    /**
     * null means unknown and changes nothing. Restricted outside power save shows the notification
     * once, and any other result cancels it if shown. The shown flag lives only in memory.
     */
    private void checkBackgroundRestrictions(TripRequest req) {
        final Boolean result = BatteryOptimizationUtils.isBackgroundRestricted(context);
        CLog.d(req.logTag, "checkBackgroundRestrictions isBackgroundRestricted=" + result);
        if (result == null) {
            // do nothing
        } else if (result && !BatteryOptimizationUtils.isInPowerSave(context)) {
            if (!backgroundRestrictedNotified) {
                CLog.i(req.logTag, null, "Notifying user background restricted", null);
                serviceNotifier.display(ServiceNotificationType.BACKGROUND_RESTRICTED, -1);
                backgroundRestrictedNotified = true;
            }
        } else {
            if (backgroundRestrictedNotified) {
                serviceNotifier.cancel2(ServiceNotificationType.BACKGROUND_RESTRICTED);
                backgroundRestrictedNotified = false;
            }
        }
    }

    /**
     * Read and written only by checkBackgroundRestrictions, so one notification is shown per
     * restricted period.
     */
    public boolean backgroundRestrictedNotified = false;

    /**
     * User fences are always registered for EXIT, since they exist to detect leaving the current
     * spot.
     */
    private void createUserGeofence(TripRequest req, Location loc, String message) {
        LatLngFence lastFence = new LatLngFence(req.timestampMillis, loc.lat, loc.lon, loc.acc, "USER_FENCE");
        createGeofence(req, lastFence, GeofenceEvent.GEOFENCE_TRANSITION_EXIT, message);
    }

    /**
     * Location services must be on. The distance is -1 when the request has no location and is
     * only logged.
     */
    private void createGeofence(TripRequest req, LatLngFence fence, int type, String message) {
        if (!PermissionUtils.isLocationEnabled(context)) {
            logValueIfChanged(req, "createGeofence", "location not enabled");
            return;
        }

        float distance = (req.getLocation() != null) ? fence.distanceTo(req.getLocation().lat, req.getLocation().lon) : -1;
        message = "createGeofence " + message + " geofence " + fence + " distance=" + distance;
        CLog.i(req.logTag, null, message, null);
        DebugUtils.toast(context, req.logTag, message, false);

        boolean success = true;
        try {
            cmsProvider.createGeofence(fence, type);
            CLog.i(req.logTag, null, "createGeofence success " + fence, null);
            try {
                // The fence is marked created and saved under its own name only after the provider
                // accepts it. A save failure is logged but does not count as a geofencing failure.
                fence.setCreated(true);
                Sp.save(env.getSp(), fence.name, fence, LatLngFence.class, req.logTag);
            } catch (Exception e) {
                CLog.e(req.logTag, "clearGeofences", e);
            }
        } catch (Exception e) {
            // A provider failure turns geofencing off through onGeofencingEnabledChange, which
            // blocks the canUpdateGeofences paths.
            success = false;
            CLog.e(req.logTag, "clearGeofences", e);
        }
        onGeofencingEnabledChange(req, success);
    }

    private void onGeofencingEnabledChange(TripRequest req, boolean isEnabled) {
        // A device event is recorded only on a real change. From the initial null, the first value
        // of either kind is recorded.
        if (((geofencingEnabled != null) && (isEnabled == geofencingEnabled))) {
            CLog.v(req.logTag, "onGeofencingEnabledChange: already " + isEnabled);
            return;
        }

        CLog.i(req.logTag, "onGeofencingEnabledChange", geofencingEnabled + "->" + isEnabled);
        env.getEventsManager().record(isEnabled ? DeviceEvent.GEOFENCING_ENABLED : DeviceEvent.GEOFENCING_DISABLED);
        geofencingEnabled = isEnabled;
    }

    private void startNetworkLocationUpdates(TripRequest req) {
        // Requests at most once an hour measured from the last request or received fix. A request
        // 40 minutes after the last one is skipped, and a steady stream of network fixes keeps
        // pushing the next request back.
        if ((req.timestampMillis - networkLocationRequestMillis) < (1000 * 60 * 60)) {
            CLog.v(req.logTag, "startNetworkLocationUpdates: received location " + (req.timestampMillis - networkLocationRequestMillis) / 1000 + "s ago");
            return;
        }

        CLog.v(req.logTag, "startNetworkLocationUpdates");
        requestOrRemoveLocationUpdates(req, true);
    }

    /**
     * Used by process() when the user is unauthenticated, and at bootstrap in external-only mode.
     */
    private void stopNetworkLocationUpdates(TripRequest req) {
        CLog.v(req.logTag, "stopNetworkLocationUpdates");
        requestOrRemoveLocationUpdates(req, false);
    }

    private void requestOrRemoveLocationUpdates(TripRequest req, boolean start) {
        if (!PermissionUtils.canNetLocBeUsed(context)) {
            logValueIfChanged(req, "requestOrRemoveLocationUpdates", "not enabled or missing required permissions");
            // Resetting to 0 lets the next startNetworkLocationUpdates retry as soon as network
            // location becomes usable.
            networkLocationRequestMillis = 0;
            return;
        }

        // With the online flag off, a start becomes a removal, so requests left from earlier are
        // withdrawn.
        if (!onlineConfig.isCrashDetection() && start) {
            logValueIfChanged(req, "requestOrRemoveLocationUpdates", "Disabled via online config");
            start = false;
        }

        networkLocationCheckMillis = req.timestampMillis;

        if (start) {
            try {
                cmsProvider.requestLocationUpdates(TimeUnit.MINUTES.toMillis(15),
                        TimeUnit.MINUTES.toMillis(1),
                        150f,
                        -1L);
                // A failed request leaves the timestamp unchanged, so a retry depends on the
                // hourly window computed from the previous value.
                networkLocationRequestMillis = req.timestampMillis;
                logValueIfChanged(req, "requestOrRemoveLocationUpdates", "started");
            } catch (Exception ex) {
                CLog.e(req.logTag, "requestOrRemoveLocationUpdates", ex);
            }
        } else {
            try {
                cmsProvider.removeLocationUpdates();
                logValueIfChanged(req, "requestOrRemoveLocationUpdates", "stopped");
                networkLocationRequestMillis = 0;
            } catch (Exception ex) {
                CLog.e(req.logTag, "requestOrRemoveLocationUpdates: stop failed", ex);
            }
        }
    }

    private boolean checkNetworkLocationAvailability(TripRequest req) {
        boolean available = true;
        // Only network-location intents can report unavailability; every other action counts as
        // available.
        if (req.action == MSG_NET_LOCATION_INTENT) {
            Bundle extras = req.intent.getExtras();
            available = extras == null || !extras.containsKey(EXTRA_IS_LOCATION_AVAILABLE) || extras.getBoolean(EXTRA_IS_LOCATION_AVAILABLE);

            // use the location carried by the request, if any
            android.location.Location loc = extractPassiveLocation(req);
            if (loc != null) {
                CLog.d(req.logTag, "checkNetworkLocationAvailability: netloc received");
                env.getSp()
                        .edit()
                        .putLong("BG_TRIP_LOCATION_RECEIVED_MILLIS", req.elapsedMillis)
                        .apply();
                // A received fix counts as a request for the hourly window and is written as a
                // tuple with no source set.
                networkLocationRequestMillis = req.timestampMillis;
                Location loc2 = new Location(loc, null);
                TupleWriter.writeLocation(loc2);
                req.setLocation(loc2);
            }
        }

        boolean isEnabled = PermissionUtils.isNetLocEnabled(context);

        if (!available) {
            long timeSinceLastCheck = (this.networkLocationCheckMillis > 0) ?
                    (req.timestampMillis - this.networkLocationCheckMillis) / 1000 : -1;
            CLog.i(req.logTag, null, "checkNetworkLocationAvailability: unavailable. requested/removed " + timeSinceLastCheck + "s ago" +
                    ", isEnabled=" + isEnabled, null);
            // Unavailability speeds up activity updates only if the last request or removal was
            // over 10 s ago and network location is enabled. A check 5 s ago, or none ever (-1),
            // does nothing.
            if (timeSinceLastCheck > 10 && isEnabled) {
                updateUserActivityRequests(req, true);
            }
        }

        // Disabled network location resets the request time so updates are asked for again once it
        // comes back.
        if (!isEnabled) {
            networkLocationRequestMillis = 0;
            CLog.i(req.logTag, "checkNetworkLocationAvailability", "netloc not enabled");
        } else if (req.bootstrapRequest) {
            // Bootstrap re-syncs geofencingEnabled with current permissions. This is one of the
            // ways a failed geofence state becomes enabled again.
            onGeofencingEnabledChange(req, isNetLocUsable());
        }

        return available;
    }

    public boolean isNetLocUsable() {
        boolean isEnabled = PermissionUtils.canNetLocBeUsed(context);
        // From API level 29, background location permission is also required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // background location permission is also required from Android 10
            isEnabled &= ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return isEnabled;
    }

    /**
     * Called for trip ends, meaning start/stop changes below HIGH, and gated like the other
     * geofence updates.
     */
    private void setParkedGeofence(TripRequest req, StartStopTuple event) {
        if (!canUpdateGeofences(req, "setParkedGeofence")) {
            return;
        }

        Location loc = req.getLocation();
        if (loc != null) {
            // A real trip end sets a new parked fence for EXIT at the stop location.
            if (!event.phantom) {
                parkedFence = new LatLngFence(req.timestampMillis, loc.lat, loc.lon, loc.acc, "PARKED_FENCE");
                createGeofence(req, parkedFence, GeofenceEvent.GEOFENCE_TRANSITION_EXIT, "TRIP_STOP");
            } else {
                // set a user geofence only when far enough from the parked geofence
                if (parkedFence != null &&
                        parkedFence.distanceTo(loc.lat, loc.lon) >= 500) {
                    // A phantom trip leaves the parked fence alone. It sets a user fence only when
                    // at least 500 from an in-memory parked fence, and skips it when parkedFence
                    // is null.
                    CLog.i(req.logTag, null, "setParkedGeofence: setting user geofence at end of phantom trip", null);
                    createUserGeofence(req, loc, "TRIP_STOP");
                } else {
                    CLog.i(req.logTag, null, "setParkedGeofence: skipping user geofence at end of phantom trip", null);
                }
            }
        } else {
            CLog.w(req.logTag, "setParkedGeofence: trip end, but no location", null);
        }
    }

    /**
     * Last value logged per message key, kept in memory only, so repeated states log at verbose.
     */
    public final Map<String, String> loggedValues = new HashMap<>();

    /**
     * Logs at info the first time a message has a value and whenever that value changes, and at
     * verbose otherwise.
     */
    private void logValueIfChanged(TripRequest req, String message, String value) {
        final String lastValue = loggedValues.get(message);
        if (!value.equals(lastValue)) {
            loggedValues.put(message, value);
            CLog.i(req.logTag, null, message + ": " + value, null);
        } else {
            CLog.v(req.logTag, message + ": " + value);
        }
    }

    /**
     * Like logValueIfChanged but persisted under key, so a change is detected across process
     * restarts. A restart request always logs and rewrites the value.
     */
    private void logChange(TripRequest req, String message, String key, String value) {
        CLog.d(req.logTag, "logChange: " + message + " " + value);
        String lastValue = env.getSp().getString(key, null);
        if (value == null) {
            if (lastValue != null || req.restart) {
                CLog.i(req.logTag, null, message + " " + lastValue + "->OK", null);
                env.getSp().edit().remove(key).apply();
            }
        } else if (lastValue == null || !value.equals(lastValue) || req.restart) {
            // A non-null value is written when it differs from the stored one, when nothing is
            // stored yet, or on restart.
            CLog.w(req.logTag, message + " " + (lastValue == null ? "OK" : lastValue) + "->" + value, null);
            env.getSp().edit().putString(key, value).apply();
        }
    }

    /**
     * Sends the trip-start broadcast after applying tag-detector rules, passive-burst and
     * GPS-burst rate limits, and the relabelling of passive GPS starts.
     */
    public void launchMainService(TripRequest req, DetectorBelief belief, PhoneOnlyStartReason reason) {
        // With a tag detector, DR and AM become PB and ND is dropped. BtAuto then becomes AM.
        // Other reasons need passive bursts enabled and, above API level 29, background location.
        if (req.tagDetector) {
            if (belief == DetectorBelief.DR || belief == DetectorBelief.AM) {
                belief = DetectorBelief.PB;
            } else if (belief == DetectorBelief.ND) {
                CLog.w(TAG, "launchMainService: received NOT_DRIVING", null);
                return;
            }

            if (reason == PhoneOnlyStartReason.BT_AUTO) {
                belief = DetectorBelief.AM;
            } else {

                long passiveBurstRateMillis = env.getInternalConfiguration().getPassiveBurstRateMillis();
                if (passiveBurstRateMillis <= 0) {
                    CLog.di(TAG, "launchMainService", "passive bursts disabled by mobile config", null);
                    return;
                }

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    final int locationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                        CLog.di(TAG, "launchMainService", "passive bursts disabled when location permission is " +
                                        PermissionUtils.getGpsPermissionState(context) + " with Android API version " + Build.VERSION.SDK_INT
                                , null);
                        return;
                    }
                }
            }
        }

        // Activity updates are sped up even when the checks below go on to reject the launch.
        updateUserActivityRequests(req, true);

        if (belief == DetectorBelief.PB) {
            long passiveBurstTimeoutMillis = env.getInternalConfiguration().getPassiveBurstTimeoutMillis();
            // A PB launch within the configured timeout of the previous one is rejected, and only
            // accepted launches update passiveBurstMillis.
            if (req.timestampMillis - passiveBurstMillis < passiveBurstTimeoutMillis) {
                CLog.d(req.logTag, "launchMainService: too soon since last passive burst");
                return;
            }
            CLog.d(req.logTag, "launchMainService: launching passive burst");
            passiveBurstMillis = req.timestampMillis;
        }

        final long INCREASE_BURST_FROM_OLD_SPEED_INTERVAL_MILLIS = Sp.getPreferenceAsPositiveInteger(env.getSp(), 2 * 60 * 1000, "drive_detector_startmonitor_timeout_key", "120000");

        long checkDurationMs = Sp.getPreferenceAsLong(env.getSp(), 5 * 60 * 1000L, "drive_detector_startmonitor_gps_checkdur", "60000");
        // Captured before the burst fields change, so the passive-GPS relabelling below compares
        // against the previous burst's start.
        final long lastGpsBurstStartMillis = gpsBurstStartMillis;

        if (belief == DetectorBelief.AM) {
            // An AM request from the end of the last burst up to the configured interval after it
            // is rejected. With 120000 and a burst ending at T, a request at T+60 s is rejected.
            if ((gpsBurstEndMillis <= req.timestampMillis) && (req.timestampMillis <= gpsBurstEndMillis + INCREASE_BURST_FROM_OLD_SPEED_INTERVAL_MILLIS)) {
                CLog.i(req.logTag, "launchMainService", "rejecting GPS burst because we did one too recently");
                return;
            }
            // Past that window a new burst begins and is counted by the detector. Before the end
            // it falls through and the burst is extended.
            if (req.timestampMillis > (gpsBurstEndMillis + INCREASE_BURST_FROM_OLD_SPEED_INTERVAL_MILLIS)) {
                // record the first timestamp of this GPS burst
                CLog.di(TAG, "launchMainService", "GPS burst, already running=" + req.serviceRunning, null);
                gpsBurstStartMillis = req.timestampMillis;
                driveDetector.addGpsBurst();
            } else {
                // still within the window of the last GPS burst: extend it
                CLog.di(TAG, "launchMainService", "extending GPS burst, already running=" + req.serviceRunning, null);
            }
            // Each accepted AM request moves the burst end to one minute after the request.
            gpsBurstEndMillis = req.timestampMillis + (1000 * 60);
        } else {
            // Any non-AM launch ends the burst window, so the next AM starts a fresh burst.
            gpsBurstStartMillis = 0;
            gpsBurstEndMillis = 0;
            CLog.di(req.logTag, "launchMainService", "trip, already running=" + req.serviceRunning, null);
        }

        // a passive GPS start shortly after a GPS burst counts as part of that burst
        if (reason == PhoneOnlyStartReason.PASSIVE_GPS) {
            // A passive GPS start shortly after the previous burst began is reported as GPS_BURST.
            // For example, 30000 ms after the start with a 60000 ms duration qualifies.
            if (req.timestampMillis - lastGpsBurstStartMillis < checkDurationMs) {
                reason = PhoneOnlyStartReason.GPS_BURST;
            }
        }

        // The drive detector is reset before the broadcast, so its accumulated evidence does not
        // trigger a second launch.
        driveDetector.reset(req.logTag, "launch");

        // From API level 30 a missing full location permission is only logged, and the launch
        // still goes out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !PermissionUtils.hasFullLocationPermissions(env.getContext())) {
            // log only, allow service startup intent to proceed
            CLog.w(req.logTag, "launchMainService: starting service without background location permission", null);
        }
        final Intent msg = new Intent(ACTION_TRIP_START_DETECTED);
        msg.putExtra(EXTRA_TRIP_START_DETECTED_BELIEF, belief.getValue());
        msg.putExtra(EXTRA_TRIP_START_DETECTED_START_REASON, reason);
        intentDispatcher.send(msg);
    }

    /**
     * Only dock events are re-sent on the local broadcast manager; every other action is just
     * logged.
     */
    private void rebroadcastDockEvent(TripRequest req) {
        if (req.intent != null) {
            if (req.action == MSG_DOCK_EVENT) {
                CLog.d(req.logTag, "re-broadcasting " + req.intent.getAction());
                this.env.getLocalBroadcastManager().sendBroadcast(req.intent);
            } else {
                CLog.d(req.logTag, "not broadcasting " + req.intent.getAction());
            }
        }
    }

    /**
     * Maps an intent action to a message code.
     *
     * @param intent the intent
     * @return a message code
     */
    private int getActionCode(Intent intent) {
        // Boot-completed is the only restart. Package replacement and the control actions become
        // bootstrap, and so do null intents and unknown actions through the fall-through return.
        if (intent != null) {
            switch (intent.getAction()) {
                case Intent.ACTION_BOOT_COMPLETED:
                    return MSG_RECONNECT_INTENT;
                case ACTION_BOOTSTRAP:
                case ACTION_USER_AUTH_CHANGE:
                case ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED:
                case ACTION_LOCATION_PERMISSION_CHANGED:
                case ACTION_CONFIGURATION_CHANGED:
                case ACTION_SERVICE_RUNNING:
                case Intent.ACTION_MY_PACKAGE_REPLACED:
                    return MSG_BOOTSTRAP_INTENT;

                case ACTION_LOCATION_RECEIVED:
                    return MSG_NET_LOCATION_INTENT;

                case ACTION_BT_AUTO:
                    return MSG_BT_AUTO_INTENT;
                case ACTION_GEOFENCE_RECEIVED:
                    return MSG_GEOFENCE_INTENT;
                case ACTION_USER_ACTIVITY_RECEIVED:
                    return MSG_NET_USER_ACTIVITY_INTENT;
                case ACTION_USER_ACTIVITY_TRANSITION_RECEIVED:
                    return MSG_UA_TRANSITION_INTENT;
                case MSG_EXT_LOCATION_RECEIVED:
                    return MSG_EXT_LOCATION_INTENT;
                case Intent.ACTION_DOCK_EVENT:
                    return MSG_DOCK_EVENT;
                case ACTION_START_STOP_CHANGE:
                    return MSG_START_STOP_CHANGE;
                case ACTION_WIFI:
                    return MSG_WIFI_INTENT;
                default:
                    CLog.e(TAG, "Unhandled action: " + intent.getAction());
                    break;
            }
        }
        return MSG_BOOTSTRAP_INTENT;
    }

    /**
     * Short label for logs and for phantom-state clearing. Geofence events are named from the
     * transition and fence ids: an EXIT from PARKED_FENCE gives geo_exit_parked, and other ids are
     * appended as they are.
     */
    private String getActionName(TripRequest req) {
        switch (req.action) {
            case MSG_BOOTSTRAP_INTENT:
                return "bootstrap";
            case MSG_RECONNECT_INTENT:
                return "restart";
            case MSG_DOCK_EVENT:
                return "dock_event";
            case MSG_UA_TRANSITION_INTENT:
                return "ua_transition";
            case MSG_GEOFENCE_INTENT:
                if (req.geofenceEvent != null) {
                    try {
                        StringBuilder sb = new StringBuilder("geo");
                        int transition = req.geofenceEvent.getGeofenceTransition();
                        if (transition == GeofenceEvent.GEOFENCE_TRANSITION_ENTER) {
                            sb.append("_enter");
                        } else if (transition == GeofenceEvent.GEOFENCE_TRANSITION_EXIT) {
                            sb.append("_exit");
                        } else if (transition == GeofenceEvent.GEOFENCE_TRANSITION_DWELL) {
                            sb.append("_dwell");
                        }
                        for (String id : req.geofenceEvent.getTriggeringGeofenceIds()) {
                            if ("PARKED_FENCE".equals(id)) {
                                sb.append("_parked");
                            } else if ("USER_FENCE".equals(id)) {
                                sb.append("_user");
                            } else {
                                sb.append("_" + id);
                            }
                        }
                        return sb.toString();
                    } catch (Exception ex) {
                        CLog.e(req.logTag, "Failed to parse geo event", ex);
                        return "geo";
                    }
                }
                return "geo";
            case MSG_EXT_LOCATION_INTENT:
                return "ext_loc";
            case MSG_NET_LOCATION_INTENT:
                return "netloc";
            case MSG_NET_USER_ACTIVITY_INTENT:
                return "ua";
            case MSG_BT_AUTO_INTENT:
                return "bt_auto";
            case MSG_START_STOP_CHANGE:
                return "start_stop";
            case MSG_WIFI_INTENT:
                return "wifi";
            default:
                CLog.e(TAG, "Unhandled action: " + req.action);
                return "unknown";
        }
    }

    /**
     * Distance from where WiFi was last seen to the current fix. It is -1 when no WiFi location is
     * stored, when WiFi is connected again (BSSID present), or when there is no current fix.
     */
    private float getDistanceFromWiFiLoss(TripRequest req) {
        final String message = "getDistanceFromWiFiLoss";
        if (this.lastWiFiLocation == null) {
            CLog.di(req.logTag, message, "no prior location", null);
            return -1f;
        } else if (connectionManager.getWiFiBssid() != null) {
            CLog.di(req.logTag, message, "reconnected to WiFi", null);
            return -1f;
        }

        final Location currentLoc = req.getLocation();
        if (currentLoc == null) {
            CLog.di(req.logTag, message, "no current location", null);
            return -1f;
        }

        float distance = this.lastWiFiLocation.distanceTo(currentLoc);
        CLog.di(req.logTag, message, "distance=" + distance, null);
        return distance;
    }
}
