/*
 * Watches device conditions: Bluetooth, network location, GPS, location and activity-recognition
 * permissions, battery-optimization exemption and notification permission. When one of them
 * changes it records a device event and shows or cancels a service notification. It also logs the
 * network environment and memory use. Public methods post message codes to a handler on its own
 * thread, and AnomalyHandler.handleMessage turns each code into a checkAll run, a change to the
 * network callback, or a log write. The authentication state comes from the user-manager
 * subscription made when the handler is first created, and no check runs until the first auth
 * value arrives. Fields hold last-seen values so that events are recorded only when a value
 * changes, and runCheck clears some of them.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import com.talvario.sdk.internal.types.MemoryUsage;
import com.talvario.sdk.internal.types.NetworkEnvironment;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.ConcurrentUtils;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.TagUtils;

import app.text.TextHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton class for checking and remediating anomalies found in the state of the device or environment
 */
public class AnomalyChecker {

    private static final String TAG = "AnomalyChecker";

    /**
     * Last Bluetooth event recorded by checkAll; compared so BLUETOOTH_ON or BLUETOOTH_OFF is
     * recorded only when it differs. Cleared by resetState.
     */
    public DeviceEvent lastBtEvent = null;
    /**
     * Last network environment logged by logNetworkEnv. Set to null on trip start so the next
     * comparison counts as a change, since equals against null is false.
     */
    public NetworkEnvironment networkEnvironment;
    public final CoreEnv coreEnv;
    /**
     * Last-seen values for change detection. Null means not yet observed, so the next checkAll
     * records an event for that condition.
     */
    public Device.LocationPermissionState lastGpsPermissionState = null;
    public Boolean lastNetLocEnabled = null;
    public Boolean lastGpsEnabled = null;
    /**
     * Unlike the four fields above, this one and lastBatteryOptimization are not cleared by
     * resetState, so trip start and stop do not re-record them.
     */
    public Boolean lastActivityPermission = null;
    public Boolean lastBatteryOptimization = null;
    public final ConnectivityManager connectivityManager;
    public final TelephonyManager telephonyManager;
    public final WifiManager wifiManager;
    public final PowerStateMonitor screenStateProvider;
    public BroadcastReceiver localReceiver;
    public final DeviceEventsManager eventsManager;
    public final ServiceNotifier notificationManager;

    /**
     * Created lazily by whichever get overload runs first.
     */
    public static AnomalyChecker instance;
    /**
     * SharedPreferences key read by checkAll and removed there once the app is in the foreground.
     */
    public static String appLaunchRequiredFlag = "APP_LAUNCH_REQUIRED_FLAG";
    /**
     * SharedPreferences key holding the last-seen notification permission, so a change is recorded
     * even across process restarts.
     */
    public static String notificationPermissionFlag = "NOTIFICATION_PERMISSION";
    /**
     * Starts true so a missing LocationManager records LOCATION_SERVICES_MISSING once, and
     * LOCATION_SERVICES_AVAILABLE is recorded only after an earlier missing state.
     */
    public boolean locationServicesAvailable = true;
    public final BtScanBootstraper btScanBootstrapper;
    /**
     * Guards lazy creation of the handler in getHandler.
     */
    public final Object lock = new Object();
    public AnomalyHandler handler;
    /**
     * Cleared when network-callback registration throws SecurityException. While false,
     * updateNetworkCallback and logNetworkEnv return at once.
     */
    public boolean authorized = true;

    /**
     * Message codes understood by AnomalyHandler.handleMessage.
     */
    private static final int CHECK = 1000;
    private static final int TRIP_START = 1001;
    private static final int TRIP_STOP = 1002;
    private static final int LOG_NETWORK_ENV = 1003;
    private static final int ON_AUTH = 1004;
    private static final int ON_NO_AUTH = 1005;
    private static final int LOG_CHANGED_NETWORK_ENV = 1006;
    private static final int LOG_MEMORY_USAGE = 1007;

    /**
     * Handles every message code on the CmtAnomalyChecker thread. On Android O and later the
     * network callback is registered with this handler, so its map updates run on the same thread
     * as logNetworkEnv.
     */
    class AnomalyHandler extends ConcurrentUtils.MonitoredHandler {

        public AnomalyHandler(Looper looper) {
            super("CmtAnomalyChecker", looper);
        }
        /**
         * Built lazily by getNetworkCallback and nulled after each unregister, so the next
         * registration uses a fresh instance.
         */
        public ConnectivityManager.NetworkCallback networkCallback;
        /**
         * Holds only networks whose latest capabilities include INTERNET. It is the input for
         * NetworkEnvironment.getInstance.
         */
        public Map<Network, NetworkCapabilities> capabilitiesByNetwork;
        /**
         * Message code of the last updateNetworkCallback call. logNetworkEnv keeps the callback
         * registered only while this is TRIP_START.
         */
        public int lastEnvRequest = 0;
        public boolean registered = false;
        /**
         * Null until the first ON_AUTH or ON_NO_AUTH. CHECK messages do nothing until then.
         */
        public Boolean authenticated = null;

        /**
         * Registers the callback only when network logging is enabled, authenticated is true and
         * what is not TRIP_STOP. For example, ON_AUTH with logging enabled registers it, and a
         * later TRIP_STOP computes false and unregisters it. lastEnvRequest is updated even when
         * nothing changes.
         */
        public void updateNetworkCallback(int what) {
            if (!authorized) {
                return;
            }
            boolean register = getCoreEnv().getInternalConfiguration().isNetworkEnvironmentLoggingEnabled()
                && (authenticated == null ? false : authenticated) // register if auth
                && what != TRIP_STOP; // unregister when the trip stops
            // Acts only on a transition, so repeated ON_AUTH or TRIP_START messages do not
            // register twice.
            if (registered != register) {
                if (register) {
                    NetworkRequest.Builder builder = new NetworkRequest.Builder();
                    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

                    CLog.v(TAG, "registerForNetworkEnv: register");
                    // On R and later a SecurityException disables network logging. The method then
                    // returns with registered still false and without updating lastEnvRequest.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            getConnectivityManager().registerNetworkCallback(builder.build(),
                                    getNetworkCallback(), this);
                        } catch (SecurityException e) {
                            CLog.e(TAG, "registerNetworkCallback", e);
                            authorized = false;
                            return;
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        getConnectivityManager().registerNetworkCallback(builder.build(),
                                getNetworkCallback(), this);
                    } else {
                        getConnectivityManager().registerNetworkCallback(builder.build(),
                                getNetworkCallback());
                    }
                } else {
                    CLog.v(TAG, "registerForNetworkEnv: unregister");
                    getConnectivityManager().unregisterNetworkCallback(getNetworkCallback());
                    networkCallback = null;
                }
                registered = register;
            }
            lastEnvRequest = what;
        }

        /**
         * Created on first use, because the callback can fire before any log reads it.
         */
        public Map<Network, NetworkCapabilities> getCapabilitiesByNetwork() {
            if (capabilitiesByNetwork == null) {
                capabilitiesByNetwork = new HashMap<>();
            }
            return capabilitiesByNetwork;
        }

        @Override
        public void handleMessage(Message msg) {
            // Set when the first auth value arrives, so checkAll runs once after the switch.
            boolean notify = false;

            switch (msg.what) {
                // Falls through into CHECK, so checkAll(false) runs here. On the first no-auth
                // message notify is also true, so the trace is: authenticated null, notify true,
                // authenticated false, checkAll(false) in CHECK, then checkAll(false) again after
                // the switch.
                case ON_NO_AUTH: {
                    setEvent("ON_NO_AUTH");
                    if (authenticated == null) {
                        notify = true; // make sure to check on 1st auth
                    }
                    authenticated = false;
                    updateNetworkCallback(ON_NO_AUTH);
                    // falls through to a check
                }
                // Ignored until authentication is known.
                case CHECK: {
                    setEvent("PING");
                    if (authenticated != null) {
                        checkAll(authenticated);
                    }
                    break;
                }
                // checkAll runs only on the first auth value, through notify. Later ON_AUTH
                // messages only update the network callback.
                case ON_AUTH: {
                    setEvent("ON_AUTH");
                    if (authenticated == null) {
                        notify = true; // make sure to check on 1st auth
                    }
                    authenticated = true;
                    updateNetworkCallback(ON_AUTH);
                    break;
                }
                // runCheck clears last-seen state without running a check, so the next checkAll
                // re-records those conditions. The null environment makes the next network log
                // count as changed.
                case TRIP_START: {
                    setEvent("ON_TRIP_START");
                    runCheck();
                    networkEnvironment = null;
                    updateNetworkCallback(TRIP_START);
                    // Restarts the memory logging chain on trip start, replacing any pending one,
                    // including the chain started in getHandler. Each LOG_MEMORY_USAGE run
                    // reschedules itself.
                    removeMessages(LOG_MEMORY_USAGE);
                    sendEmptyMessage(LOG_MEMORY_USAGE);
                    break;
                }
                // Clears last-seen state, and because what is TRIP_STOP the network callback is
                // unregistered if it was registered.
                case TRIP_STOP: {
                    setEvent("ON_TRIP_STOP");
                    runCheck();
                    updateNetworkCallback(TRIP_STOP);
                    break;
                }
                // Forced log: written even when the environment is unchanged.
                case LOG_NETWORK_ENV: {
                    setEvent("LOG_NETWORK_ENV");
                    logNetworkEnv(true); // force
                    break;
                }
                case LOG_CHANGED_NETWORK_ENV: {
                    setEvent("LOG_CHANGED_NETWORK_ENV");
                    logNetworkEnv(false); // do not force
                    break;
                }
                // Reschedules only when the interval is positive and the write succeeded. For
                // example, with 60000 ms each run logs and posts the next one 60 s later. A
                // failure or an interval of zero or below ends the chain until the next trip
                // start.
                case LOG_MEMORY_USAGE: {
                    long intervalMillis = getCoreEnv().getInternalConfiguration().getMemoryLogIntervalMillis();
                    if (intervalMillis > 0 && logMemoryUsage()) {
                        sendEmptyMessageDelayed(LOG_MEMORY_USAGE, intervalMillis);
                    }
                    break;
                }
                // Unknown codes are logged and otherwise ignored.
                default:
                    CLog.w(TAG, "Unexpected message type " + msg.what, null);
                    break;
            }

            if (notify) {
                checkAll(authenticated);
            }
        }

        /**
         * Each capability change or loss updates the map and schedules a debounced log instead of
         * logging at once.
         */
        public ConnectivityManager.NetworkCallback getNetworkCallback() {
            if (networkCallback == null) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onCapabilitiesChanged(Network network,
                                                      NetworkCapabilities networkCapabilities) {
                        Map<Network, NetworkCapabilities> map = getCapabilitiesByNetwork();
                        NetworkCapabilities prev = map.get(network);
                        // A network that loses INTERNET is dropped, so the environment reflects
                        // only internet-capable networks.
                        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                            map.put(network, networkCapabilities);
                        } else {
                            map.remove(network);
                        }
                        CLog.v(TAG, "onChange " + network + " cap: " + prev + "->" + networkCapabilities);
                        scheduleNetworkLog();
                    }

                    @Override
                    public void onLost(Network network) {
                        // Removes the lost network; prev is null if it was never tracked.
                        NetworkCapabilities prev = getCapabilitiesByNetwork().remove(network);
                        CLog.v(TAG, "onLost " + network + " " + prev);
                        scheduleNetworkLog();
                    }
                };
            }
            return networkCallback;
        }

        /**
         * Removing any pending message before posting means a burst of changes gives one log 5 s
         * after the last one. For example, changes at 0, 2 and 4 s produce a single log at 9 s.
         */
        public void scheduleNetworkLog() {
            removeMessages(LOG_CHANGED_NETWORK_ENV);
            sendEmptyMessageDelayed(LOG_CHANGED_NETWORK_ENV,
                    5 * DateUtils.SECOND_IN_MILLIS);
        }

        /**
         * Builds a snapshot from telephony, Wi-Fi and the capability map. It writes the snapshot
         * when it differs from the last one or when forced, and otherwise only logs it verbosely.
         * Outside a trip the callback is then unregistered, so a registration made on ON_AUTH
         * yields one logged environment and stops.
         */
        public void logNetworkEnv(boolean force) {
            if (!authorized) {
                return;
            }

            NetworkEnvironment networkEnvironment = NetworkEnvironment.getInstance(telephonyManager, wifiManager,
                    getCapabilitiesByNetwork());
            NetworkEnvironment prev = getNetworkEnvironment();
            // Also true when prev is null, for example after trip start, since equals against null
            // is false.
            if (!networkEnvironment.equals(prev)) {
                CLog.i(TAG, null, "NetEnv changed " + prev + "->" + networkEnvironment, null);
                setNetworkEnvironment(networkEnvironment);
                TupleWriter.writeNetworkEnvironment(networkEnvironment);
            } else if (force) {
                setNetworkEnvironment(networkEnvironment);
                CLog.i(TAG, null, "Logging unchanged NetEnv " + getNetworkEnvironment(), null);
                TupleWriter.writeNetworkEnvironment(networkEnvironment);
            } else {
                TextHelper.logVerboseObject("NetEnv unchanged ", networkEnvironment, TAG);
            }

            // During a trip (last request TRIP_START) the callback stays registered so every
            // change keeps being logged.
            if (lastEnvRequest != TRIP_START && registered) {
                CLog.v(TAG, "logNetworkEnv: unregister");
                getConnectivityManager().unregisterNetworkCallback(getNetworkCallback());
                networkCallback = null;
                registered = false;
            }
        }

        /**
         * Runtime values are in bytes and are divided by 1024*1024 with truncation. For example,
         * 50,000,000 bytes becomes 47 MB. Returns false on any exception so the caller stops
         * rescheduling.
         */
        public boolean logMemoryUsage() {
            try {
                Runtime runTime = Runtime.getRuntime();
                long totalMemory = runTime.totalMemory();
                long freeMemory = runTime.freeMemory();
                long maxMemory = runTime.maxMemory();

                long div = 1024*1024; // MB
                MemoryUsage memoryUsage = new MemoryUsage(
                        totalMemory/div,
                        freeMemory/div,
                        maxMemory/div);
                CLog.i(TAG, null, "memory: " + memoryUsage, null);

                TupleWriter.writeMemoryUsage(memoryUsage);
                return true;
            } catch (Exception e) {
                CLog.e(TAG, "logMemoryUsage", e);
                return false;
            }
        }
    }

    /**
     * Creates the handler if needed. Removing the pending message with the same code first
     * collapses duplicates, and for an unforced call it runs a pending debounced log now instead
     * of after its delay.
     */
    public void checkNetworkEnvironmentNow(boolean force) {
        CLog.d(TAG, "Checking network now");
        final Handler handler = getHandler();
        int msgId = force ? LOG_NETWORK_ENV : LOG_CHANGED_NETWORK_ENV;
        handler.removeMessages(msgId);
        handler.sendEmptyMessage(msgId);
    }

    /**
     * Manually trigger checks of current conditions immediately
     */
    public void checkNow(String reason) {
        // The reason is only logged; CHECK does nothing until authentication is known.
        CLog.d(TAG, "checkNow " + reason);
        getHandler().sendEmptyMessage(CHECK);
    }

    /**
     * Stores dependencies and registers a local broadcast receiver for four SDK actions. Each
     * action only triggers checkNow with its own reason label.
     */
    public AnomalyChecker(CoreEnv coreEnv, ConnectivityManager connectivityManager,
                           TelephonyManager telephonyManager, WifiManager wifiManager,
                           PowerStateMonitor screenStateProvider,
                           DeviceEventsManager eventsManager,
                           ServiceNotifier notificationManager,
                           BtScanBootstraper btScanBootstrapper) {
        this.coreEnv = coreEnv;
        this.connectivityManager = connectivityManager;
        this.telephonyManager = telephonyManager;
        this.wifiManager = wifiManager;
        this.screenStateProvider = screenStateProvider;
        this.eventsManager = eventsManager;
        this.notificationManager = notificationManager;
        this.btScanBootstrapper = btScanBootstrapper;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
        filter.addAction("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
        filter.addAction("com.talvario.action.ACTION_SERVICE_RUNNING");
        filter.addAction("com.talvario.action.CONFIGURATION_CHANGED");

        localReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each handled action posts CHECK, so the actual work runs on the handler thread
                // rather than the receiver's.
                switch (intent.getAction()) {
                    case "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED":
                        CLog.v(TAG, "Received ACTION_LOCATION_PERMISSION_CHANGED");
                        checkNow("gps_permission");
                        break;
                    case "com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED":
                        CLog.v(TAG, "Received ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                        checkNow("ua_permission");
                        break;
                    case "com.talvario.action.ACTION_SERVICE_RUNNING":
                        CLog.v(TAG, "Received ACTION_LOCATION_PERMISSION_CHANGED");
                        checkNow("service_start_stop");
                        break;
                    case "com.talvario.action.CONFIGURATION_CHANGED":
                        CLog.v(TAG, "Received ACTION_CONFIGURATION_CHANGED");
                        checkNow("config_change");
                        break;
                    default:
                        CLog.e(TAG, "Unhandled action: " + intent.getAction());
                        break;
                }
            }
        };

        this.coreEnv.getLocalBroadcastManager().registerReceiver(localReceiver, filter);
    }

    /**
     * Get the singleton instance, creating it if needed
     */
    public static synchronized AnomalyChecker get(CoreEnv coreEnv) {
        // The first caller's coreEnv is kept; later calls return the existing instance whatever
        // argument they pass.
        if (instance == null) {
            instance = new AnomalyChecker(coreEnv,
                    (ConnectivityManager) coreEnv.getContext().getSystemService(Context.CONNECTIVITY_SERVICE),
                    (TelephonyManager) coreEnv.getContext().getSystemService(Context.TELEPHONY_SERVICE),
                    (WifiManager) coreEnv.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE),
                    new PowerStateMonitor(coreEnv.getContext()), 
                    DeviceEventsManager.getInstance(coreEnv.getContext()), 
                    ServiceNotifier.getInstance(coreEnv.getContext()),
                    BtScanBootstraper.get(coreEnv.getContext()));
        }
        return instance;
    }

    public static synchronized AnomalyChecker get(Context context) {
        if (instance == null) {
            // Builds its own DefaultCoreEnv from the application context. Both overloads
            // synchronize on the class, so only one instance is created.
            CoreEnv coreEnv = new DefaultCoreEnv(context.getApplicationContext());
            instance = new AnomalyChecker(coreEnv,
                    (ConnectivityManager) coreEnv.getContext().getSystemService(Context.CONNECTIVITY_SERVICE),
                    (TelephonyManager) coreEnv.getContext().getSystemService(Context.TELEPHONY_SERVICE),
                    (WifiManager) coreEnv.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE),
                    new PowerStateMonitor(coreEnv.getContext()),
                    DeviceEventsManager.getInstance(coreEnv.getContext()),
                    ServiceNotifier.getInstance(coreEnv.getContext()),
                    BtScanBootstraper.get(coreEnv.getContext()));
        }
        return instance;
    }

    
    /**
     * Only clears cached last-seen values; the next checkAll re-records events and notifications
     * for them.
     */
    public void runCheck() {
        resetState();
    }

    
    public NetworkEnvironment getNetworkEnvironment() {
        return networkEnvironment;
    }

    /**
     * Returns its argument so callers can assign and use it in one expression.
     */
    public NetworkEnvironment setNetworkEnvironment(NetworkEnvironment networkEnvironment) {
        this.networkEnvironment = networkEnvironment;
        return networkEnvironment;
    }

    
    public CoreEnv getCoreEnv() {
        return coreEnv;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }

    public TelephonyManager getTelephonyManager() {
        return telephonyManager;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    /**
     * Creates the handler if needed and posts TRIP_START or TRIP_STOP.
     */
    public void onTripStateChanged(boolean started) {
        getHandler().sendEmptyMessage(started ? TRIP_START : TRIP_STOP);
    }

    /**
     * Creates the handler thread lazily under lock. The one-time setup runs outside the lock, and
     * only in the call that created the handler, so it happens once even under concurrent calls.
     */
    public AnomalyHandler getHandler() {
        boolean starting = false;
        AnomalyHandler result;
        synchronized (lock) {
            if (handler == null) {
                CLog.v(TAG, "creating handler");
                starting = true;
                ConcurrentUtils.MonitoredHandlerThread thread = new ConcurrentUtils.MonitoredHandlerThread("CmtAnomalyChecker", false);
                thread.start();
                handler = new AnomalyHandler(thread.getLooper());
            }
            result = handler;
        }
        if (starting) {
            // do init and prevent concurrent starts
            AnomalyHandler finalResult = result;
            // A value above zero posts ON_AUTH, any other value ON_NO_AUTH. This subscription is
            // the only source of auth state that unlocks CHECK.
            coreEnv.getUserManager().subscribe(new OnNextObserver<Long>() {
                @Override
                public void onNext(Long value) {
                    CLog.v(TAG, "onNext auth " + (value > 0));
                    finalResult.sendEmptyMessage(value > 0 ? ON_AUTH : ON_NO_AUTH);
                }
            });
            // Starts the memory logging chain after one interval. An interval of zero or below
            // disables it.
            long intervalMillis = coreEnv.getInternalConfiguration().getMemoryLogIntervalMillis();
            if (intervalMillis > 0) {
                result.sendEmptyMessageDelayed(LOG_MEMORY_USAGE, intervalMillis);
            }
            AnomalyListener.get(coreEnv);
        }
        return result;
    }

    /**
     * Leaves lastActivityPermission, lastBatteryOptimization and the shared-preference flags
     * untouched.
     */
    private void resetState() {
        lastBtEvent = null;
        lastGpsPermissionState = null;
        lastNetLocEnabled = null;
        lastGpsEnabled = null;
        locationServicesAvailable = true;
    }

    /**
     * With auth and active drive detection, it checks each condition and records an event and
     * shows or cancels a notification only on change. Otherwise it hides the SDK's notifications.
     * The notification-permission and app-launch steps at the end run in both cases, unless the
     * LocationManager is missing.
     */
    public void checkAll(boolean auth) {
        final Configuration config = coreEnv.getConfiguration();
        final UserManager userManager = coreEnv.getUserManager();

        if (auth && userManager.isDriveDetectionActive()) {
            // Bluetooth matters only for tag-based detectors or when SVR is enabled, so otherwise
            // it is neither checked nor reported.
            if (config.getActiveDriveDetector() == DriveDetectorType.TAG
                    || config.getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG
                    || config.isSvrEnabled()) {
                CLog.v(TAG, "checking bt");

                boolean btOn = TagUtils.isBtEnabled(coreEnv.getContext());
                if (btOn) {
                    notificationManager.cancel(ServiceNotificationType.BTLE_DISABLED);
                } else {
                    notificationManager.display(ServiceNotificationType.BTLE_DISABLED, -1);
                    // Pinged whenever Bluetooth is seen off, not only on a change.
                    btScanBootstrapper.ping();
                }
                DeviceEvent event = btOn ? DeviceEvent.BLUETOOTH_ON : DeviceEvent.BLUETOOTH_OFF;
                if (event != lastBtEvent) {
                    lastBtEvent = event;
                    eventsManager.record(event);
                }
            }

            CLog.v(TAG, "checking location");

            LocationManager locationManager = getLocationManager();
            // Returns from checkAll entirely, so permission, battery and notification-permission
            // checks are skipped while location services are missing.
            if (locationManager == null) {
                if (locationServicesAvailable) {
                    CLog.e(TAG, "Cannot access LocationManager");
                    locationServicesAvailable = false;
                    eventsManager.record(DeviceEvent.LOCATION_SERVICES_MISSING);
                }
                return;
            }

            if (!locationServicesAvailable) {
                locationServicesAvailable = true;
                eventsManager.record(DeviceEvent.LOCATION_SERVICES_AVAILABLE);
            }

            // Power save with the screen off suppresses only the display of the netloc and GPS
            // notifications. The event is still recorded and the last value updated, so the
            // notification is not shown later unless the state changes again or resetState runs.
            boolean screenOn = screenStateProvider.isScreenOn();
            boolean isInPowerSave = isInPowerSave();

            boolean netlocEnabled = PermissionUtils.isNetLocEnabled(locationManager);
            TextHelper.logVerboseBool("netlocEnabled=", netlocEnabled, TAG);
            if (lastNetLocEnabled == null || netlocEnabled != lastNetLocEnabled) {
                DeviceEvent netLocEvent = DeviceEvent.NETLOC_OFF;
                if (!netlocEnabled) {
                    // The netloc notification is shown only when the minimal permission is held;
                    // otherwise only the event is recorded.
                    if (PermissionUtils.hasMinimalNetLocPermission(coreEnv.getContext())) {
                        if (isInPowerSave && !screenOn) {
                            CLog.v(TAG, "skipping display of netloc disabled because power save and screen off");
                        } else {
                            notificationManager.display(ServiceNotificationType.NETLOC, -1);
                        }
                    }
                } else {
                    notificationManager.cancel(ServiceNotificationType.NETLOC);
                    netLocEvent = DeviceEvent.NETLOC_ON;
                }
                eventsManager.record(netLocEvent);
                lastNetLocEnabled = netlocEnabled;
            }

            Device.LocationPermissionState locationPermissionState = PermissionUtils.getGpsPermissionState(coreEnv.getContext());
            TextHelper.logVerboseObject("locationPermissionState= ", locationPermissionState, TAG);
            // A null state is skipped entirely and does not overwrite the last-seen value.
            if (locationPermissionState != null && lastGpsPermissionState != locationPermissionState) {
                DeviceEvent locEvent;
                switch (locationPermissionState) {
                    case WHEN_IN_USE:
                        notificationManager.display(ServiceNotificationType.GPS_PERMISSION, -1);
                        locEvent = DeviceEvent.GPS_BACKGROUND_PERMISSION_MISSING;
                        coreEnv.getLocalBroadcastManager().sendBroadcast(
                                new Intent("com.talvario.action.ACTION_BACKGROUND_GPS_PERMISSION_MISSING"));
                        break;
                    case ALWAYS:
                        notificationManager.cancel(ServiceNotificationType.GPS_PERMISSION);
                        locEvent = DeviceEvent.GPS_PERMISSION_GRANTED;
                        break;
                    // Any state other than WHEN_IN_USE or ALWAYS is treated as missing permission.
                    default:
                        notificationManager.display(ServiceNotificationType.GPS_PERMISSION, -1);
                        locEvent = DeviceEvent.GPS_PERMISSION_MISSING;
                        coreEnv.getLocalBroadcastManager()
                               .sendBroadcast(new Intent("com.talvario.action.ACTION_GPS_PERMISSIONS_MISSING"));
                        break;
                }

                eventsManager.record(locEvent);
                lastGpsPermissionState = locationPermissionState;
                // Pinged after every permission-state change, whatever the new state.
                btScanBootstrapper.ping();
            }

            boolean gpsEnabled = PermissionUtils.isGpsEnabled(locationManager);
            TextHelper.logVerboseBool("gpsEnabled=", gpsEnabled, TAG);
            if (lastGpsEnabled == null || gpsEnabled != lastGpsEnabled) {
                DeviceEvent gpsEvent = DeviceEvent.LOCATION_SERVICES_OFF;
                if (!gpsEnabled) {
                    // Requires full GPS permissions before showing the disabled notification.
                    if (PermissionUtils.hasFullGpsPermissions(coreEnv.getContext())) {
                        if (isInPowerSave && !screenOn) {
                            CLog.v(TAG, "skipping display of gps disabled because power save and screen off");
                        } else {
                            notificationManager.display(ServiceNotificationType.GPS, -1);
                        }
                    }
                } else {
                    notificationManager.cancel(ServiceNotificationType.GPS);
                    gpsEvent = DeviceEvent.LOCATION_SERVICES_ON;
                }
                eventsManager.record(gpsEvent);
                lastGpsEnabled = gpsEnabled;
            }

            // Activity-recognition permission is checked only on Android Q and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean isActivityRecognitionPermissionGranted =
                        PermissionUtils.hasUserActivityPermissions(coreEnv.getContext());
                if ((lastActivityPermission == null)
                    || (lastActivityPermission != isActivityRecognitionPermissionGranted)) {
                    TextHelper.logVerboseBool("isActivityRecognitionPermissionGranted=", isActivityRecognitionPermissionGranted, TAG);

                    eventsManager.record(isActivityRecognitionPermissionGranted ?
                            DeviceEvent.ACTIVITY_RECOGNITION_PERMISSION_GRANTED
                            : DeviceEvent.ACTIVITY_RECOGNITION_PERMISSION_MISSING);

                    if (!isActivityRecognitionPermissionGranted) {
                        notificationManager.display(ServiceNotificationType.ACTIVITY_RECOGNITION_PERMISSION_MISSING, -1);
                    } else {
                        notificationManager.cancel(ServiceNotificationType.ACTIVITY_RECOGNITION_PERMISSION_MISSING);
                    }

                    lastActivityPermission = isActivityRecognitionPermissionGranted;
                }
            }

            // Null means unknown and is skipped. A change records an event and broadcasts the new
            // value as a boolean extra.
            Boolean ignoring = getIgnoringBatteryOptimizations();
            if (ignoring != null && lastBatteryOptimization != ignoring) {
                eventsManager.record(ignoring ?
                        DeviceEvent.IGNORE_BATTERY_OPTIMIZATION_ON
                        : DeviceEvent.IGNORE_BATTERY_OPTIMIZATION_OFF);
                Intent doze = new Intent("com.talvario.action.ACTION_IGNORE_BATTERY_OPTIMIZATION_CHANGED");
                doze.putExtra("com.talvario.extra.EXTRA_IGNORE_BATTERY_OPTIMIZATION_VALUE", ignoring);
                coreEnv.getLocalBroadcastManager().sendBroadcast(doze);
                lastBatteryOptimization = ignoring;
            }
        } else {
            // Runs when unauthenticated or when drive detection is off.
            CLog.v(TAG, "Cancel: auth=" + auth + " detectionActive=" + userManager.isDriveDetectionActive());
            notificationManager.hide(ServiceNotificationType.BTLE_DISABLED);
            notificationManager.hide(ServiceNotificationType.GOOGLE_PLAY_SERVICE);
            notificationManager.hide(ServiceNotificationType.GPS);
            notificationManager.hide(ServiceNotificationType.GPS_PERMISSION);
            notificationManager.hide(ServiceNotificationType.NETLOC);
            notificationManager.hide(ServiceNotificationType.SUSPENDED_POWER_SAVE);
            notificationManager.hide(ServiceNotificationType.SUSPENDED_LOW_BATTERY);
            notificationManager.hide(ServiceNotificationType.ACTIVITY_RECOGNITION_PERMISSION_MISSING);
        }

        // Importance is used only for logging and for clearing the app-launch flag below.
        AppImportance importance = getAppImportance();
        if (importance == AppImportance.FOREGROUND) {
            CLog.v(TAG, "cancelling APP_LAUNCH_REQUIRED");
        }

        SharedPreferences sp = coreEnv.getSp();
        boolean curNotificationPermission = hasNotificationPermission();
        // The default is the opposite of the current value, so with no stored key the first check
        // counts as a change. For example, permission true and no key gives default false, which
        // differs, so PUSH_NOTIFICATION_ON is recorded and true is stored.
        if (sp.getBoolean(notificationPermissionFlag, !curNotificationPermission) != curNotificationPermission) {
            TextHelper.logVerboseBool("notificationPermission changed to ", curNotificationPermission, TAG);
            DeviceEvent event = curNotificationPermission ? DeviceEvent.PUSH_NOTIFICATION_ON : DeviceEvent.PUSH_NOTIFICATION_OFF;
            eventsManager.record(event);
            sp.edit().putBoolean(notificationPermissionFlag, curNotificationPermission).apply();
        }

        // The flag is removed only once the app is in the foreground; otherwise it stays and is
        // logged again on each check.
        if (sp.getBoolean(appLaunchRequiredFlag, false)) {
            if (importance == AppImportance.FOREGROUND) {
                CLog.i(TAG, null, "App launch is no longer required", null);
                sp.edit().remove(appLaunchRequiredFlag).apply();
            } else {
                CLog.i(TAG, null, "Last attempt to launch service failed", null);
            }
        }
    }

    /**
     * Looked up on every call; checkAll handles a null result.
     */
    public LocationManager getLocationManager() {
        return (LocationManager) coreEnv.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean hasNotificationPermission() {
        return PermissionUtils.hasNotificationPermission(coreEnv.getContext());
    }

    /**
     * May return null, which checkAll treats as unknown.
     */
    public Boolean getIgnoringBatteryOptimizations() {
        return BatteryOptimizationUtils.getIsIgnoringBatteryOptimizations(coreEnv.getContext());
    }

    public boolean isInPowerSave() {
        return BatteryOptimizationUtils.isInPowerSave(coreEnv.getContext());
    }

    public AppImportance getAppImportance() {
        return BatteryOptimizationUtils.getAppImportance();
    }
}
