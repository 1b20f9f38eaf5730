/*
 * Coordinates trip recording for a background service. System broadcasts, local broadcasts, start
 * commands and authentication changes are all funnelled onto one dedicated handler thread. There
 * LocalServiceHandler starts and stops trips, switches the filter engine and location tracking
 * between high and low recording, and posts a computed ServiceState to the listener on the main
 * thread. The handler initialises itself on its first handled message, then keeps itself running
 * with self-rescheduling heartbeat and ping messages. A single shutdown deadline, which is only
 * ever pushed later, decides when BACKGROUND_SERVICE_LIMIT_TIMEOUT checks whether the hosting
 * service may stop.
 */
package com.talvario.sdk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;

import com.talvario.FilterEngine.EngineEventListener;
import com.talvario.sdk.cms.CmsProvider;
import com.talvario.sdk.cms.types.UserActivity;
import com.talvario.sdk.internal.types.CrashDetectorSimultaneousCrashesPolicy;
import com.talvario.sdk.internal.types.FilterEngineException;
import com.talvario.sdk.internal.types.PhoneImpactData;
import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.RawModeTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.tuple.UITuple;
import com.talvario.sdk.types.BtAutoEvent;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.ServiceState;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.ConcurrentUtils;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.RootUtil;
import com.talvario.sdk.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.talvario.FilterEngine.DuplicateListener;

import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class encapsulates the lifecycle of an active trip, dealing with local broadcast Intents delivered
 * to the service and translating them into state changes for the filter engine and tag.
 */

@SuppressWarnings("PointlessBooleanExpression")
public class TelematicsManager {

    /**
     * Upper bound that scheduleServiceShutdown applies to any requested delay: asking for 15
     * minutes schedules the timeout check after 10 minutes (600000 ms) instead.
     */
    public static final long MAX_SHUTDOWN_DELAY = TimeUnit.MINUTES.toMillis(10);
    private static final String TAG = "TelematicsManager";

    /**
     * Period of the ACTIVE_TRIP_PING loop, which re-broadcasts the running trip's start tuple once
     * a minute until the trip stops.
     */
    public static final long ACTIVE_TRIP_PING_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    /**
     * Message codes for LocalServiceHandler.handleMessage. Each kind has its own value, so
     * removeMessages can cancel all pending messages of one kind (for example every queued
     * HEARTBEAT) without touching the others.
     */
    private static final int HEARTBEAT = 9001;
    private static final int BACKGROUND_SERVICE_LIMIT_TIMEOUT = 9002;
    private static final int IN_TRIP_PING = 9003;
    private static final int ACTION_TAG_SENSED_TIMEOUT = 9004;
    private static final int ON_START_COMMAND = 9005;
    private static final int ON_INTENT_RECEIVED = 9006;
    private static final int ON_AUTH = 9007;
    private static final int ON_NOAUTH = 9008;
    private static final int NOTIFY_WATCHDOG = 9009;
    private static final int ACTIVE_TRIP_PING = 9010;

    public final CoreEnv env;

    /**
     * Impact observable. Its isAnyActive() keeps the service from stopping in the background
     * timeout and makes computeServiceState report ACTIVE_IMPACT.
     */
    public final ImpactManagerObservable driveWatcher;
    public final FleetScheduleManager fleetScheduleManager;
    public final TickUploader tickUploader;
    public final SensorMonitor primaryTripMonitor;
    public final SensorMonitor secondaryTripMonitor;
    /**
     * Handler on the main looper. Listener callbacks are posted here so the listener is only
     * called on the main thread, never on the service thread.
     */
    public final Handler mainHandler;

    public final LiveTracker liveTracker;
    public final ServiceLaunchWatchdog recorder;
    public final StillnessDetector stillnessDetector;
    public final AnomalyChecker anomalyChecker;
    public final TripServiceManager tripLifecycle;
    public final BatteryMonitor batteryMonitor;

    public final ImpactManager2 driveStartCoordinator;

    /**
     * Single-threaded queue on which nearly all trip state is read and changed; it is created in
     * the constructor before the receivers that post to it are registered.
     */
    public final LocalServiceHandler serviceHandler;
    public final CmtServiceListener listener;
    public final StandbyModeManager standbyModeManager;
    public final NonStartManager nonStartManager;
    public final CmtLocationManager locationManager;
    public final CountryValidator countryValidator;
    public final PhoneOnlyStartDetector recordingController;
    public final DistractionMonitor networkChecker;
    public final AppAnalyticsManager analytics;
    public final BluetoothDistractionMonitor tripTupleBuilder;
    public final DriveDb driveDb;

    public final PhoneOnlyStopDetector driveDetectorManager;
    public final CurrentTripRecorder screenWatcher;
    public final CmsProvider cmsProvider;
    public final Syncher syncher;
    public final TagController tagController;

    /**
     * Elapsed-realtime timestamp taken in the constructor; destroy uses it only to log how long
     * the service ran.
     */
    public long serviceStartTime = 0;
    /**
     * Set whenever onStartCommand queues an intent with an action. The background timeout keeps
     * the service for at least MIN_BACKGROUND_ELAPSED after this time, unless a UI setting change
     * overrides it.
     */
    public long lastCommandTime = 0;
    /**
     * Elapsed-realtime deadline of the pending BACKGROUND_SERVICE_LIMIT_TIMEOUT. Zero means there
     * is no deadline, so any new request is accepted; scheduleServiceShutdown refuses requests
     * that would end earlier than this value.
     */
    public long shutdownDeadline = 0;
    /**
     * Grace period after the last start command during which the background timeout keeps the
     * service alive and checks again 30 seconds later.
     */
    public static final long MIN_BACKGROUND_ELAPSED = TimeUnit.SECONDS.toMillis(30);
    /**
     * Guards unregisterReceivers so that calling shutdown twice does not unregister twice;
     * Context.unregisterReceiver throws for a receiver that is not registered.
     */
    public boolean receiversRegistered = false;
    /**
     * Both use -1 to mean "nothing seen yet", so the first real memory percentage and the first
     * trim level are always logged.
     */
    public int lastMemoryPct = -1;
    public int lastTrimLevel = -1;

    /**
     * Besides storing every dependency, construction starts the service thread and registers the
     * broadcast receivers. An instance is live as soon as it exists, and shutdown must be called
     * to release the thread and the registrations.
     */
    public TelematicsManager(
                             CoreEnv env,
                             CmtServiceListener listener,
                         ServiceLaunchWatchdog recorder,
                         AppAnalyticsManager analytics,
                         TagController tagController,
                         DriveDb driveDb,
                         CurrentTripRecorder screenWatcher,
                         DistractionMonitor networkChecker,
                         BluetoothDistractionMonitor tripTupleBuilder,
                         PhoneOnlyStartDetector recordingController,
                         PhoneOnlyStopDetector driveDetectorManager,
                         CmtLocationManager locationManager,
                         CmsProvider cmsProvider,
                         FleetScheduleManager fleetScheduleManager,
                         ImpactManager2 driveStartCoordinator,
                         ImpactManagerObservable driveWatcher,
                         AnomalyChecker anomalyChecker,
                         Syncher syncher,
                         StillnessDetector stillnessDetector,
                         StandbyModeManager standbyModeManager,
                         BatteryMonitor batteryMonitor,
                         TickUploader tickUploader,
                         LiveTracker liveTracker,
                         SensorMonitor primaryTripMonitor,
                         SensorMonitor secondaryTripMonitor,
                         TripServiceManager tripLifecycle,
                         NonStartManager nonStartManager,
                         CountryValidator countryValidator
    ) {
        this.env = env;
        this.listener = listener;
        this.recorder = recorder;
        this.analytics = analytics;
        this.tagController = tagController;
        this.driveDb = driveDb;
        this.screenWatcher = screenWatcher;
        this.networkChecker = networkChecker;
        this.tripTupleBuilder = tripTupleBuilder;
        this.recordingController = recordingController;
        this.driveDetectorManager = driveDetectorManager;
        this.locationManager = locationManager;
        this.cmsProvider = cmsProvider;
        this.fleetScheduleManager = fleetScheduleManager;
        this.driveStartCoordinator = driveStartCoordinator;
        this.driveWatcher = driveWatcher;
        this.anomalyChecker = anomalyChecker;
        this.syncher = syncher;
        this.stillnessDetector = stillnessDetector;
        this.standbyModeManager = standbyModeManager;
        this.batteryMonitor = batteryMonitor;
        this.tickUploader = tickUploader;
        this.liveTracker = liveTracker;
        this.primaryTripMonitor = primaryTripMonitor;
        this.secondaryTripMonitor = secondaryTripMonitor;
        this.tripLifecycle = tripLifecycle;
        this.nonStartManager = nonStartManager;
        this.countryValidator = countryValidator;
        mainHandler = new Handler(Looper.getMainLooper());
        CLog.v(TAG, "onCreate");

        // Taken here, before the thread starts, so the run time logged in destroy covers the whole
        // life of this object.
        serviceStartTime = Clock.elapsedRealtime();

        // The thread must be started before getLooper is called. HandlerThread.getLooper waits for
        // a started thread's looper and returns null if the thread was never started.
        HandlerThread thread = new ConcurrentUtils.MonitoredHandlerThread("CmtServiceThread", false);
        thread.start();
        serviceHandler = new LocalServiceHandler(thread.getLooper());

        // Registered last because globalReceiver uses serviceHandler as its scheduler, and both
        // receivers forward to it, so the handler must already exist.
        registerReceivers();
    }

    /**
     * Registers two receivers: globalReceiver for system broadcasts through the Context, and
     * localReceiver for in-app actions through the local broadcast manager. It also attaches the
     * impact coordinator to the impact observable; unregisterReceivers undoes all three steps.
     */
    private void registerReceivers() {
        IntentFilter globalFilter = new IntentFilter();
        globalFilter.addAction(Intent.ACTION_SCREEN_ON);
        globalFilter.addAction(Intent.ACTION_SCREEN_OFF);
        globalFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        globalFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        globalFilter.addAction(Intent.ACTION_SHUTDOWN);
        globalFilter.addAction(Intent.ACTION_USER_PRESENT);

        // Only actions listed here reach localReceiver. An action handled in onReceiveIntent but
        // missing from both filters can only arrive through onStartCommand or an intent queued by
        // this class itself.
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("com.talvario.cms.action.ACTION_USER_ACTIVITY_RECEIVED");
        localFilter.addAction("com.talvario.action.ACTION_TRIP_START_DETECTED");
        localFilter.addAction("action.ACTION_BATTERY_STATUS");
        localFilter.addAction("com.talvario.action.CONFIGURATION_CHANGED");
        localFilter.addAction("com.talvario.action.ACTION_UI_SETTING_CHANGED");
        localFilter.addAction("com.talvario.action.APP_FOREGROUND");
        localFilter.addAction("com.talvario.action.LOG_USER_ACTION");
        localFilter.addAction("com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED");
        localFilter.addAction("com.talvario.action.START_STOP_CHANGE");
        localFilter.addAction("com.talvario.action.ACTION_LOCATION_RECEIVED");
        localFilter.addAction("com.talvario.action.ACTION_NOTIFY_LISTENER");
        localFilter.addAction("com.talvario.action.ACTION_STOP_SERVICE");
        localFilter.addAction("com.talvario.action.ACTION_BT_AUTO");
        localFilter.addAction("com.talvario.action.TAG_CONNECTED");

        // These events arrive on our handler thread
        env.getContext().registerReceiver(globalReceiver, globalFilter, null, serviceHandler);

        // on main thread
        env.getLocalBroadcastManager().registerReceiver(localReceiver, localFilter);

        // Paired with clearManager in unregisterReceivers, so the observable only forwards to the
        // coordinator while the receivers are active.
        driveWatcher.setManager(driveStartCoordinator);

        receiversRegistered = true;
    }

    /**
     * Reverses registerReceivers. It does nothing when nothing is registered, which lets shutdown
     * run more than once.
     */
    private void unregisterReceivers() {
        if (receiversRegistered) {
            env.getLocalBroadcastManager().unregisterReceiver(localReceiver);
            env.getContext().unregisterReceiver(globalReceiver);
            driveWatcher.clearManager();
            receiversRegistered = false;
        }
    }

    /**
     * The order matters. Receivers are removed first so no new intents arrive. destroy then runs
     * on the calling thread, not the service thread. Queued messages are dropped, and quitSafely
     * lets the message now being dispatched finish before the looper stops. Because destroy sets
     * aborting, anything that still gets dispatched is dropped by handleMessage.
     */
    public void shutdown() {
        unregisterReceivers();
        serviceHandler.destroy();
        serviceHandler.removeCallbacksAndMessages(null);
        serviceHandler.getLooper().quitSafely();
    }


    /**
     * Runs on the main thread. Each intent is re-posted as ON_INTENT_RECEIVED, so it is handled in
     * order with every other message and goes through handleMessage's aborting check and
     * first-time initialisation.
     */
    public final BroadcastReceiver localReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            CLog.v(TAG, "local onReceive: " + intent);
            Message m = Message.obtain();
            m.what = ON_INTENT_RECEIVED;
            m.obj = intent;
            serviceHandler.sendMessage(m);
        }
    };

    /**
     * Already delivered on the service thread because serviceHandler was passed as the scheduler.
     * It calls onReceiveIntent directly, which skips the aborting check and the first-time
     * initialisation that handleMessage performs.
     */
    public final BroadcastReceiver globalReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            CLog.v(TAG, "global onReceive: " + intent);
            serviceHandler.onReceiveIntent(intent);
        }

    };

    /**
     * Builds the dependency graph from a Context, mostly through shared get/getInstance accessors,
     * and returns a manager that is already running. The ImpactManagerObservable from getInstance
     * is passed both into ImpactManager2 and as driveWatcher, which registerReceivers then links
     * together.
     */
    public static TelematicsManager create(Context context, CmtServiceListener listener) {
        CoreEnv coreEnv = new DefaultCoreEnv(context);
        TagEnvironment tagEnvironment = new TagEnvironment(context);
        AppAnalyticsManager analyticsManager = new AppAnalyticsManager(context);
        TagController tagController = TagController.get(context);
        DriveDb driveDb = DriveDb.get(context);
        CurrentTripRecorder screenWatcher = CurrentTripRecorder.getInstance(context);
        DistractionMonitor networkChecker = DistractionMonitor.getInstance(context);
        PhoneOnlyStartDetector recordingController = PhoneOnlyStartDetector.getInstance(context);
        Syncher syncher = Syncher.get(context);
        StillnessDetector stillnessDetector = StillnessDetector.get(context);
        StandbyModeManager standbyModeManager = StandbyModeManager.get(context);
        BatteryMonitor batteryMonitor = BatteryMonitor.get(context);
        CmtLocationManager locationManager = CmtLocationManager.get(coreEnv);
        CmsProvider cmsProvider = new CmsProvider(coreEnv.getContext());
        FleetScheduleManager fleetScheduleManager = FleetScheduleManager.get(context);
        AnomalyChecker anomalyChecker = AnomalyChecker.get(context);

        ImpactManager2 driveStartCoordinator = new ImpactManager2(
                coreEnv,
                driveDb,
                locationManager,
                anomalyChecker,
                ImpactManagerObservable.getInstance());

        TickUploader tickUploader = TickUploader.get(context);
        LiveTracker liveTracker = LiveTracker.get(coreEnv);

        // The two SensorMonitors differ only in the int argument. Both are reset at trip start,
        // asked to sample on each in-drive heartbeat, and told to stop at trip end.
        SensorMonitor primaryTripMonitor = new SensorMonitor(context, 1, coreEnv.getEventsManager());

        SensorMonitor secondaryTripMonitor = new SensorMonitor(context, 4, coreEnv.getEventsManager());
        // This is the phone-only detector that reinitializeDrivingDetector switches on for
        // PHONE_ONLY. The heartbeat asks it for in-drive checks, and it receives user-activity and
        // GPS location updates from onReceiveIntent.
        PhoneOnlyStopDetector driveDetectorManager=new PhoneOnlyStopDetector(
                recordingController,
                BtAutoManager.getInstance(coreEnv, tagEnvironment),
                batteryMonitor,
                coreEnv.getConnectionManager(),
                new LocationEnvironment(context),
                coreEnv.getLocalBroadcastManager(),
                coreEnv.getEventsManager(),
                DriveDetectorConfig.getInstance(context)
        );
        return new TelematicsManager(

                coreEnv,
                listener,
                ServiceLaunchWatchdog.getInstance(context),
                analyticsManager,
                tagController,
                driveDb,
                screenWatcher,
                networkChecker,
                BluetoothDistractionMonitor.getInstance(coreEnv),
                recordingController,
                driveDetectorManager,
                locationManager,
                cmsProvider,
                fleetScheduleManager,
                driveStartCoordinator,
                ImpactManagerObservable.getInstance(),
                anomalyChecker,
                syncher,
                stillnessDetector,
                standbyModeManager,
                batteryMonitor,
                tickUploader,
                liveTracker,
                primaryTripMonitor,
                secondaryTripMonitor,
                TripServiceManager.getInstance(coreEnv),
                NonStartManager.get(coreEnv),
                CountryValidator.getInstance(coreEnv)
        );

    }

    /**
     * Returns a summary of the memory state, or null if the available percentage has not changed since the last call.
     */
    private String getMemorySummary() {
        // The float cast comes before the division so the ratio is not truncated to zero. For
        // example, availMem 1536 MiB of totalMem 3072 MiB gives 0.5 * 100 = 50. When pct equals
        // the previous call's value the method returns null, and onTrimMemory then prints "null"
        // in place of the summary.
        try {
            ActivityManager activityManager = (ActivityManager) env.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(info);
            int pct = (int) ((float) info.availMem / info.totalMem * 100.0F);
            if (pct == lastMemoryPct) {
                return null;
            }
            lastMemoryPct = pct;
            // Dividing by 1048576 turns the byte counts into whole MiB for the log line.
            return "avail=" + info.availMem / 1048576L + " lowMemory=" + info.lowMemory + " threshold="
                    + info.threshold / 1048576L + " totalMem=" + info.totalMem / 1048576L + " pct=" + pct;
        } catch (Exception e) {
            // Any exception is logged and its message returned instead of a summary; the message
            // may itself be null.
            CLog.e(TAG, "getMemorySummary", e);
            return e.getMessage();
        }
    }

    /**
     * Only a change of level is logged. Two TRIM_MEMORY_RUNNING_LOW calls in a row log once, and a
     * later TRIM_MEMORY_MODERATE logs again. TRIM_MEMORY_BACKGROUND logs at verbose level, unknown
     * levels log a warning, and every other listed level logs at info.
     */
    public void onTrimMemory(int level) {
        if (level == lastTrimLevel) {
            return;
        }
        lastTrimLevel = level;
        String summary = getMemorySummary();
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                CLog.i(TAG, null, "onTrimMemory TRIM_MEMORY_RUNNING_MODERATE " + summary, null);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                CLog.i(TAG, null, "onTrimMemory TRIM_MEMORY_RUNNING_LOW " + summary, null);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                CLog.i(TAG, null, "onTrimMemory TRIM_MEMORY_RUNNING_CRITICAL " + summary, null);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                CLog.i(TAG, null, "onTrimMemory TRIM_MEMORY_UI_HIDDEN " + summary, null);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                CLog.v(TAG, "onTrimMemory TRIM_MEMORY_BACKGROUND " + summary);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                CLog.i(TAG, null, "onTrimMemory TRIM_MEMORY_MODERATE " + summary, null);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                CLog.i(TAG, null, "onTrimMemory TRIM_MEMORY_COMPLETE " + summary, null);
                break;
            default:
                CLog.w(TAG, "onTrimMemory unknown level=" + level, null);
                break;
        }
    }

    /**
     * Intents with an action are queued as ON_START_COMMAND and handled like local broadcasts. A
     * null intent or an intent without an action is only logged, and in that case lastCommandTime
     * is not updated.
     */
    public void onStartCommand(Intent startIntent, int flags, int startId) {
        CLog.d(TAG, "onStartCommand startIntent=" + startIntent);
        if (startIntent != null && startIntent.getAction() != null) {
            lastCommandTime = Clock.elapsedRealtime();
            Message m = Message.obtain();
            m.what = ON_START_COMMAND;
            m.obj = startIntent;
            serviceHandler.sendMessage(m);
            return;
        }
        CLog.w(TAG, "onStartCommand: " + startIntent, null);
    }

    /**
     * Holds the per-service trip state and runs every queued message. The aborting flag is guarded
     * by the outer TelematicsManager lock because destroy can be called from a thread other than
     * this handler's.
     */
    public class LocalServiceHandler extends ConcurrentUtils.MonitoredHandler {
        /**
         * Partial wake lock that is not reference-counted, so repeated timed acquires from the
         * heartbeat and the level changes do not stack up, and a single release frees it.
         */
        public final PowerManager.WakeLock wakeLock;
        /**
         * Mirrors the last rate pushed to the filter engine, so setHighRecordingLevel and
         * setLowRecordingLevel only call the engine on a real change.
         */
        public boolean isHighRecording;
        /**
         * False until the first handled message runs onLooperPrepared2, so setup happens on the
         * service thread rather than in the constructor.
         */
        public boolean initialized = false;
        public final DriveManager tripDetector;
        public final EngineEventListener engineListener;
        public boolean aborting = false;
        /**
         * Read from the user manager at construction, then changed only by ON_AUTH and ON_NOAUTH
         * messages. While it is false, onReceiveIntent ignores everything except the
         * notify-listener and stop-service actions.
         */
        public boolean authenticated = false;
        public boolean passcoded = false;
        /**
         * Last country validity seen by the heartbeat. It is reset to true on every trip start or
         * stop, so the next heartbeat compares against "valid".
         */
        public boolean validCountry = true;
        public Disposable authSubscription = null;
        /**
         * Set by a UI setting change so that the next background timeout does not wait out
         * MIN_BACKGROUND_ELAPSED; it is cleared when that timeout keeps the service alive.
         */
        public boolean uiSettingChanged = false;
        /**
         * Non-start reasons sent with the last notified state change. It is read and written only
         * in notifyStateChange on the main thread.
         */
        public List<NonStartReasons> lastNonStartReasons = null;

        public LocalServiceHandler(Looper looper) {
            super("CmtServiceThread", looper);
            PowerManager powerManager = (PowerManager) env.getContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":SERVICE");
            wakeLock.setReferenceCounted(false);
            // Read synchronously here so that the subscription below only queues a message when
            // the secrets provider's value differs from this starting state.
            authenticated = env.getUserManager().isAuthenticated();

            tripDetector = new DriveManager(env, screenWatcher, driveDb, InterruptedTripManager.getInstance(env.getContext()));
            // Any token expiration above zero counts as authenticated. For example, a value of 0
            // arriving while authenticated queues ON_NOAUTH. The flag itself is changed later, on
            // the service thread, when that message is handled. The Disposable is kept so destroy
            // can end the subscription.
            env.getSecretsProvider().subscribe(new OnNextObserver<Long>() {
                @Override
                public void onSubscribe(Disposable d) {
                    authSubscription = d;
                }

                @Override
                public void onNext(Long tokenExpiration) {
                    boolean nowAuthed = tokenExpiration > 0;
                    if (nowAuthed != authenticated) {
                        CLog.v(TAG, "LocalServiceHandler auth " + authenticated + "->" + nowAuthed);
                        serviceHandler.sendEmptyMessage(nowAuthed ? ON_AUTH : ON_NOAUTH);
                    }
                }
            });
            // Created here but only handed to the filter engine in onLooperPrepared2, alongside a
            // DuplicateListener.
            engineListener = new EngineEventHandler();
        }

        public boolean isDuplicateEngineThread() {
            Log.e(TAG, "Duplicate engine thread detected.. aborting");
            return true;
        }

        /**
         * Runs at most once: the first call sets aborting under the outer lock and later calls
         * return at once, while handleMessage drops every message from then on. The teardown order
         * is: end the auth subscription, drop to low rate, release the wake lock, force-stop any
         * drive, stop location, announce that the service stopped, schedule background jobs, shut
         * down the tag controller, and clear the engine listeners. A failure in the last step is
         * rethrown after all earlier steps have run.
         */
        private void destroy() {
            synchronized(TelematicsManager.this) {
                if (aborting) {
                    return;
                }
                aborting = true;
            }

            if (authSubscription != null && !authSubscription.isDisposed()) {
                authSubscription.dispose();
            }

            CLog.i(TAG, null, "onDestroy start, ran for " + (Clock.elapsedRealtime() - serviceStartTime), null);

            // Lowering the rate first matters because setLowRecordingLevel acquires the wake lock
            // for a minute when it was high. The release on the next lines then frees it, so the
            // lock does not outlive the service.
            serviceHandler.setLowRecordingLevel();
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            // A drive still running at teardown is ended with FORCED, so
            // activateRecordingLevelChange stops the location trip and lowers the rate.
            if (CmtService.isInDrive()) {
                CmtService.clearStartMethod();
                activateRecordingLevelChange(DriveStartStopMethod.FORCED);
            }
            locationManager.onServiceStop();
            broadcastServiceRunning(false);

            ServiceUtils.scheduleBackgroundJobs(TAG, env.getContext());
            TagController.shutdown();

            try {
                env.getFilterEngine().setListeners(null, null);
            } catch (Exception e) {
                CLog.e(TAG, "exception thrown when trying to clear listeners from filterengine: " + e.getMessage(), e);
                throw new FilterEngineException(e);
            }

            DebugUtils.toast(env.getContext(), TAG, "Stopped Driving Monitor", false);
            CLog.i(TAG, null, "onDestroy finished", null);
        }

        /**
         * Messages are dropped once aborting is set, and the check happens under the same lock
         * destroy uses. Whatever message arrives first, even a HEARTBEAT, triggers
         * onLooperPrepared2 before it is processed.
         */
        @Override
        public void handleMessage(Message msg) {
            CLog.v(TAG, "Received " + msg);

            synchronized (TelematicsManager.this) {
                if (aborting) {
                    CLog.i(TAG, null, "Dropping " + msg + " because aborting", null);
                    return;
                }
            }

            if (!initialized) {
                onLooperPrepared2();
                initialized = true;
            }
            switch (msg.what) {
                case HEARTBEAT: {
                    setEvent("HEARTBEAT");
                    // Removing pending heartbeats before queuing the next keeps at most one in the
                    // queue, even when START_STOP_CHANGE has already scheduled one 30 seconds out.
                    serviceHandler.removeMessages(HEARTBEAT);
                    serviceHandler.sendEmptyMessageDelayed(HEARTBEAT, TimeUnit.MINUTES.toMillis(1));

                    // Events and logging happen only when validity changes. Going from valid to
                    // invalid during a drive also queues a stop with INVALID_LOCATION, which is
                    // handled after this heartbeat finishes.
                    boolean isValidCountry = countryValidator.isValid();
					if (validCountry != isValidCountry) {
						CLog.i(TAG, null, "isValidCountry " + validCountry + "->" + isValidCountry, null);
						validCountry = isValidCountry;
						if (CmtService.isInDrive()) {
							CLog.i(TAG, null, "Stopping drive because we have left a valid country", null);
							requestStop(DriveStartStopMethod.INVALID_LOCATION);
						}
						if (isValidCountry) {
							env.getEventsManager().record(DeviceEvent.VALID_COUNTRY);
						}
						else {
							env.getEventsManager().record(DeviceEvent.INVALID_COUNTRY);
						}
					}
					
                    // The 4-minute wake lock and 2-minute location alert outlast the 1-minute
                    // heartbeat period, so while a drive continues in a valid country both are
                    // renewed before they lapse. A drive started manually skips the detector's
                    // in-drive checks.
                    if (CmtService.isInDrive() && isValidCountry) {
                        CLog.d(TAG, "Refreshing wake lock");
                        locationManager.extendAlert(TimeUnit.MINUTES.toMillis(2));
                        wakeLock.acquire(TimeUnit.MINUTES.toMillis(4));
                        TupleWriter.writeWiFiConnectionState(env.getContext(), "heartbeat");
                        primaryTripMonitor.requestSampling();
                        secondaryTripMonitor.requestSampling();
                        if(CmtService.getStartMethod() != DriveStartStopMethod.MANUAL) {
                            driveDetectorManager.performInDriveChecks();
                        }
                    }
                    break;
                }
                // Decides whether the service may stop. The keep-alive conditions are checked in
                // this order: in drive, foreground preferred, recent start command, active impact,
                // fleet user on duty, tag connected, tag connecting. The first match logs its
                // reason and checks again in 30 seconds; if none match, the service stops.
                // Example: idle, background mode, start command 10 s ago, no UI change, so
                // "elapsed" is logged and the check repeats 30 s later.
                case BACKGROUND_SERVICE_LIMIT_TIMEOUT: {

                    setEvent("BACKGROUND_SERVICE_LIMIT_TIMEOUT");
                    long elapsed = Clock.elapsedRealtime() - lastCommandTime;
                    CLog.v(TAG, "BACKGROUND_SERVICE_LIMIT_TIMEOUT ******** inDrive=" + CmtService.isInDrive()
                            + " fgMode=" + env.getConfiguration().isRunningServiceInForegroundPreferred()
                            + " fleetOnDuty=" + (env.getConfiguration().isFleetUser() && !fleetScheduleManager.isOffDuty())
                            + " impact=" + driveWatcher.isAnyActive()
                            + " tagConn=" + TagController.isConnected()
                            + " elapsed=" + elapsed);

                    if (CmtService.isInDrive()) {
                        CLog.di(TAG, "bgtimeout", "in drive", null);
                    } else if (env.getConfiguration().isRunningServiceInForegroundPreferred()) {
                        CLog.di(TAG, "bgtimeout", "isRunningServiceInForegroundPreferred", null);
                    } else if (elapsed < MIN_BACKGROUND_ELAPSED && !uiSettingChanged) {
                        CLog.di(TAG, "bgtimeout", "elapsed", null);
                    } else if (driveWatcher.isAnyActive()) {
                        CLog.di(TAG, "bgtimeout", "impact", null);
                    } else if (env.getConfiguration().isFleetUser() && !fleetScheduleManager.isOffDuty()) {
                        CLog.di(TAG, "bgtimeout", "fleet", null);
                    } else if (TagController.isConnected()) {
                        CLog.di(TAG, "bgtimeout", "tagConnected", null);
                    } else if (TagController.isConnecting()) {
                        CLog.di(TAG, "bgtimeout", "tagConnecting", null);
                    } else {
                        // The break here skips the flag reset and the reschedule below, so a
                        // stopping service queues no further timeout.
                        stopService("BACKGROUND_SERVICE_LIMIT_TIMEOUT");
                        break;
                    }
                    uiSettingChanged = false;

                    // Normally accepted: this message fires at the stored deadline, so now + 30 s
                    // lies after it.
                    scheduleServiceShutdown(TimeUnit.SECONDS.toMillis(30));
                    break;
                }

                // Rebroadcasts the start tuple, then queues a fresh copy of this message with the
                // same tuple. The Message itself is recycled after handling and cannot be re-sent.
                // The loop ends only when the trip-stop path removes ACTIVE_TRIP_PING.
                case ACTIVE_TRIP_PING: {
                    setEvent("ACTIVE_TRIP_PING");
                    env.getLocalBroadcastManager().sendBroadcast(new Intent("com.talvario.action.ACTIVE_TRIP_PING")
                            .putExtra("com.talvario.extra.START_STOP_CHANGE", (StartStopTuple) msg.obj));
                    Message message = Message.obtain();
                    message.what = ACTIVE_TRIP_PING;
                    message.obj = msg.obj;
                    serviceHandler.sendMessageDelayed(message, ACTIVE_TRIP_PING_INTERVAL);
                    break;
                }

                // Records network and UI state every 10 seconds. The chain ends on its own at the
                // first ping that finds no drive running.
                case IN_TRIP_PING: {
                    setEvent("IN_TRIP_PING");
                    networkChecker.recordAllStates();
                    if (CmtService.isInDrive()) scheduleTripPing();
                    break;
                }
                // Fires 5 minutes after the last tag sensing. If no trip started in that time, the
                // rate raised by the tag goes back to low; during a trip the level is left for the
                // trip stop to lower.
                case ACTION_TAG_SENSED_TIMEOUT: {
                    setEvent("ACTION_TAG_SENSED_TIMEOUT");
                    if (!CmtService.isInDrive()) {
                        CLog.i(TAG, null, "Trip not started after sensing tag; returning to low recording level for sensor data.", null);
                        serviceHandler.setLowRecordingLevel();
                    } else {
                        CLog.i(TAG, null, "Trip was started after sensing tag, so continuing to record sensor data at a high rate", null);
                        // this will be set to low upon trip end
                    }
                    break;
                }
                // Start commands and local broadcasts end up in the same handler, so both follow
                // the same auth gate and action rules.
                case ON_START_COMMAND: {
                    setEvent("ON_START_COMMAND");
                    onReceiveIntent((Intent) msg.obj);
                    break;
                }
                case ON_INTENT_RECEIVED: {
                    setEvent("ON_INTENT_RECEIVED");
                    onReceiveIntent((Intent) msg.obj);
                    break;
                }
                // Losing authentication stops any drive, re-evaluates the detectors and recomputes
                // the state.
                case ON_NOAUTH: {
                    setEvent("ON_NO_AUTH");
                    authenticated = false;
                    deregisterDevice();
                    break;
                }
                // Regaining authentication only sets the flag. Detectors are reconfigured later,
                // for example by a CONFIGURATION_CHANGED intent.
                case ON_AUTH: {
                    setEvent("ON_AUTH");
                    authenticated = true;
                    break;
                }

                // Sent by onLooperPrepared2 with a 15-second delay, so the watchdog hears about
                // the start only after the service has stayed up that long.
                case NOTIFY_WATCHDOG: {
                    setEvent("NOTIFY_WATCHDOG");
                    recorder.onServiceStarted();
                    break;
                }

                default:{
                    setEvent("UNKNOWN");
                    CLog.w(TAG, "received unhandled message", null);
                    break;
                }
            }

        }

        /**
         * Maps the configured detector to its sources while detection is active. TAG and
         * EXTERNAL_WITH_TAG enable tag scanning only, PHONE_ONLY enables the phone detector only,
         * and any other type turns both off. When detection is inactive, both are turned off and a
         * running drive gets a FORCED stop queued.
         */
        private void reinitializeDrivingDetector() {
            DriveDetectorType detector = env.getConfiguration().getActiveDriveDetector();
            boolean isDetectionActive = env.getUserManager().isDriveDetectionActive();
			CLog.i(TAG, null, "reinitializeDrivingDetector detector=" + detector + " isDetectionActive=" + isDetectionActive
					+ " inDrive=" + CmtService.isInDrive() + " " + (authenticated? "AUTH" : "NOAUTH"), null);
            if (isDetectionActive) {
                if ((detector == DriveDetectorType.TAG) || (detector == DriveDetectorType.EXTERNAL_WITH_TAG)) {
                    driveDetectorManager.setActive(false);
                    tagController.setScanEnabled(true);
                } else if (detector == DriveDetectorType.PHONE_ONLY) {
                    driveDetectorManager.setActive(true);
                    tagController.setScanEnabled(false);
                } else {
                    driveDetectorManager.setActive(false);
                    tagController.setScanEnabled(false);
                }
            } else {
                if (CmtService.isInDrive()) {
                    CLog.i(TAG, null, "Stopping active trip", null);
                    requestStop(DriveStartStopMethod.FORCED);
                }
                driveDetectorManager.setActive(false);
                tagController.setScanEnabled(false);
            }
        }

        /**
         * Synchronized on the handler and does nothing when already high. The engine rate is 1
         * only when phoneTelematicsLoggingEnabled is set, otherwise 0. If setRate throws, a
         * FilterEngineException is raised and isHighRecording stays false, so a later call tries
         * again.
         */
        private synchronized void setHighRecordingLevel() {
            if (!isHighRecording) {
                CLog.v(TAG, "Setting recordingLevel to HIGH");

                wakeLock.acquire(TimeUnit.MINUTES.toMillis(4));
                int rate = AppConfiguration.phoneTelematicsLoggingEnabled ? 1 : 0;

                try {
                    env.getFilterEngine().setRate(rate);
                } catch (Exception e) {
                    CLog.e(TAG, "exception thrown when trying to set rate in filterengine: " + e.getMessage());
                    throw new FilterEngineException(e);
                }
                isHighRecording = true;
            } else {
                CLog.v(TAG, "recordingLevel already HIGH");
            }

        }


        /**
         * Counterpart of setHighRecordingLevel. It holds the wake lock for one minute while
         * switching the engine to rate 0 and does nothing when already low.
         */
        private synchronized void setLowRecordingLevel() {
            if (isHighRecording) {
                CLog.v(TAG, "Setting recordingLevel to LOW");
                wakeLock.acquire(TimeUnit.MINUTES.toMillis(1));
                try {
                    env.getFilterEngine().setRate(0);
                } catch (Exception e) {
                    CLog.e(TAG, "exception thrown when trying to set rate in filterengine: " + e.getMessage());
                    throw new FilterEngineException(e);
                }
                isHighRecording = false;
            } else {
                CLog.v(TAG, "recordingLevel already LOW");
            }
        }

        /**
         * One-time setup, run from the first handled message. Engine listeners go in first so
         * engine callbacks reach EngineEventHandler, then the engine and detectors are configured.
         * Next come the first heartbeat, a sync, a one-minute shutdown check, the initial state,
         * the running broadcast, and the watchdog notice 15 seconds later.
         */
        private void onLooperPrepared2() {
            try {
                env.getFilterEngine().setListeners(new DuplicateListener() {}, engineListener);
            } catch (Exception e) {
                CLog.e(TAG, "exception thrown when trying to set listeners in filterengine: " + e.getMessage(), e);
                throw new FilterEngineException(e);
            }

            // Passes false here, while a trip start passes the raw-mode flag of that trip's
            // RawModeTuple.
            env.getFilterEngineWrapper().reconfigureFilterEngineIfNecessary(false);
            anomalyChecker.checkNetworkEnvironmentNow(false);

            CLog.v(TAG, "onLooperPrepared start");
            checkPasscoded();

            reinitializeDrivingDetector();

            // trigger a heartbeat ping for every minute
            serviceHandler.sendEmptyMessageDelayed(HEARTBEAT, TimeUnit.MINUTES.toMillis(1));

            stillnessDetector.setNotStill(StillnessDetector.Trigger.SERVICE_LAUNCH);

            syncher.poke(new SyncCallback() {
                @Override
                public void finished(boolean needsReschedule) {
                    CLog.i(TAG, null, "syncher finished needsReschedule=" + needsReschedule, null);
                }
            });

            CLog.i(TAG, null, "onLooperPrepared app_version=1.0"
                    + " sdk_version=" + env.getConfiguration().getSdkVersion()
                    + " userid=" + env.getUserManager().getUserID()
                    + " deviceid=" + StringUtils.getShortenedString(env.getConfiguration().getDeviceID())
                    + " isPasscoded=" + passcoded
                    + " standby=" + standbyModeManager.isInStandby()
                    + " still=" + stillnessDetector.isStill()
                    + " " + (authenticated? "AUTH" : "NOAUTH"), null);

            // Gives a freshly started service its first background-timeout check one minute from
            // now.
            scheduleServiceShutdown(TimeUnit.MINUTES.toMillis(1));

            ServiceState state = listener.getServiceState();
            // Skipped when the listener already shows ACTIVE_RECORDING or ACTIVE_SEARCHING, so
            // that state is not replaced at startup by a freshly computed one.
            if (state != ServiceState.ACTIVE_RECORDING && state != ServiceState.ACTIVE_SEARCHING) {
                notifyCurrentState();
            }
            broadcastServiceRunning(true);
            tripLifecycle.recordAppForegrounded();

            // this handler is triggered so that we can perform a few checks 15 seconds after service launch
            sendEmptyMessageDelayed(NOTIFY_WATCHDOG, 15000);

            CLog.v(TAG, "onLooperPrepared end");
        }

        /**
         * Builds the same START_STOP_CHANGE intent an outside caller would send and queues it, so
         * the stop runs after the current message finishes and passes the same rules. The
         * manual-start guard blocks only AUTOMATIC and TAG stops, so FORCED and INVALID_LOCATION
         * stops always go ahead.
         */
        private void requestStop(DriveStartStopMethod method) {
            Message m = Message.obtain();
            m.what = ON_INTENT_RECEIVED;
            Intent i = new Intent("com.talvario.action.START_STOP_CHANGE");
            i.putExtra("com.talvario.extra.START_STOP_CHANGE", StartStopTuple.getStop(method));
            m.obj = i;
            serviceHandler.sendMessage(m);
        }

        /**
         * Any non-empty API key sets passcoded; nothing here sets it back to false.
         */
        private void checkPasscoded() {
            if (!env.getConfiguration().getApiKey().equals("")) {
                passcoded = true;
                CLog.d(TAG, "app has been passcoded");
            } else {
                CLog.d(TAG, "app has not been passcoded");
            }
        }

        /**
         * Sent with true at the end of setup and with false during destroy.
         */
        public void broadcastServiceRunning(boolean isServiceRunning) {
            Intent intent = new Intent("com.talvario.action.ACTION_SERVICE_RUNNING");
            intent.putExtra("com.talvario.extra.EXTRA_IS_SERVICE_RUNNING", isServiceRunning);
            env.getLocalBroadcastManager().sendBroadcast(intent);
        }

        /**
         * Called when authentication is lost. It ends a running drive with a null method, which
         * activateRecordingLevelChange passes on to stopTrip, then re-evaluates detectors and
         * state.
         */
        private void deregisterDevice() {
            CLog.i(TAG, null, "DeregisterDevice start", null);
            if (CmtService.isInDrive()) {
                CmtService.clearStartMethod();
                activateRecordingLevelChange(null);
                CLog.i(TAG, null, "Stopped drive", null);
            }
            reinitializeDrivingDetector();
            notifyCurrentState();
            CLog.d(TAG, "DeregisterDevice end");
        }

        /**
         * Without authentication the result is always NO_AUTH. During a drive the result is
         * ACTIVE_RECORDING, or its reduced-power form. When idle, the first matching case wins:
         * GPS active, non-start reasons, permission missing, GPS disabled, activity permission
         * missing, standby, power save, low battery, otherwise ACTIVE_IDLE. An active impact then
         * overrides all of these.
         */
        private ServiceState computeServiceState() {
            ServiceState state = ServiceState.NO_AUTH;
            if (authenticated) {
                if (CmtService.isInDrive()) {
                    state = ServiceState.ACTIVE_RECORDING;
                    // Any one of low battery, standby or power save is enough to report reduced
                    // power while recording.
                    if (!batteryMonitor.checkBatteryOk(false) || standbyModeManager.isInStandby() || BatteryOptimizationUtils.isInPowerSave(env.getContext())) {
                        CLog.v(TAG, "notifyListener: ACTIVE_RECORDING_REDUCED_POWER");
                        state = ServiceState.ACTIVE_RECORDING_REDUCED_POWER;
                    }
                } else { // idle
                    state = ServiceState.ACTIVE_IDLE;
                    if (locationManager.isGpsActive()) {
                        // An idle phone with GPS active is reported as searching, ahead of every
                        // suspension or permission case below.
                        state = ServiceState.ACTIVE_SEARCHING;
                    } else if (!nonStartManager.getNonStartReasons().isEmpty()) {
                        // note we evaluate other reasons such as "location permission missing" after this one, because "trip not enabled" takes top precedence
                        state = ServiceState.SUSPENDED;
                    } else if (!PermissionUtils.hasFullGpsPermissions(env.getContext())) {
                        state = ServiceState.ACTIVE_IDLE_LOCATION_PERMISSION_MISSING;
                    } else if (!PermissionUtils.isGpsEnabled(env.getContext())) {
                        state = ServiceState.ACTIVE_IDLE_LOCATION_DISABLED;
                    } else if (!PermissionUtils.hasUserActivityPermissions(env.getContext())) {
                        state = ServiceState.ACTIVE_IDLE_ACTIVITY_RECOGNITION_PERMISSION_MISSING;
                    } else if (standbyModeManager.isInStandby()) {
                        state = ServiceState.ACTIVE_IDLE_TAG_MODE_STANDBY;
                    } else if (BatteryOptimizationUtils.isInPowerSave(env.getContext())) {
                        state = ServiceState.ACTIVE_IDLE_TAG_MODE_POWER_SAVE;
                    } else if (!batteryMonitor.checkBatteryOk(false)) {
                        state = ServiceState.ACTIVE_IDLE_TAG_MODE_LOW_BATTERY;
                    }
                }

                if (driveWatcher.isAnyActive()) {
                    // Overrides whatever was computed above, including recording states, but only
                    // for an authenticated user.
                    state = ServiceState.ACTIVE_IMPACT;
                }

            }
            return state;
        }

        /**
         * The level comes from CmtService.isInDrive(), not from the argument. The method is only
         * passed to stopTrip and logged. Going high cancels any pending tag-sensed timeout so it
         * cannot drop the rate during the trip.
         */
        private void activateRecordingLevelChange(DriveStartStopMethod method) {
            boolean isHighRecording = CmtService.isInDrive();
            RecordingLevel mode = isHighRecording ? RecordingLevel.HIGH : RecordingLevel.LOW;
            if (mode == RecordingLevel.HIGH) {
                serviceHandler.removeMessages(ACTION_TAG_SENSED_TIMEOUT);
                serviceHandler.setHighRecordingLevel();
                locationManager.startTrip(TimeUnit.MINUTES.toMillis(2));
            } else {
                serviceHandler.setLowRecordingLevel();
                locationManager.stopTrip(method);
            }
            anomalyChecker.checkNow("start_stop");
            CLog.i(TAG, null, "activateRecordingLevelChange level=" + mode
                    + " importance=" + BatteryOptimizationUtils.getAppImportance()
                    + " method=" + method, null);
        }

        /**
         * Zero delays are ignored and delays are capped at MAX_SHUTDOWN_DELAY. A deadline earlier
         * than the stored one is refused. Example: at 100 s with a stored deadline of 160 s, a 30
         * s request (130 s) is refused, while a 90 s request (190 s) replaces it and moves the
         * pending timeout to 90 s from now. An equal deadline is accepted.
         */
        public void scheduleServiceShutdown(long delay) {
            if (delay == 0) {
                return;
            }

            if (delay > MAX_SHUTDOWN_DELAY) {
                delay = MAX_SHUTDOWN_DELAY;
            }
            long deadline = Clock.elapsedRealtime() + delay;

            if (shutdownDeadline > deadline) {
                CLog.v(TAG, "scheduleServiceShutdown " + delay + " ignored");
            } else {
                CLog.v(TAG, "scheduleServiceShutdown " + delay + " used");
                shutdownDeadline = deadline;
                serviceHandler.removeMessages(BACKGROUND_SERVICE_LIMIT_TIMEOUT);
                serviceHandler.sendEmptyMessageDelayed(BACKGROUND_SERVICE_LIMIT_TIMEOUT, delay);
            }
        }

        // All intents are passed off to this method to handle
        private void onReceiveIntent(Intent intent) {
            // Two switches: the first handles actions that work without authentication and
            // returns; the second runs only for an authenticated user.
            String action = intent.getAction();
            CLog.d(TAG, "onReceiveIntent thread=" + Thread.currentThread().getName() + " action=" + action);
            if (action == null) {
                CLog.e(TAG, "onReceiveIntent: null action");
                return;
            }
            setEvent(action);
            switch (action) {

                case "com.talvario.action.ACTION_NOTIFY_LISTENER":
                    CLog.d(TAG, "Notify Listener");
                    notifyCurrentState();
                    return;
                case "com.talvario.action.ACTION_STOP_SERVICE":
                    // Delay codes: 0 (also used when the extra is missing) clears the deadline and
                    // runs the keep-alive check now; 1 stops the service unconditionally; 2
                    // schedules a check in 30 seconds; any other value is ignored.
                    int extra = intent.getIntExtra("com.talvario.extra.EXTRA_STOP_SERVICE_DELAY", 0);
                    CLog.i(TAG, null, "Received intent to stop service, delay=" + extra, null);
                    switch (extra) {
                        case 0:
                            serviceHandler.removeMessages(BACKGROUND_SERVICE_LIMIT_TIMEOUT);
                            // Clearing the deadline lets the 30-second reschedule made by the
                            // timeout handler be accepted even when a later deadline had been
                            // stored.
                            shutdownDeadline = 0;
                            serviceHandler.sendEmptyMessage(BACKGROUND_SERVICE_LIMIT_TIMEOUT);
                            break;
                        case 1:
                            stopService("ACTION_STOP_SERVICE");
                            break;
                        case 2:
                            scheduleServiceShutdown(TimeUnit.SECONDS.toMillis(30));
                            break;
                        default:
                            break;
                    }
                    return;
            }
            // we will shutdown all further operations if not authenticated
            if (!authenticated) {
                // Any action other than the two above is dropped while unauthenticated.
                CLog.di(TAG, "onReceiveIntent", "NOAUTH", null);
                return;
            }

            switch (action) {
                case "com.talvario.action.LOG_USER_ACTION":
                    String eventString = intent.getExtras().getString("com.talvario.extra.LOG_USER_ACTION");
                    // QUOTE_REQUESTED is the only user action that records an event; any other
                    // value is logged as unknown.
                    if ("QUOTE_REQUESTED".equals(eventString)) {
                        env.getEventsManager().record(DeviceEvent.QUOTE_REQUESTED);
                        CLog.i(TAG, null, "QUOTE_REQUESTED", null);
                    } else {
                        CLog.w(TAG, "Log user action unknown=" + eventString, null);
                    }
                    break;
                case "com.talvario.cms.action.ACTION_USER_ACTIVITY_RECEIVED":
                    CLog.v(TAG, "Received ACTION_USER_ACTIVITY_DATA");
                    UserActivity userActivity = cmsProvider.getUserActivity(intent);
                    // The activity is passed to the phone-only stop detector; nothing else here
                    // uses it.
                    driveDetectorManager.addUserActivity(userActivity);
					break;
				case "com.talvario.action.ACTION_TRIP_START_DETECTED":
					// A missing belief extra defaults to AM's code. A code that fromCode does not
					// recognise yields null and only a warning.
					int value = intent.getIntExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", DetectorBelief.AM.getCode());
					DetectorBelief belief = DetectorBelief.fromCode(value);
					long elapsedTimeout = 0;
					if (belief != null) {
						CLog.i(TAG, null, "Received ACTION_TRIP_START_DETECTED, belief=" + belief, null);
						switch (belief) {
							// DR does nothing during a drive or when trip recording is disabled.
							// Otherwise it notifies the phone detector, using UNKNOWN when no
							// start reason was sent, and keeps the service for 30 seconds.
							case DR:
								if (CmtService.isInDrive()) {
									return;
								}
								PhoneOnlyStartReason reason = PhoneOnlyStartReason.UNKNOWN;
								if(intent.hasExtra("com.talvario.EXTRA_TRIP_START_DETECTED_START_REASON")) {
									reason = (PhoneOnlyStartReason) intent.getSerializableExtra("com.talvario.EXTRA_TRIP_START_DETECTED_START_REASON");
								}

								if (!nonStartManager.isTripRecordingEnabled()) {
									CLog.w(TAG, "notifyAutoStart: trip recording disabled " + reason, null);
									return;
								}
								driveDetectorManager.notifyAutoStart(reason);
								elapsedTimeout = 30000;
								break;
							case PB:
								// The wake lock and the shutdown both use the configured
								// trip-start timeout.
								elapsedTimeout = env.getInternalConfiguration().getTripStartDetectedTimeout();
								wakeLock.acquire(elapsedTimeout);
								break;
							case ND:
								// Only logged; elapsedTimeout stays 0, so no shutdown is
								// scheduled.
								CLog.w(TAG, "Received ACTION_TRIP_START_DETECTED with belief NOT_DRIVING", null);
								break;
							default:
								// Every other belief, AM included, holds the wake lock for 60
								// seconds, requests a GPS burst and keeps the service for 30
								// seconds.
								wakeLock.acquire(60000);
								locationManager.requestGpsBurst();
								elapsedTimeout = 30000;
								break;
						}
						if (elapsedTimeout > 0) {
							scheduleServiceShutdown(elapsedTimeout);
						}
					} else {
						CLog.w(TAG, "Received ACTION_TRIP_START_DETECTED,  invalid EXTRA_TRIP_START_DETECTED_BELIEF=" + value, null);
					}
					break;

                case Intent.ACTION_SCREEN_ON:
                    CLog.v(TAG, "screen on received");
                    // Screen on and off, like user present below, refresh the recorded UI state;
                    // user present also records a device event.
                    networkChecker.recordUiState();
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    CLog.v(TAG, "screen off received");
                    networkChecker.recordUiState();
                    break;
                case Intent.ACTION_USER_PRESENT:
                    CLog.v(TAG, "screen: user present received");
                    networkChecker.recordUiState();
                    env.getEventsManager().record(DeviceEvent.USER_PRESENT);
                    break;
                case "com.talvario.action.CONFIGURATION_CHANGED":
                    // the configuration has changed so we may need to turn off or on the driving monitor
                    reinitializeDrivingDetector();
                    notifyCurrentState();
                    break;

                case Intent.ACTION_POWER_CONNECTED:
                case Intent.ACTION_POWER_DISCONNECTED: {
                    // Plug and unplug only trigger a fresh battery status broadcast.
                    batteryMonitor.broadcastBatteryStatus();
                    break;
                }

                case "action.ACTION_BATTERY_STATUS": {
                    // The flag is only logged; the state is recomputed from the battery monitor
                    // itself.
                    boolean isOkay = intent.getExtras().getBoolean("extra.EXTRA_IS_RECORDING_ACTIVE");
					CLog.v(TAG, "Battery level change: ok=" + isOkay);

                    notifyCurrentState();
                    break;
                }
                case Intent.ACTION_SHUTDOWN: {
                    UITuple t = new UITuple(UITuple.UIEvent.SHUTDOWN);
                    // Writes a UI tuple marking the device shutdown.
                    TupleWriter.writeUiTuple(t);
                    break;
                }
                case "com.talvario.action.ACTION_UI_SETTING_CHANGED": {
                    // Re-sends the listener's current state on the main thread and flags the next
                    // background timeout to skip the grace period. When foreground is no longer
                    // preferred, the deadline is cleared and that check runs now.
                    redisplayStateOnMain();
                    uiSettingChanged = true; //context: bgtimeout
                    if (!env.getConfiguration().isUserPreferenceServiceForeground()) {
                        // reschedule as we've switched from foreground>background
                        serviceHandler.removeMessages(BACKGROUND_SERVICE_LIMIT_TIMEOUT);
                        shutdownDeadline = 0;
                        serviceHandler.sendEmptyMessage(BACKGROUND_SERVICE_LIMIT_TIMEOUT);
                    }
                    break;
                }
                case "com.talvario.action.APP_FOREGROUND": {
                    // Only true marks the phone as not still and refreshes battery status; false
                    // is just logged.
                    boolean isForAWhile = intent.getExtras().getBoolean("com.talvario.extra.APP_FOREGROUND");
                    CLog.v(TAG, "App is foreground=" + isForAWhile);
                    if (isForAWhile) {
                        stillnessDetector.setNotStill(StillnessDetector.Trigger.APP_FG);
                        batteryMonitor.broadcastBatteryStatus();
                    }
                    break;
                }

                case "com.talvario.action.TAG_SENSED": {
                    // Raises the rate while idle, restarts the 5-minute tag timeout by removing
                    // any pending one first, and keeps the service at least one more minute.
                    CLog.d(TAG, "ACTION_TAG_SENSED");
                    if (!CmtService.isInDrive()) {
                        // Tag sensed when not in drive, switch to high recording
                        serviceHandler.setHighRecordingLevel();
                    }
                    serviceHandler.removeMessages(ACTION_TAG_SENSED_TIMEOUT);
                    serviceHandler.sendEmptyMessageDelayed(ACTION_TAG_SENSED_TIMEOUT, TimeUnit.MINUTES.toMillis(5));
                    scheduleServiceShutdown(TimeUnit.MINUTES.toMillis(1));
					break;
                }
                case "com.talvario.action.TAG_CONNECTED": {
                    CLog.d(TAG, "ACTION_TAG_CONNECTED");
                    // A connected tag pushes the shutdown check at least a minute out; the timeout
                    // handler also keeps the service while the tag stays connected.
                    scheduleServiceShutdown(TimeUnit.MINUTES.toMillis(1));
                    break;
                }

                case "com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED":
                case "com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED": {
                    // Both actions only redisplay the current state on the main thread.
                    CLog.d(TAG, "Fleet recording schedule changed or ended");
                    redisplayStateOnMain();
                    break;
                }

                case "com.talvario.action.ACTION_BT_AUTO": {
                    BtAutoEvent btaEvent = BtAutoEvent.fromIntent(intent);
                    // An intent that BtAutoEvent.fromIntent cannot read gives null and is ignored.
                    if (btaEvent != null) {
                        CLog.i(TAG, null, "BtAuto " + btaEvent, null);
                        networkChecker.recordAllStates();

                    }
                    break;
                }

                case "com.talvario.action.ACTION_LOCATION_RECEIVED": {
					Location location = intent.getParcelableExtra("location");
					// Only fixes the tuple Location marks as gps are passed to the trip detector
					// and the phone stop detector.
					if (location!=null){
						com.talvario.sdk.tuple.Location loc = new com.talvario.sdk.tuple.Location(location,null);
						CLog.v(TAG, "ACTION_LOCATION_RECEIVED " + loc );
						if(loc.gps) {
							tripDetector.updateCurrentDriveLocation(loc);
							driveDetectorManager.addLocation(loc);
						}
					}

                    break;
                }

                case "com.talvario.action.START_STOP_CHANGE": {
                    // The tuple's level decides start (HIGH) or stop (LOW). Tag status, when
                    // present, arrives as JSON and is parsed with the shared Gson instance.
                    StartStopTuple tuple = intent.getParcelableExtra("com.talvario.extra.START_STOP_CHANGE");
                    TagStatus tagStatus = null;
					if (intent.hasExtra("com.talvario.extra.TAG_STATUS")) {
						Gson gson = GsonHelper.getGson();
						tagStatus = gson.fromJson(intent.getStringExtra("com.talvario.extra.TAG_STATUS"), new TypeToken<TagStatus>() {
						}.getType());
					}

                    // Logging only: a TAG start without status still proceeds.
                    if (tuple.method == DriveStartStopMethod.TAG && tagStatus == null
                            && tuple.level == RecordingLevel.HIGH) {
                        // this is abnormal, we should always have a status upon starting
                        CLog.e(TAG, "OOOPS! No tag status was available at trip start!");
                    }
                    // Resets the phone start detector for every change, including ones rejected
                    // below.
                    recordingController.reset(TAG, "START_STOP");
                    CLog.v(TAG, "START_STOP_CHANGE " + tuple);
                    final boolean startTrip = tuple.level == RecordingLevel.HIGH;

                    // AUTOMATIC and TAG starts are refused while any non-start reason exists; a
                    // MANUAL start bypasses the check.
                    if (startTrip && tuple.method != DriveStartStopMethod.MANUAL) {
                        List<NonStartReasons> nonStartReasons = nonStartManager.getNonStartReasons();
                        if (!nonStartReasons.isEmpty()) {
                            DebugUtils.toast(env.getContext(), TAG, "start trip rejected: " + StringUtils.getString(nonStartReasons), false);
                            break;
                        }
                    }

                    // we need to store a flag if the last start stop was a manual one.. and check it if stop is automatic
                    boolean currentStopIsAutoOrTag = (tuple.method == DriveStartStopMethod.AUTOMATIC || tuple.method == DriveStartStopMethod.TAG);
                    final boolean stopTrip = tuple.level == RecordingLevel.LOW;
                    // Example: a MANUAL start followed by an AUTOMATIC stop is ignored, while a
                    // later MANUAL or FORCED stop ends the trip.
                    if (stopTrip && currentStopIsAutoOrTag && CmtService.getStartMethod() == DriveStartStopMethod.MANUAL) {

                        CLog.i(TAG, null, "last start was manual so not stopping", null);
						break;
					}
					// Drops a start while already driving and a stop while not driving, so each
					// start and stop is acted on once.
					if (startTrip == CmtService.isInDrive()) {
						CLog.w(TAG, "Received " + tuple.level + " when already " + tuple.level, null);

						break;
                    }

                    anomalyChecker.onTripStateChanged(startTrip);

                    // The drain rate is attached to a start tuple; at a stop the monitor discards
                    // its battery point.
                    if (startTrip) {
                        tuple.batteryDrainRate = batteryMonitor.getBatteryDrainRate();
                    } else {
                        batteryMonitor.discardBatteryPoint();
                    }

                    // The trip detector returns the drive ID, which later steps use for the
                    // raw-mode tuple, analytics and logging.
                    tuple.driveId = tripDetector.setRecordingLevel(tuple, tagStatus);

					RawModeTuple rmt = null;
					// Only a start computes a raw-mode tuple and reconfigures the engine with its
					// rawMode before the rate switch below.
					if (startTrip) {
						driveDb.incrementTripCount();
						rmt = tripDetector.getRawModeTuple(tuple.driveId);
						env.getFilterEngineWrapper().reconfigureFilterEngineIfNecessary(rmt.rawMode);
					}

                    if (startTrip) {
                        // The start method is stored before activateRecordingLevelChange and read
                        // back by later stops and heartbeats. Analytics get the ID with hyphens
                        // removed, so "ab-12" becomes "ab12".
                        CmtService.setStartMethod(tuple.method);
                        analytics.logStartDrive(tuple.driveId.replaceAll("-", ""));
                    } else {
						CmtService.clearStartMethod();
						analytics.logStopDrive(tuple.driveId.replaceAll("-", ""));
                    }
                    activateRecordingLevelChange(tuple.method);
                    TupleWriter.writeStartStop(env.getContext(), tuple);
                    // write the raw mode tuple
					if (rmt != null) {
						TupleWriter.writeRawModeTuple(rmt);
					}

					// The serialised tag status is pushed to the engine under "tag_status"; a push
					// failure is rethrown as FilterEngineException.
					if (tagStatus != null) {
						Gson gson = GsonHelper.getGson();
						String tagJson = gson.toJson(tagStatus);
						try {
							env.getFilterEngine().pushJSON("tag_status", tagJson);

						} catch (Exception e) {
                            CLog.e(TAG, "exception thrown when trying to push tag_status json entry to filterengine: " + e.getMessage(), e);
                            throw new FilterEngineException(e);

                        }
                        CLog.i(TAG, null, "Tag Status JSON: " + tagJson, null);
                    }

                    DebugUtils.toast(env.getContext(), TAG, (startTrip ? "Starting " : "Stopping ") + tuple.method 
					+ " trip! driveid=" + StringUtils.getShortenedString(tuple.driveId)
					+ (tuple.cannedTripIdentifier != null ? " can=" + tuple.cannedTripIdentifier + " " : "")
					+ (tuple.trigger != null ? " " + tuple.trigger : "")
					, false);
                    notifyCurrentState();

					// Built now but sent at different times: right away on a start, and only from
					// the upload callback on a stop.
					final Intent stateIntent = new Intent("com.talvario.action.RECORDING_STATE_CHANGE");
					stateIntent.putExtra("com.talvario.extra.RECORDING_STATE_CHANGE_DATA", (Parcelable) tuple.level);
					if (tagStatus != null) {
						stateIntent.putExtra("com.talvario.extra.EXTRA_RECORDING_TAG_MAC_ADDRESS", tagStatus.tagMacAddress);
						stateIntent.putExtra("com.talvario.extra.EXTRA_RECORDING_TAG_TRIP_NUMBER", tagStatus.getTripCount());
					}
					CLog.d(TAG, "sent ACTION_RECORDING_STATE_CHANGE broadcast mode=" + tuple.level);

                    networkChecker.reset(startTrip);

                    // Start side: log engine time, start tick upload, clear the cached battery
                    // tuple so a fresh one is written, record states, flag rooted devices, begin
                    // 10-second pings, reset the monitors, notify the tracker, broadcast the new
                    // state, and start the one-minute active-trip ping carrying this tuple.
                    if (startTrip) {
                        env.getFilterEngineWrapper().logCurrentTime();
                        tickUploader.onTripStart();
                        TupleWriter.lastBatteryTuple = null;
                        batteryMonitor.broadcastBatteryStatus();
                        networkChecker.recordAllStates();

                        if (RootUtil.isDeviceRooted()) {
                            env.getEventsManager().record(DeviceEvent.DEVICE_IS_JAILBROKEN);
                        }
                        scheduleTripPing();

                        // start a new watch
                        primaryTripMonitor.reset();
                        secondaryTripMonitor.reset();
                        tripTupleBuilder.onTripStart();
                        liveTracker.onTripStart(tuple, tagStatus);
							env.getLocalBroadcastManager().sendBroadcast(stateIntent);
                        Message activeTripPingMessage = Message.obtain();
                        activeTripPingMessage.what = ACTIVE_TRIP_PING;
                        activeTripPingMessage.obj = tuple; // StartStopTuple
                        serviceHandler.sendMessageDelayed(activeTripPingMessage, ACTIVE_TRIP_PING_INTERVAL);

					} else {
						// heavy stuff, finish off in background
						tickUploader.onTripStop(tuple, new TickUploadCallback() {
							// Runs when tick upload for the stopped trip finishes. If nothing was
							// uploaded, it sends a stop-service broadcast that comes back through
							// localReceiver: code 2 for external detectors (check in 30 s),
							// otherwise 0 (check now). If something was uploaded, the shutdown
							// check is set 30 seconds out.
							@Override
							public void finished(boolean hasUploadedStuff) {
								env.getLocalBroadcastManager().sendBroadcast(stateIntent);

								// overview may have additional driving entries available
								Intent intent = new Intent("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
								env.getLocalBroadcastManager().sendBroadcast(intent);

								if (!hasUploadedStuff) {
									int extra = 0;
									if ((env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.EXTERNAL_ONLY)
											|| (env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG)) {
										extra = 2;
									}

									Intent stopServiceIntent = new Intent("com.talvario.action.ACTION_STOP_SERVICE");
									stopServiceIntent.putExtra("com.talvario.extra.EXTRA_STOP_SERVICE_DELAY", extra);
									env.getLocalBroadcastManager().sendBroadcast(stopServiceIntent);

								} else {
									scheduleServiceShutdown(TimeUnit.SECONDS.toMillis(30));
								}
							}
						});

                        // These run right after the upload is handed off and do not wait for its
                        // callback.
                        primaryTripMonitor.onTripStop();
                        secondaryTripMonitor.onTripStop();
                        tripTupleBuilder.onTripStop();
                        liveTracker.onTripStop();

                        // Ends the ACTIVE_TRIP_PING loop started at the trip start.
                        serviceHandler.removeMessages(ACTIVE_TRIP_PING);
                    }

                    validCountry = true;

                    serviceHandler.removeMessages(HEARTBEAT);
                    // Brings the next heartbeat to 30 seconds after every start or stop.
                    serviceHandler.sendEmptyMessageDelayed(HEARTBEAT, TimeUnit.SECONDS.toMillis(30));

                    // The received intent is reused, given an explicit target class and sent as a
                    // normal broadcast to BgTripReceiver.
                    intent.setClass(env.getContext(), BgTripReceiver.class);
                    env.getContext().sendBroadcast(intent);
                    break;
                }
				default: {
					CLog.w(TAG, "received unknown action=" + action, null);
					break;
                }
            }
        }

        public void scheduleTripPing() {
            // Replaces any pending ping so at most one is queued; the ping fires after 10 seconds.
            serviceHandler.removeMessages(IN_TRIP_PING);
            long pingDelay = TimeUnit.SECONDS.toMillis(10);
            serviceHandler.sendEmptyMessageDelayed(IN_TRIP_PING, pingDelay);
        }

        /**
         * Post a message to redisplay the current state on the main thread
         */
        private void redisplayStateOnMain() {
            mainHandler.post(() -> redisplayState());
        }

        private void redisplayState() {
            // Re-sends the listener's current state without recomputing it; if the listener
            // reports no state yet, nothing is sent.
            ServiceState state = listener.getServiceState();
            if (state != null) {
                CLog.i(TAG, null, "notifyListener: redisplay " + state, null);
                listener.onStateChanged(state);
            } else {
                CLog.w(TAG, "notifyListener: redisplay failure because no prior state", null);
            }
        }

        /**
         * Tell UI what we're doing
         */
        private void notifyCurrentState() {
            // The state and the reasons are captured now on the service thread; the comparison
            // happens later on the main thread.
            postStateNotification(computeServiceState(), nonStartManager.getNonStartReasons());
        }

        /**
         * Post the state change to the main thread
         */
        private void postStateNotification(final ServiceState state, final List<NonStartReasons> nonStartReasons) {
            mainHandler.post(() -> notifyStateChange(state, nonStartReasons));
        }

        /**
         * Notify the listener if the state or, when suspended, the non-start reasons have changed
         */
        private void notifyStateChange(final ServiceState state, final List<NonStartReasons> nonStartReasons) {
            // A change is either a different state, or SUSPENDED with a non-null reason list that
            // differs from the last one sent. Example: SUSPENDED with [A] then SUSPENDED with [A,
            // B] notifies again, while a repeated ACTIVE_IDLE does not.
            final ServiceState currentPostState = listener.getServiceState();
            boolean changed = currentPostState != state
                    || (state == ServiceState.SUSPENDED && nonStartReasons != null && !NonStartReasons.equalLists(nonStartReasons, lastNonStartReasons));
            if (changed) {
                CLog.i(TAG, null, "notifyListener: " + currentPostState + " (" + lastNonStartReasons + ")" + "->" + state + " (" + nonStartReasons + ")", null);
                lastNonStartReasons = nonStartReasons;
                listener.onStateChanged(state);
            } else {
                CLog.v(TAG, "notifyListener: " + state + " (unchanged)");
            }
        }

        /**
         * Stop the service, or destroy the handler if the context is not a Service
         *
         * @param trigger something for debugging
         */
        private void stopService(String trigger) {
            // The watchdog is told before the service stops. In a non-Service context, shutdown
            // runs directly, here on the service thread itself.
            recorder.onServiceStopSelf();
            Context context = env.getContext();
            // Outside a Service there is no stopSelf, so the manager is shut down directly.
            if (context instanceof Service) {
                CLog.i(TAG, null, "stopSelf: " + trigger, null);
                ((Service) context).stopSelf();
            } else {
                CLog.w(TAG, "Cannot stopSelf because context is not a Service, trigger=" + trigger, null);
                TelematicsManager.this.shutdown();
            }
        }

    }

    /**
     * Receives filter-engine callbacks once onLooperPrepared2 installs it; all three callbacks
     * return 0.
     */
    class EngineEventHandler implements EngineEventListener {

        /**
         * Only event type 7 is logged; all other types return without logging.
         */
        @Override
        public int onEngineEvent(int engineEventType, int engineErrorCode) {
            String message = "Engine event type: " + engineEventType + " value:" + engineErrorCode + " received.";
            if (engineEventType == 7) {
                CLog.i(TAG, null, "phone-only impact event " + engineErrorCode, null);
            }
            return 0;
        }

        /**
         * Forwards a phone impact to the impact observable unless phone impacts are disabled, or
         * the user has a tag detector and the policy is suppress_phone_impacts. JSON that fails to
         * parse is logged and never thrown.
         */
        @Override
        public int onPhoneImpactEvent(String result) {

            if (!env.getInternalConfiguration().isPhoneOnlyImpactEnabled()) {
                CLog.i(TAG, null, "Received phone-only impact event, not sending data to server", null);
            }
            else {
                boolean deviceIsTagUser = env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG
                        || env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG;
                CrashDetectorSimultaneousCrashesPolicy policy = env.getInternalConfiguration().getCrashDetectorSimultaneousCrashesPolicy();

                if(deviceIsTagUser && policy == CrashDetectorSimultaneousCrashesPolicy.suppress_phone_impacts) {
                    CLog.i(TAG, null, "Received phone-only impact event but muting because tag user with policy " + policy, null);
                }
                else {
                    try {
                        PhoneImpactData data;
                        data = GsonHelper.getGson().fromJson(result, new TypeToken<PhoneImpactData>() {
                        }.getType());
                        CLog.i(TAG, null, "Received phone-only impact data: " + data.toString(), null);
                        driveWatcher.onReceivePhoneOnlyImpact(data);
                    } catch (Exception e) {
                        CLog.e(TAG, "Received phone-only impact but failed to parse phone-only impact data", e);
                    }
                }
            }
            return 0;
        }

        /**
         * Tag impacts are only logged here.
         */
        @Override
        public int onTagImpactEvent(String json) {
            CLog.i(TAG, null, "onTagImpactEvent****", null);
            return 0;
        }
    }

}
