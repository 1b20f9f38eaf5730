package com.talvario.sdk.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth adapter and connection state: a thin wrapper over android.bluetooth.BluetoothManager.
 * A null manager stands for the shim (CmtBluetoothType.MOCK), which has no connected devices.
 */
@SuppressLint("MissingPermission")
public class CmtBluetoothManager {
    public final BluetoothManager manager;

    public CmtBluetoothManager(BluetoothManager manager) {
        this.manager = manager;
    }

    /** Null when the phone has no Bluetooth adapter. */
    public CmtBluetoothAdapter getAdapter() {
        if (manager == null) {
            return new CmtBluetoothAdapter(null);
        }
        return manager.getAdapter() == null ? null : new CmtBluetoothAdapter(manager.getAdapter());
    }

    public List<CmtBluetoothDevice> getConnectedDevices(int profile) {
        List<CmtBluetoothDevice> devices = new ArrayList<>();
        if (manager != null) {
            for (BluetoothDevice d : manager.getConnectedDevices(profile)) {
                devices.add(new CmtBluetoothDevice(d));
            }
        }
        return devices;
    }

    public int getConnectionState(CmtBluetoothDevice device, int profile) {
        if (manager == null || device.device == null) {
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        return manager.getConnectionState(device.device, profile);
    }
}
