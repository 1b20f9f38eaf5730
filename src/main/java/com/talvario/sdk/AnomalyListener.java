/*
 * Watches device conditions outside the SDK's control (connectivity, Wi-Fi, Bluetooth, location
 * providers, power, screen, airplane, power-save and doze) and fans each change out to the
 * stillness detector, the Bluetooth scan bootstrapper, the anomaly checker and the events manager.
 * A single shared instance subscribes to the user manager in its constructor: a user id above zero
 * registers a system receiver and a local receiver, and any other id unregisters both. The
 * synchronized registered flag stops either step from running twice. The latest state of each
 * condition lives in a BehaviorSubject, read through the getters and streamed through the
 * subscribe methods. After most changes a field-less local notify broadcast tells other components
 * to re-read those getters.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.talvario.sdk.internal.types.BtScanRestart;
import com.talvario.sdk.tuple.BatteryTuple;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.StringUtils;

import io.reactivex.Observer;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

/**
 * Listens for various types of things without our control, such as network state changes
 * and Bluetooth state changes.
 */

public class AnomalyListener {

    private static final String TAG = "AnomalyListener";

    /**
     * Shared singleton, created by whichever get overload runs first; the argument of any later
     * call to either overload is ignored.
     */
    private static AnomalyListener instance;

    /**
     * Wraps the context in a DefaultCoreEnv only when no instance exists yet; if get(CoreEnv) ran
     * first, that environment is kept and this context is not used.
     */
    public static synchronized AnomalyListener get(Context context) {
        if (instance == null) {
            instance = new AnomalyListener(new DefaultCoreEnv(context));
        }
        return instance;
    }


    /**
     * Synchronized on the class, like the other overload, so concurrent first calls cannot build
     * two instances.
     */
    public static synchronized AnomalyListener get(CoreEnv coreEnv) {
        if (instance == null) {
            instance = new AnomalyListener(coreEnv);
        }
        return instance;
    }

    /**
     * True from a completed startListening until the next stopListening, and only read or written
     * inside those synchronized methods. It keeps stopListening from unregistering receivers that
     * were never registered, which Context.unregisterReceiver rejects with an
     * IllegalArgumentException.
     */
    private boolean registered = false;

    /**
     * BSSID seen on the previous connectivity broadcast, or null. A loss is detected only on a
     * non-null to null transition, so repeated broadcasts while already off Wi-Fi report nothing.
     */
    private String lastWifiBssid = null;
    /**
     * elapsedRealtime in milliseconds of the last reported Wi-Fi loss. Starting at 0 means the
     * first loss passes the throttle once the device has been up for more than 120,000 ms.
     */
    private long lastWifiLossTime = 0;

    /**
     * Each subject keeps only its latest value and replays it to new subscribers; getValue returns
     * null until the first onNext. Some subjects are deduplicated before onNext and others emit on
     * every event.
     */
    private final BehaviorSubject<Device.NetworkState> networkStateSubject = BehaviorSubject.create();
    private final BehaviorSubject<Device.GPSProviderChange> gpsProviderSubject = BehaviorSubject.create();
    private final BehaviorSubject<Device.NetlocProviderChange> netlocProviderSubject = BehaviorSubject.create();
    private final BehaviorSubject<Device.WiFiState> wifiStateSubject = BehaviorSubject.create();
    private final BehaviorSubject<Device.BluetoothState> bluetoothStateSubject = BehaviorSubject.create();
    private final BehaviorSubject<Device.LocationPermissionState> locationPermissionSubject = BehaviorSubject.create();
    private final BehaviorSubject<Device.ActivityRecognitionPermissionState> activityRecognitionPermissionSubject = BehaviorSubject.create();
    private final BehaviorSubject<Device.IgnoreBatteryOptimizationState> ignoreBatteryOptimizationSubject = BehaviorSubject.create();

    private final CoreEnv coreEnv;

    /**
     * Used only for isAirplaneModeOn, both when registering and on the airplane mode broadcast.
     */
    private final LocationEnvironment airplaneModeChecker;

    private final LocationManager locationManager;
    private final StillnessDetector stillnessDetector;

    /**
     * Registered on the application context for system actions; its two cached provider flags
     * persist across broadcasts for as long as this instance lives.
     */
    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        // Cached enabled state of each provider for the pre-Q path; null means not read yet, so
        // the first read always emits.
        private Boolean gpsEnabledState = null;
        private Boolean netlocEnabledState = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Sdk.init runs for every delivered action, including unknown ones, before any
            // handler.
            Sdk.init(context, "AnomalyListener", intent);

            switch (intent.getAction()) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    handleConnectivityChanged(context, intent);
                    break;
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    handleLocationProvidersChanged(intent, context);
                    break;
                case Intent.ACTION_POWER_CONNECTED:
                    handlePowerConnectionChanged(context, true);
                    break;
                case Intent.ACTION_POWER_DISCONNECTED:
                    handlePowerConnectionChanged(context, false);
                    break;
                case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                    handleAirplaneModeChanged(context);
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    handleBluetoothStateChange(intent, context);
                    break;
                // Screen on both clears stillness and restarts the Bluetooth scan, while screen
                // off and user present only clear stillness.
                case Intent.ACTION_SCREEN_ON:
                    stillnessDetector.setNotStill(StillnessDetector.Trigger.SCREEN_ON);
                    BtScanBootstraper.get(context).restart(BtScanRestart.SCREEN_ON);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    stillnessDetector.setNotStill(StillnessDetector.Trigger.SCREEN_OFF);
                    break;
                case Intent.ACTION_USER_PRESENT:
                    stillnessDetector.setNotStill(StillnessDetector.Trigger.USER_PRESENT);
                    coreEnv.getEventsManager().record(new DeviceEventTuple(DeviceEvent.USER_PRESENT));
                    break;
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    handleWifiStateChanged(context, intent);
                    break;
                case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED:
                    handlePowerSaveChanged(context);
                    break;
                case PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED:
                    handleDozeModeChanged(context);
                    break;
                default:
                    CLog.w(TAG, "Unknown intent received in AnomalyListener: " + intent.getAction(), null);
                    break;
            }
        }

        // Checks anomalies, then reads and writes a battery tuple before updatePowerSaveState.
        // Because that method also sends the notify broadcast, listeners get it twice per
        // power-save change.
        private void handlePowerSaveChanged(Context context) {
            AnomalyChecker.get(context).checkNow("power save mode");
            BatteryTuple batteryTuple = BatteryMonitor.get(context).readBatteryTuple();
            CLog.i(TAG, null, "Received PowerManager.ACTION_POWER_SAVE_MODE_CHANGED tuple=" + batteryTuple, null);
            TupleWriter.writeBatteryTuple(batteryTuple);
            updatePowerSaveState();
            sendNotifyBroadcast();
        }

        // The connected flag only changes the log text; plugging in and unplugging do the same
        // work.
        private void handlePowerConnectionChanged(Context context, boolean connected) {
            CLog.i(TAG, null, "Power connection change: " + (connected ? "connected" : "disconnected"), null);
            stillnessDetector.setNotStill(StillnessDetector.Trigger.POWER);
            BgTripReceiver.poke(TAG, context);
            BatteryMonitor.get(context).checkBatteryOk(true);
            sendNotifyBroadcast();
        }

        // Two independent steps: a Wi-Fi loss check based on the BSSID, then a network state taken
        // from the intent extra.
        private void handleConnectivityChanged(Context context, Intent intent) {
            CLog.v(TAG, "CONNECTIVITY_ACTION " + StringUtils.getString(intent));
            {
                /*
                 * Handle the network state
                 */
                String currentBssid = ConnectionManager.get(context).getWiFiBssid();
                // Any other case, including a reconnect or a BSSID change, just records the
                // current BSSID. A later loss is therefore only seen after Wi-Fi has been joined
                // again.
                if (lastWifiBssid != null && currentBssid == null) {
                    // lost network
                    lastWifiBssid = null;
                    // elapsedRealtime keeps counting through deep sleep and is not affected by
                    // wall-clock changes, so the throttle window holds across both.
                    long now = SystemClock.elapsedRealtime();
                    // filter redundant WiFi lost notifications.
                    long elapsed = now - lastWifiLossTime;
                    // The value is 120,000 ms. Example: a loss reported at 1,000,000 ms makes a
                    // loss at 1,090,000 (elapsed 90,000) ignored and one at 1,130,000 (elapsed
                    // 130,000) reported.
                    long throttleSecs = TimeUnit.MINUTES.toMillis(2);
                    if (elapsed > throttleSecs) {
                        CLog.i(TAG, null, "CONNECTIVITY_ACTION: lost WiFi", null);
                        BtScanBootstraper.get(context).restartIfElapsed(BtScanRestart.WIFI_LOST);
                        // but in any case, mark things as not-still
                        stillnessDetector.setNotStill(StillnessDetector.Trigger.NETWORK);
                        Intent i = new Intent("com.talvario.bgtripdetector.action.ACTION_WIFI");
                        coreEnv.getLocalBroadcastManager().sendBroadcast(i);
                        // Updated only when a loss is reported, so the window is measured from the
                        // last reported loss, not the last ignored one.
                        lastWifiLossTime = now;
                    } else {
                        CLog.v(TAG, "ignoring redundant WiFi loss");
                    }
                } else {
                    lastWifiBssid = currentBssid;
                    CLog.v(TAG, "CONNECTIVITY_ACTION: WiFi " + currentBssid);
                }
            }
            {
                /*
                 * Handle mobile state
                 */
                boolean disconnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                CLog.v(TAG, "Network state change disconnected=" + disconnected);
                networkStateSubject.onNext(disconnected ? Device.NetworkState.DISCONNECTED : Device.NetworkState.CONNECTED);
            }
        }

        // Reads the current airplane setting instead of the intent extra. It pings the Bluetooth
        // scan only when turning on, and runs the anomaly check after the notify broadcast.
        private void handleAirplaneModeChanged(Context context) {
            boolean flightMode = airplaneModeChecker.isAirplaneModeOn();
            CLog.i(TAG, null, "AirplaneMode is " + (flightMode ? "on" : "off"), null);
            coreEnv.getEventsManager().record(flightMode ? DeviceEvent.AIRPLANE_MODE_ON : DeviceEvent.AIRPLANE_MODE_OFF);
            if (flightMode) {
                BtScanBootstraper.get(context).ping();
            }
            sendNotifyBroadcast();
            AnomalyChecker.get(context).checkNow("ACTION_AIRPLANE_MODE_CHANGED");
        }

        private void handleBluetoothStateChange(Intent intent, Context context) {
            CLog.d(TAG, "received BT state change");
            // -1 stands for a missing extra and falls through to the default branch, which only
            // logs it.
            int extra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch (extra) {
                case BluetoothAdapter.STATE_OFF:
                // Only ON and OFF act. All side effects run on every such broadcast, but the
                // subject below receives only values that differ from the stored one.
                case BluetoothAdapter.STATE_ON: {
                    Device.BluetoothState state = extra == BluetoothAdapter.STATE_ON ? Device.BluetoothState.ON : Device.BluetoothState.OFF;
                    CLog.i(TAG, null, "BTLE switched " + (extra == BluetoothAdapter.STATE_ON ? "on" : "off"), null);
                    AnomalyChecker.get(context).checkNow("bt");
                    stillnessDetector.setNotStill(StillnessDetector.Trigger.BLUETOOTH);
                    BtScanBootstraper.get(context).restart(BtScanRestart.BLUETOOTH_TOGGLE);
                    TagController.get(context).setBluetoothEnabled(state == Device.BluetoothState.ON);
                    sendNotifyBroadcast();
                    // On the first ON or OFF the stored value is null, so it always emits; a
                    // repeat of the same state does not.
                    if (state != bluetoothStateSubject.getValue()) {
                        bluetoothStateSubject.onNext(state);
                    }

                    break;
                }
                case BluetoothAdapter.STATE_CONNECTED:
                case BluetoothAdapter.STATE_DISCONNECTED:
                    CLog.d(TAG, "Bluetooth state " + (extra == BluetoothAdapter.STATE_CONNECTED ? "connected" : "disconnected"));
                    break;
                case BluetoothAdapter.STATE_CONNECTING:
                case BluetoothAdapter.STATE_DISCONNECTING:
                    CLog.v(TAG, "Bluetooth state " + (extra == BluetoothAdapter.STATE_CONNECTING ? "connecting" : "disconnecting"));
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    CLog.v(TAG, "Bluetooth state " + (extra == BluetoothAdapter.STATE_TURNING_ON ? "turning on" : "turning off"));
                    break;
                default:
                    CLog.i(TAG, null, "Unknown Bluetooth state: " + extra, null);
                    break;
            }
        }

        // Publishes provider changes, then runs the shared follow-up steps whatever changed. The
        // Bluetooth scan restarts only when GPS was involved.
        private void handleLocationProvidersChanged(Intent intent, Context context) {
            CLog.i(TAG, null, "Location providers changed", null);

            boolean gpsChanged = false;
            // From Q the broadcast names the provider, and every provider other than GPS is
            // published as a netloc change. Each such broadcast emits, changed or not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final String providerName = intent.getStringExtra(LocationManager.EXTRA_PROVIDER_NAME);
                if (locationManager.isProviderEnabled(providerName)) {
                    if (!providerName.equals(LocationManager.GPS_PROVIDER))  {
                        netlocProviderSubject.onNext(Device.NetlocProviderChange.ENABLED);
                    } else {
                        gpsChanged = true;
                        gpsProviderSubject.onNext(Device.GPSProviderChange.ENABLED);
                    }
                } else {
                    if (!providerName.equals(LocationManager.GPS_PROVIDER))  {
                        netlocProviderSubject.onNext(Device.NetlocProviderChange.DISABLED);
                    } else {
                        gpsChanged = true;
                        gpsProviderSubject.onNext(Device.GPSProviderChange.DISABLED);
                    }
                }
            } else {
                // Before Q the broadcast does not name a provider, so both are read and compared
                // with the cached flags.
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean netlocEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // First read: seeds the cache and emits both states, and counts as a GPS change.
                // The comparisons below then find no difference, so nothing is emitted twice.
                if (gpsEnabledState == null) {
                    gpsEnabledState = gpsEnabled;
                    CLog.d(TAG, "Checking GPS location provider for the first time. GPS enabled=" + gpsEnabledState);
                    gpsProviderSubject.onNext(gpsEnabledState ? Device.GPSProviderChange.ENABLED : Device.GPSProviderChange.DISABLED);
                    gpsChanged = true;
                }

                if (netlocEnabledState == null) {
                    netlocEnabledState = netlocEnabled;
                    CLog.d(TAG, "Checking Netloc provider for the first time. Netloc enabled=" + netlocEnabledState);
                    netlocProviderSubject.onNext(netlocEnabledState ? Device.NetlocProviderChange.ENABLED : Device.NetlocProviderChange.DISABLED);
                }

                // Comparing a Boolean with a boolean unboxes the Boolean, so values are compared,
                // not references. Example: cached true, read false gives DISABLED and a GPS
                // change.
                if (gpsEnabledState != gpsEnabled) {
                    gpsEnabledState = gpsEnabled;
                    CLog.d(TAG, "GPS location provider status change. GPS Enabled=" + gpsEnabledState);
                    gpsProviderSubject.onNext(gpsEnabledState ? Device.GPSProviderChange.ENABLED : Device.GPSProviderChange.DISABLED);
                    gpsChanged = true;
                }

                if (netlocEnabledState != netlocEnabled) {
                    netlocEnabledState = netlocEnabled;
                    CLog.d(TAG, "Netloc provider status change. Netloc Enabled=" + netlocEnabledState);
                    netlocProviderSubject.onNext(netlocEnabledState ? Device.NetlocProviderChange.ENABLED : Device.NetlocProviderChange.DISABLED);
                }
            }

            if (gpsChanged) {
                BtScanBootstraper.get(context).restart(BtScanRestart.GPS_ENABLED_CHANGE);
            }

            // Runs for every provider broadcast, whichever provider changed.
            AnomalyChecker.get(context).checkNow("location");
            stillnessDetector.setNotStill(StillnessDetector.Trigger.LOCATION_PROVIDER);
            BgTripReceiver.bootstrap(TAG, context);
            sendNotifyBroadcast();
        }

        private void handleWifiStateChanged(Context context, Intent intent) {
            // -1 marks a missing extra and maps to OFF, as do the disabling, disabled and enabling
            // states; only ENABLED gives ON and only UNKNOWN gives UNKNOWN.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

            Device.WiFiState s = Device.WiFiState.OFF;
            if (state >= 0) {
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    s = Device.WiFiState.ON;
                } else if (state == WifiManager.WIFI_STATE_UNKNOWN) {
                    s = Device.WiFiState.UNKNOWN;
                }
            }

            // Emits only when the mapped value differs from the stored one; the first broadcast
            // always emits because the stored value starts as null.
            if (getWiFiState() != s) {
                wifiStateSubject.onNext(s);
            }
        }

        // The intent is ignored and the doze state is read fresh. The Bluetooth scan restarts only
        // when leaving doze.
        private void handleDozeModeChanged(Context context) {
            boolean isDozeModeOn = BatteryOptimizationUtils.isInDozeMode(coreEnv.getContext());
            CLog.v(TAG, "Doze mode changed. New mode " + isDozeModeOn);
            if (isDozeModeOn) {
                CLog.i(TAG, null, "DozeMode is on", null);
                coreEnv.getEventsManager().record(DeviceEvent.DOZE_MODE_ON);
            } else {
                CLog.i(TAG, null, "DozeMode is off", null);
                coreEnv.getEventsManager().record(DeviceEvent.DOZE_MODE_OFF);
                BtScanBootstraper.get(context).restart(BtScanRestart.DOZE_MODE_OFF);
            }
        }

    };

    /**
     * Registered on the local broadcast manager. It maps the SDK's own permission and
     * battery-optimization actions onto the subjects.
     */
    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // The three location permission actions emit their state without comparing it to
                // the stored one, so a repeat of the same state re-notifies subscribers.
                case "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED":
                    locationPermissionSubject.onNext(Device.LocationPermissionState.ALWAYS);
                    break;
                case "com.talvario.action.ACTION_BACKGROUND_GPS_PERMISSION_MISSING":
                    locationPermissionSubject.onNext(Device.LocationPermissionState.WHEN_IN_USE);
                    break;
                case "com.talvario.action.ACTION_GPS_PERMISSIONS_MISSING":
                    locationPermissionSubject.onNext(Device.LocationPermissionState.PERMISSION_DENIED);
                    break;
                case "com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED":
                    // The intent carries no state here; the permission is re-read and emitted only
                    // if it changed.
                    refreshActivityPermission();
                    break;
                case "com.talvario.action.ACTION_IGNORE_BATTERY_OPTIMIZATION_CHANGED":
                    // A broadcast without the extra changes nothing, and the false default is
                    // never used.
                    if (intent.hasExtra("com.talvario.extra.EXTRA_IGNORE_BATTERY_OPTIMIZATION_VALUE")) {
                        boolean value = intent.getBooleanExtra("com.talvario.extra.EXTRA_IGNORE_BATTERY_OPTIMIZATION_VALUE", false);
                        ignoreBatteryOptimizationSubject.onNext(value ? Device.IgnoreBatteryOptimizationState.ON : Device.IgnoreBatteryOptimizationState.OFF);
                    }
                    break;
                default:
                    CLog.w(TAG, "Local broadcast receiver received unexpected intent: " + intent.getAction(), null);
                    // Any action outside the five handled ones is logged and also publishes
                    // SYSTEM_DISABLED as the location permission state.
                    locationPermissionSubject.onNext(Device.LocationPermissionState.SYSTEM_DISABLED);
                    break;
            }
        }
    };

    /**
     * Records the current power-save state, then shows or cancels the suspended notification. It
     * ends with the notify broadcast and a battery status broadcast.
     */
    private void updatePowerSaveState() {
        boolean isPowerSaveModeOn = BatteryOptimizationUtils.isInPowerSave(coreEnv.getContext());
        BatteryMonitor bm = BatteryMonitor.get(coreEnv.getContext());
        coreEnv.getEventsManager().record(isPowerSaveModeOn ? DeviceEvent.POWER_SAVE_MODE_ON : DeviceEvent.POWER_SAVE_MODE_OFF);
        if (isPowerSaveModeOn) {
            CLog.i(TAG, null, "Power Save Mode Activated", null);
            BatteryTuple batteryTuple = bm.readBatteryTuple();
            // The warning is shown only with a readable tuple, a level of at least 50 and no
            // low-battery flag. Example: level 80 and not low displays it, while level 40 or a
            // null tuple only logs.
            if (batteryTuple != null && batteryTuple.level >= 50 && !bm.isPhoneBatteryLow()) {
                ServiceNotifier.getInstance(coreEnv.getContext())
                               .display(ServiceNotificationType.SUSPENDED_POWER_SAVE, -1);
            } else {
                CLog.d(TAG, "Skipping power save warning");
            }
        } else {
            // Leaving power save always cancels the notification, whether or not it was shown.
            ServiceNotifier.getInstance(coreEnv.getContext())
                           .cancel2(ServiceNotificationType.SUSPENDED_POWER_SAVE);
        }
        sendNotifyBroadcast();
        bm.broadcastBatteryStatus();
    }

    /**
     * Carries no extras; receivers must read the getters to learn what changed.
     */
    private void sendNotifyBroadcast() {
        coreEnv.getLocalBroadcastManager().sendBroadcast(new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER"));
    }

    /**
     * Public, so it can also build instances outside get. Every user id the user manager emits
     * either starts or stops listening, and both calls do nothing when already in that state.
     */
    public AnomalyListener(CoreEnv coreEnv) {
        this.coreEnv = coreEnv;
        airplaneModeChecker = new LocationEnvironment(coreEnv.getContext());
        locationManager = (LocationManager) coreEnv.getContext().getSystemService(Context.LOCATION_SERVICE);
        coreEnv.getUserManager().subscribe(new OnNextObserver<Long>() {
            @Override
            public void onNext(Long userId) {
                CLog.v(TAG, "onNext auth " + (userId > 0));
                // A user id above zero counts as signed in; zero or negative ids unregister.
                if (userId > 0) {
                    startListening();
                } else {
                    stopListening();
                }
            }
        });
        stillnessDetector = StillnessDetector.get(coreEnv.getContext());
    }

    /**
     * Broadcasts only report later changes, so power save, doze and airplane mode are recorded
     * from their current state here. The receiver is registered last, after these steps.
     */
    private void registerSystemReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        CLog.d(TAG, "Registered PowerManager.ACTION_POWER_SAVE_MODE_CHANGED");
        // Runs before the receiver is registered, so the power-save notification and broadcasts
        // reflect the state at registration time.
        updatePowerSaveState();

        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

        if (BatteryOptimizationUtils.isInDozeMode(coreEnv.getContext())) {
            CLog.i(TAG, null, "DozeMode is on", null);
            coreEnv.getEventsManager().record(DeviceEvent.DOZE_MODE_ON);
        } else {
            coreEnv.getEventsManager().record(DeviceEvent.DOZE_MODE_OFF);
        }

        if (airplaneModeChecker.isAirplaneModeOn()) {
            CLog.i(TAG, null, "AirplaneMode is on", null);
            coreEnv.getEventsManager().record(DeviceEvent.AIRPLANE_MODE_ON);
        } else {
            coreEnv.getEventsManager().record(DeviceEvent.AIRPLANE_MODE_OFF);
        }

        coreEnv.getContext().registerReceiver(systemReceiver, filter);
        CLog.d(TAG, "Registered anomaly listener");
    }

    /**
     * Registers only the five actions the local receiver handles.
     */
    private void registerLocalReceiver() {
        IntentFilter f = new IntentFilter();
        f.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
        f.addAction("com.talvario.action.ACTION_BACKGROUND_GPS_PERMISSION_MISSING");
        f.addAction("com.talvario.action.ACTION_GPS_PERMISSIONS_MISSING");
        f.addAction("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
        f.addAction("com.talvario.action.ACTION_IGNORE_BATTERY_OPTIMIZATION_CHANGED");
        coreEnv.getLocalBroadcastManager().registerReceiver(localReceiver, f);
        CLog.d(TAG, "Registered LocalBroadcastReceiver");
    }

    /**
     * Reads the current permission and emits it only when it differs from the stored one, which
     * keeps the subject free of repeats.
     */
    private void refreshActivityPermission() {
        Device.ActivityRecognitionPermissionState arps = PermissionUtils.getActivityRecognitionPermissionState(coreEnv.getContext());
        if (arps != activityRecognitionPermissionSubject.getValue()) {
            activityRecognitionPermissionSubject.onNext(arps);
        }
    }

    /**
     * registered is set only after both registrations succeed, so if one throws the flag stays
     * false and a later call tries again.
     */
    private synchronized void startListening() {
        if (!registered) {
            registerSystemReceiver();
            registerLocalReceiver();
            registered = true;
            CLog.i(TAG, null, "Registered AnomalyListener", null);
        }
    }

    /**
     * Unregisters from the same context and local broadcast manager used for registration, then
     * clears the flag so a later start can register again.
     */
    private synchronized void stopListening() {
        if (registered) {
            coreEnv.getContext().unregisterReceiver(systemReceiver);
            coreEnv.getLocalBroadcastManager().unregisterReceiver(localReceiver);
            registered = false;
            CLog.i(TAG, null, "Unregistered AnomalyListener", null);
        }
    }

    /**
     * Null until the first local permission broadcast arrives; nothing seeds it at registration.
     */
    public Device.LocationPermissionState getGPSPermissionState() {
        return locationPermissionSubject.getValue();
    }

    /**
     * Reads the permission on first use when no value is stored yet, so this is not null for lack
     * of a broadcast.
     */
    public Device.ActivityRecognitionPermissionState getActivityRecognitionPermissionState() {
        if (activityRecognitionPermissionSubject.getValue() == null) {
            refreshActivityPermission();
        }
        return activityRecognitionPermissionSubject.getValue();
    }

    /**
     * Null until the first ON or OFF broadcast, because registration does not seed the Bluetooth
     * state.
     */
    public Device.BluetoothState getBluetoothState() {
        return bluetoothStateSubject.getValue();
    }

    /**
     * Also read by handleWifiStateChanged to skip repeated values; null until the first Wi-Fi
     * state broadcast.
     */
    public Device.WiFiState getWiFiState() {
        return wifiStateSubject.getValue();
    }

    /**
     * Null until the first connectivity broadcast; after that, the value from the latest one.
     */
    public Device.NetworkState getNetworkState() {
        return networkStateSubject.getValue();
    }

    /**
     * Null until a local broadcast carrying the battery-optimization extra arrives.
     */
    public Device.IgnoreBatteryOptimizationState getIgnoreBatteryOptimizationState() {
        return ignoreBatteryOptimizationSubject.getValue();
    }

    /**
     * Returns the latest provider event published, not a fresh read of the provider.
     */
    public Device.GPSProviderChange getLastGPSProviderChange() {
        return gpsProviderSubject.getValue();
    }

    /**
     * Like the GPS getter, this returns the last published netloc event, null before any.
     */
    public Device.NetlocProviderChange getLastNetlocProviderChange() {
        return netlocProviderSubject.getValue();
    }

    /**
     * A new observer gets the latest value at once, if there is one, then every later emission. It
     * receives its Disposable through onSubscribe, which is the only way to stop it.
     */
    public void subscribeToNetworkState(Observer<Device.NetworkState> observer) {
        networkStateSubject.subscribe(observer);
    }

    public void subscribeToWiFiState(Observer<Device.WiFiState> observer) {
        wifiStateSubject.subscribe(observer);
    }

    public void subscribeToBluetoothState(Observer<Device.BluetoothState> observer) {
        bluetoothStateSubject.subscribe(observer);
    }

    public void subscribeToGPSPermissionState(Observer<Device.LocationPermissionState> observer) {
        locationPermissionSubject.subscribe(observer);
    }

    /**
     * Reads the permission first when nothing is stored, so the new observer receives a current
     * value immediately.
     */
    public void subscribeToActivityRecognitionPermissionState(Observer<Device.ActivityRecognitionPermissionState> observer) {
        if (activityRecognitionPermissionSubject.getValue() == null) {
            refreshActivityPermission();
        }

        activityRecognitionPermissionSubject.subscribe(observer);
    }

    public void subscribeToGPSProviderChanges(Observer<Device.GPSProviderChange> observer) {
        gpsProviderSubject.subscribe(observer);
    }

    public void subscribeToNetlocProviderChanges(Observer<Device.NetlocProviderChange> observer) {
        netlocProviderSubject.subscribe(observer);
    }

    /**
     * Emits only after a local broadcast with the extra, so subscribers may see no value for a
     * long time.
     */
    public void subscribeToIgnoreBatteryOptimizationState(Observer<Device.IgnoreBatteryOptimizationState> observer) {
        ignoreBatteryOptimizationSubject.subscribe(observer);
    }
}
