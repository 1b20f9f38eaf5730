package com.talvario.sdk.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;

import java.util.HashMap;
import java.util.Map;

/**
 * The local Bluetooth adapter: a thin wrapper over android.bluetooth.BluetoothAdapter. Without a
 * platform adapter (CmtBluetoothType.MOCK) devices are shim devices and there is no radio to scan
 * or switch.
 */
@SuppressLint("MissingPermission")
public class CmtBluetoothAdapter {
    /** Legacy (BT4) LE scan results. */
    public interface LeScanCallback {
        void onLeScan(CmtBluetoothDevice device, int rssi, byte[] scanRecord);
    }

    public final BluetoothAdapter adapter;
    /** Shared by all wrappers, so a scan can be stopped through another wrapper of the adapter. */
    private static final Map<LeScanCallback, BluetoothAdapter.LeScanCallback> leScans = new HashMap<>();

    public CmtBluetoothAdapter(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    public boolean isEnabled() {
        return adapter == null || adapter.isEnabled();
    }

    public boolean enable() {
        return adapter != null && adapter.enable();
    }

    public boolean disable() {
        return adapter != null && adapter.disable();
    }

    public CmtBluetoothDevice getRemoteDevice(String address) {
        if (adapter == null) {
            return new CmtBluetoothDeviceMock(address);
        }
        return new CmtBluetoothDevice(adapter.getRemoteDevice(address));
    }

    /** Null while Bluetooth is off or without a platform adapter. */
    public CmtBluetoothLeScanner getBluetoothLeScanner() {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        return scanner == null ? null : new CmtBluetoothLeScanner(scanner);
    }

    @SuppressWarnings("deprecation")
    public boolean startLeScan(final LeScanCallback callback) {
        if (adapter == null) {
            return false;
        }
        BluetoothAdapter.LeScanCallback platform;
        synchronized (leScans) {
            platform = leScans.get(callback);
            if (platform == null) {
                platform = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        callback.onLeScan(new CmtBluetoothDevice(device), rssi, scanRecord);
                    }
                };
                leScans.put(callback, platform);
            }
        }
        return adapter.startLeScan(platform);
    }

    @SuppressWarnings("deprecation")
    public void stopLeScan(LeScanCallback callback) {
        BluetoothAdapter.LeScanCallback platform;
        synchronized (leScans) {
            platform = leScans.remove(callback);
        }
        if (adapter != null && platform != null) {
            adapter.stopLeScan(platform);
        }
    }
}
