/*
 * Takes snapshots of the Bluetooth devices connected to the phone and pushes them as JSON to the
 * filter engine under the key "bt". Trip and background callers post messages to one handler
 * thread, which is created lazily, so all scanning and recording runs in order on that thread. A
 * scan clears connectedDevices and fills it in two ways: GATT queries add devices at once, and
 * profile proxies add them as they connect. A delayed RECORD message then serializes whatever has
 * arrived by that point. The time of the last scan is kept in SharedPreferences and throttles
 * scans outside trips.
 */
package com.talvario.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;

import app.text.TextHelper;

import com.talvario.sdk.tuple.BluetoothDeviceTuple;
import com.talvario.sdk.util.ConcurrentUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.TagUtils;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Scans connected bluetooth devices:
 *
 * 1. shortly after the trip starts
 * 2. every 5 minutes within a trip
 * 3. as much as once every 3 hours outside a trip
 */
public class BluetoothDistractionMonitor {
    private static final String TAG = "DistractionBtMonitor";
    public static final long INTRA_TRIP_PING_INTERVAL = TimeUnit.MINUTES.toMillis(5);
    public static final long BACKGROUND_SCAN_INTERVAL = TimeUnit.HOURS.toMillis(3);

    public final CoreEnv env;
    /**
     * Filled by scans and by profile callbacks, and read when recording. Every access to it in
     * this class holds the monitor's lock.
     */
    public final List<BluetoothDeviceTuple> connectedDevices = new ArrayList<>();
    public DistractionHandler handler;
    /**
     * Set by each scan and read by ProfileServiceListener, which uses it to close the proxies it
     * receives.
     */
    public BluetoothAdapter adapter;
    /**
     * Rebuilt on every scan and handed to BluetoothDeviceTuple.getTuple for each device found.
     */
    public final Set<String> bondedAddresses = new HashSet<>();  // lowercase addresses that are bonded

    public static BluetoothDistractionMonitor instance;

    public BluetoothDistractionMonitor(CoreEnv env) {
        this.env = env;
    }

    /**
     * Only the first call uses the env argument; later calls return the existing monitor
     * unchanged.
     */
    public synchronized static BluetoothDistractionMonitor getInstance(CoreEnv env) {
        if (instance == null) {
            instance = new BluetoothDistractionMonitor(env);
        }
        return instance;
    }

    /**
     * The three public triggers are synchronized, so two callers cannot both create a handler
     * thread. Each one only queues a message and returns.
     */
    public synchronized void onTripStart() {
        ensureHandler();
        handler.sendEmptyMessage(DistractionHandler.ON_TRIP_START);
    }

    public synchronized void onTripStop() {
        ensureHandler();
        handler.sendEmptyMessage(DistractionHandler.ON_TRIP_STOP);
    }

    public synchronized void onBackgroundEvent() {
        ensureHandler();
        handler.sendEmptyMessage(DistractionHandler.ON_BACKGROUND_EVENT);
    }

    /**
     * Not synchronized itself; it relies on every caller already holding the monitor's lock.
     */
    private void ensureHandler() {
        if (handler == null) {
            CLog.v(TAG, "creating handler");
            HandlerThread handlerThread =
                    new ConcurrentUtils.MonitoredHandlerThread("CmtDistractionBtMonitor", false);
            handlerThread.start();
            handler = new DistractionHandler(handlerThread.getLooper());
        }
    }

    /**
     * Runs on the monitor's own thread. Within this class, recording is written only here, so it
     * is always read and written on that one thread.
     */
    class DistractionHandler extends ConcurrentUtils.MonitoredHandler {
        private static final int REQUEST_CONNECTED_DEVICES = 1000;
        private static final int ON_TRIP_START = 1001;
        private static final int ON_TRIP_STOP = 1002;
        private static final int ON_BACKGROUND_EVENT = 1003;
        private static final int RECORD_CONNECTED_DEVICES = 1004;
        private static final int INTRA_TRIP_PING = 1005;
        public boolean recording = false;

        public DistractionHandler(Looper looper) {
            super("CmtDistractionBtMonitor", looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message is checked against authentication and the config flag first. If either
            // check fails, the whole queue is dropped, which also stops a running intra-trip ping
            // loop until the next trip start.
            if (!env.getUserManager().isAuthenticated()) {
                CLog.v(TAG, "Ignoring request because not authenticated");
                removeCallbacksAndMessages(null);  // just in case
                return;
            }
            if (!env.getInternalConfiguration().isBluetoothDeviceLoggingEnabled()) {
                CLog.v(TAG, "Ignoring request because bluetooth device logging not enabled");
                removeCallbacksAndMessages(null);  // just in case
                return;
            }
            switch (msg.what) {
                case REQUEST_CONNECTED_DEVICES:
                    setEvent("REQUEST_CONNECTED_DEVICES");
                    // Pending requests and records are discarded, so back-to-back requests
                    // collapse into one scan and one record, two seconds after the latest request.
                    removeMessages(REQUEST_CONNECTED_DEVICES);
                    removeMessages(RECORD_CONNECTED_DEVICES);
                    requestConnectedDevices();
                    break;
                case ON_TRIP_START:
                    setEvent("ON_TRIP_START");
                    recording = true;
                    // Removing any pending ping before sending one now keeps a single ping loop,
                    // even if trip start arrives twice.
                    removeMessages(INTRA_TRIP_PING);
                    sendEmptyMessage(INTRA_TRIP_PING);
                    break;
                case INTRA_TRIP_PING:
                    setEvent("INTRA_TRIP_PING");
                    if (recording) {
                        // The ping reschedules itself five minutes ahead for as long as recording
                        // is set, and each ping triggers a scan through REQUEST_CONNECTED_DEVICES.
                        sendEmptyMessageDelayed(INTRA_TRIP_PING, INTRA_TRIP_PING_INTERVAL);
                        sendEmptyMessage(REQUEST_CONNECTED_DEVICES);
                    }
                    break;
                case ON_TRIP_STOP:
                    setEvent("ON_TRIP_STOP");
                    // Clearing the queue ends the ping loop and drops any pending record, so a
                    // scan begun just before the stop is never pushed.
                    removeCallbacksAndMessages(null);
                    recording = false;
                    break;
                case ON_BACKGROUND_EVENT:
                    setEvent("ON_BACKGROUND_EVENT");
                    if (recording) {
                        // background events only take connected devices snapshots outside of trips
                        CLog.v(TAG, "Ignoring background event because recording");
                        return;
                    }
                    // Throttled by the persisted timestamp. If the last scan was 2 hours ago,
                    // 7,200,000 ms is below the 10,800,000 ms interval and the event is ignored.
                    // This path scans directly and does not cancel queued messages.
                    if (getMillisSinceLastScan() < BACKGROUND_SCAN_INTERVAL) {
                        CLog.v(TAG, "Ignoring background event because not enough time elapsed");
                        return;
                    }
                    requestConnectedDevices();
                    break;
                case RECORD_CONNECTED_DEVICES:
                    setEvent("RECORD_CONNECTED_DEVICES");
                    removeMessages(REQUEST_CONNECTED_DEVICES);
                    removeMessages(RECORD_CONNECTED_DEVICES);
                    recordConnectedDevices();
                    break;
            }
        }
    }

    /**
     * A missing key reads as 0, so with no stored scan the elapsed time equals Clock.now(). If the
     * clock moves backwards, the result is negative and background scans wait.
     */
    public long getMillisSinceLastScan() {
        SharedPreferences sp = env.getSp();
        long lastScanTs = sp.getLong("last_distraction_bt_scan_ts", 0);
        long now = Clock.now();
        return now - lastScanTs;
    }

    private void recordConnectedDevices() {
        try {
            String json;
            // Serializing under the lock keeps callbacks from adding to the list mid-write, while
            // the push itself runs outside the lock. Failures are logged and not rethrown.
            synchronized (this) {
                final Type listType = new TypeToken<List<BluetoothDeviceTuple>>() {
                }.getType();
                json = GsonHelper.getGson().toJson(connectedDevices, listType);
            }
            env.getFilterEngine().pushJSON("bt", json);
            CLog.v(TAG, "record " + json);
        } catch (Exception ex) {
            CLog.e(TAG, "recordConnectedDevices", ex);
        }
    }

    @SuppressLint("MissingPermission")
    private void requestConnectedDevices() {
        SharedPreferences sp = env.getSp();
        {
            // stored before the permission check, so failed attempts also count for throttling
            long now = Clock.now();
            sp.edit().putLong("last_distraction_bt_scan_ts", now).apply();
        }
        // Only the BLUETOOTH permission is checked. Without it, the old snapshot is kept and no
        // record is scheduled.
        int checkSelfPermissionResult = ContextCompat.checkSelfPermission(env.getContext(), Manifest.permission.BLUETOOTH);
        if (checkSelfPermissionResult != PackageManager.PERMISSION_GRANTED) {
            CLog.v(TAG, "No permission");
            return;
        }

        CLog.d(TAG, "requestConnectedDevices");

        try {
            synchronized (this) {
                // The previous snapshot is cleared before the adapter check, so a disabled adapter
                // leaves an empty list and schedules no record.
                connectedDevices.clear();
            }
            BluetoothManager btm = (BluetoothManager) env.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            // Kept in the field so ProfileServiceListener can close each proxy it receives.
            adapter = TagUtils.getAdapter(env.getContext());
            if (adapter == null || !adapter.isEnabled()) {
                CLog.d(TAG, "Bt disabled");
                return;
            }
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            Iterator<BluetoothDevice> bondedDeviceIter = bondedDevices.iterator();
            bondedAddresses.clear();
            if (!bondedDevices.isEmpty()) {
                while (bondedDeviceIter.hasNext()) {
                    BluetoothDevice bd = bondedDeviceIter.next();
                    // Addresses are lowercased with Locale.US so the set does not depend on the
                    // device locale.
                    bondedAddresses.add(bd.getAddress().toLowerCase(Locale.US));
                }
            }

            // One listener serves all three profiles. getProfileProxy answers asynchronously, so
            // these devices can arrive after this method returns.
            BluetoothProfile.ServiceListener bps = new ProfileServiceListener();
            int[] profiles = {
                    BluetoothProfile.HEADSET, BluetoothProfile.A2DP, BluetoothProfile.HEALTH
            };
            for (int profile : profiles) {
                adapter.getProfileProxy(env.getContext(), bps, profile);
            }
            int[] devices = {
                    BluetoothProfile.GATT_SERVER, BluetoothProfile.GATT
            };
            // GATT and GATT_SERVER connections are read synchronously from BluetoothManager and
            // added at once, with the profile constant as their type.
            for (int device : devices) {
                List<BluetoothDevice> found = btm.getConnectedDevices(device);
                for (BluetoothDevice d : found) {
                    addConnectedDevice(d, device);
                }
            }
            // Because it is queued on the handler, this record can be cancelled by a later REQUEST
            // or by a trip stop.
            handler.sendEmptyMessageDelayed(DistractionHandler.RECORD_CONNECTED_DEVICES, 2000);  // give the profile proxies time to report
        } catch (Exception ex) {
            CLog.e(TAG, "requestConnectedDevices", ex);
        }
    }

    /**
     * Adds each device the proxy reports, then closes the proxy through the shared adapter field.
     * A device connected on several profiles is added once per profile.
     */
    private class ProfileServiceListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            try {
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                CLog.v(TAG, "onServiceConnected profile=" + profile
                        + " devices=" + (devices != null ? devices.size() : "null"));
                if (devices != null) {
                    for (BluetoothDevice device : devices) {
                        CLog.v(TAG, "device " + device);
                        addConnectedDevice(device, profile);
                    }
                }
                if (adapter != null) {
                    adapter.closeProfileProxy(profile, proxy);
                } else {
                    CLog.e(TAG, "Cannot access BluetoothAdapter");
                }
            } catch (Exception ex) {
                CLog.e(TAG, "onServiceConnected profile=" + profile, ex);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            CLog.v(TAG, "onServiceDisconnected profile=" + profile);
        }
    }

    /**
     * If a device's tuple cannot be built, the failure is logged and that device is skipped; the
     * rest of the scan carries on.
     */
    private void addConnectedDevice(BluetoothDevice d, int type) {
        BluetoothDeviceTuple tuple = null;
        try {
            tuple = BluetoothDeviceTuple.getTuple(d, type, this.bondedAddresses);
        } catch (Exception e) {
            TextHelper.logObject("Exception thrown is ", e, TAG, null);
            return;
        }
        TextHelper.logVerboseObject("found ", tuple, TAG);
        synchronized (this) {
            connectedDevices.add(tuple);
        }
    }
}
