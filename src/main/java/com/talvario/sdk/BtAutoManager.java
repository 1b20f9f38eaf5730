/*
 * Recognizes vehicles among bonded bluetooth devices by their device class, identifies each by a
 * shortened hash of its lowercase address, and tracks which one is connected. System ACL connect
 * and disconnect broadcasts feed onConnectionStateChanged. That method updates connectedVehicle
 * and sends ACTION_BT_AUTO local broadcasts carrying a connected flag and the hash.
 * ACTIVE_TRIP_PING broadcasts stamp the connected vehicle's last-seen time in shared preferences.
 * onVehicleConnected reads that stamp to drop connections from unknown or long-unseen vehicles in
 * the tag-based detector modes. The vehicle set is built lazily on first use, and state reads and
 * changes run under the instance lock.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.BtAutoEvent;
import com.talvario.sdk.util.StringUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Keeps track of whether a connected bluetooth device is a vehicle (e.g. car audio).
 */
public class BtAutoManager {

    /**
     * Prefix for the shared-preference keys that hold each vehicle's last-seen time.
     */
    public static String PREFIX = "BtAuto_";
    /**
     * Seven days, which is 604,800,000 ms. In the tag-based modes, a vehicle last seen longer ago
     * than this is ignored when it connects.
     */
    public static long vehicleTimeoutMillis = TimeUnit.DAYS.toMillis(7);
    /**
     * Hash of the vehicle currently connected, or null. It is set as soon as a vehicle connects,
     * even if onVehicleConnected then ignores that vehicle, so the later disconnect is still
     * broadcast.
     */
    public String connectedVehicle;
    /**
     * Null until loadVehicleHashes runs. After that the set is never rebuilt, so devices bonded
     * later are not recognized by this instance.
     */
    public Set<String> vehicleHashes;

    public final CoreEnv env;
    public static BtAutoManager instance;
    public final TagEnvironment btAdapterProvider;

    /**
     * The first call fixes env and the adapter provider, and the arguments of later calls are
     * ignored.
     */
    public static synchronized BtAutoManager getInstance(CoreEnv env, TagEnvironment btAdapterProvider) {
        if (BtAutoManager.instance == null) {
            BtAutoManager.instance = new BtAutoManager(env, btAdapterProvider);
        }
        return BtAutoManager.instance;
    }

    public BtAutoManager(CoreEnv env, TagEnvironment btAdapterProvider) {
        this.connectedVehicle = null;
        this.vehicleHashes = null;

        this.env = env;
        this.btAdapterProvider = btAdapterProvider;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.ACTIVE_TRIP_PING");
        this.env.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The start/stop event is only logged. The timestamp goes to whichever vehicle is
                // connected when the ping arrives, so a ping with no vehicle connected records
                // nothing.
                StartStopTuple event = intent.getParcelableExtra("com.talvario.extra.START_STOP_CHANGE");
                String vehicle = getConnectedVehicle();
                CLog.di("BtAutoManager", "Received ACTIVE_TRIP_PING", new StringBuilder("method=").append(event.method).append(" vehicle=").append(vehicle).toString(), null);
                if (vehicle != null)
                    getEnv(BtAutoManager.this).getSp().edit().putLong(prefKeyFor(vehicle), Clock.now()).apply();
            }
        }, filter);

        // The system's ACL broadcasts are the connection changes that onConnectionStateChanged sorts.
        IntentFilter aclFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        aclFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.env.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action other than ACL_CONNECTED is treated as a disconnect. Both actions are
                // mapped to the BluetoothProfile state constants that onConnectionStateChanged
                // compares against.
                onConnectionStateChanged(BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())
                        ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED,
                        (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            }
        }, aclFilter);
    }

    public static CoreEnv getEnv(BtAutoManager manager) {
        return manager.env;
    }

    /**
     * For example, hash "ab12" gives the key "BtAuto_ab12".
     */
    public String prefKeyFor(String vehicle) {
        return new StringBuilder().append(PREFIX).append(vehicle).toString();
    }

    @SuppressLint({"MissingPermission"})
    private void loadVehicleHashes() {
        // The set is assigned before the adapter check, so a missing adapter leaves it empty and
        // no later call retries the lookup.
        if (vehicleHashes == null) {
            vehicleHashes = new HashSet<>();

            BluetoothAdapter adapter = btAdapterProvider.getAdapter();
            if (adapter == null) {
                CLog.w("BtAutoManager", "Could not access BluetoothAdapter", null);
                return;
            }

            StringBuilder sb = new StringBuilder("[");
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (!bonded.isEmpty()) {
                for (BluetoothDevice device : bonded) {
                    // The same hash that onConnectionStateChanged computes, so set membership
                    // lines up with connection events.
                    String hash = StringUtils.getShortenedString(StringUtils.hash(device.getAddress().toLowerCase(Locale.US)), 16);
                    BluetoothClass bluetoothClass = device.getBluetoothClass();
                    int deviceClass = bluetoothClass.getDeviceClass();
                    // The log shows each bonded device as (hash,class), with "*" marking the
                    // devices kept as vehicles.
                    sb.append("(").append(hash).append(",").append(deviceClass);

                    // device classes 1056 and 1032 are treated as vehicles
                    if (deviceClass == 1056) {
                        sb.append("*");
                        vehicleHashes.add(hash);
                    } else if (deviceClass == 1032) {
                        sb.append("*");
                        vehicleHashes.add(hash);
                    }
                    sb.append(")");
                }
            }
            CLog.i("BtAutoManager", null, "veh=" + sb.append("]").toString(), null);
        }
    }

    private void notifyDisconnected(String vehicle) {
        CLog.i("BtAutoManager", null, "Disconnected from vehicle " + vehicle, null);

        Intent intent = new Intent("com.talvario.action.ACTION_BT_AUTO");
        intent.putExtra("EXTRA_BT_AUTO_CONNECTED", false);
        intent.putExtra("EXTRA_BT_AUTO_DEVICE", vehicle);
        this.env.getLocalBroadcastManager().sendBroadcast(intent);
    }

    public synchronized String getConnectedVehicle() {
        loadVehicleHashes();
        return connectedVehicle;
    }

    public synchronized void onConnectionStateChanged(int state, BluetoothDevice device) {
        loadVehicleHashes();
        String hash = StringUtils.getShortenedString(StringUtils.hash(device.getAddress().toLowerCase(Locale.US)), 16);
        if (state == BluetoothProfile.STATE_CONNECTED) {
            if (vehicleHashes.contains(hash)) {
                // A repeated connect for the current vehicle does not broadcast again. Connecting
                // a different vehicle replaces the current one without a disconnect broadcast for
                // the old one.
                if (!hash.equals(connectedVehicle)) {
                    connectedVehicle = hash;
                    onVehicleConnected(hash);
                } else {
                    CLog.d("BtAutoManager", "Already connected to vehicle " + hash);
                }
            } else {
                CLog.v("BtAutoManager", "Connected to non-vehicle " + hash);
            }
        }
        // Send broadcast notification if disconnected
        else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            if (vehicleHashes.contains(hash)) {
                // A vehicle disconnect while nothing is recorded as connected is dropped silently.
                if (connectedVehicle != null) {
                    if (hash.equals(connectedVehicle)) {
                        notifyDisconnected(hash);
                        connectedVehicle = null;
                    } else {
                        // a vehicle other than the connected one disconnected; no broadcast is sent
                        CLog.w("BtAutoManager", "Disconnected from unexpected vehicle " + hash, null);
                    }
                }
            } else {
                CLog.v("BtAutoManager", "Disconnected from non-vehicle " + hash);
            }
        }
    }

    private void onVehicleConnected(String vehicle) {
        // Detector modes not listed in this switch fall through to the broadcast with no last-seen
        // check.
        switch (this.env.getConfiguration().getActiveDriveDetector()) {
            case EXTERNAL_ONLY:
                CLog.i("BtAutoManager", null, "Connected to vehicle " + vehicle + ", but ignoring because EXTERNAL_ONLY", null);
                return;
            case TAG:
            case EXTERNAL_WITH_TAG: {
                // only act on a vehicle that was seen during a trip within the timeout
                long lastSeen = this.env.getSp().getLong(prefKeyFor(vehicle), -1L);
                if (lastSeen < 0L) {
                    CLog.i("BtAutoManager", null, "Connected to vehicle " + vehicle + ", but ignoring because unknown vehicle", null);
                    return;
                } else if (Clock.now() - lastSeen > vehicleTimeoutMillis) {
                    CLog.i("BtAutoManager", null, "Connected to vehicle " + vehicle + ", but ignoring because too long since vehicle has been seen", null);
                    return;
                }
            }
        }
        CLog.i("BtAutoManager", null, "Connected to vehicle " + vehicle, null);

        Intent intent = new Intent("com.talvario.action.ACTION_BT_AUTO");
        intent.putExtra("EXTRA_BT_AUTO_CONNECTED", true);
        intent.putExtra("EXTRA_BT_AUTO_DEVICE", vehicle);
        this.env.getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Builds the intent through BtAutoEvent.toIntent, using the same ACTION_BT_AUTO action as the
     * connect and disconnect broadcasts.
     */
    private void broadcastEvent(BtAutoEvent e) {
        Intent intent = e.toIntent("com.talvario.action.ACTION_BT_AUTO");
        this.env.getLocalBroadcastManager().sendBroadcast(intent);
    }
}
