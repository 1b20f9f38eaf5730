package com.talvario.sdk.bluetooth;

import android.bluetooth.BluetoothManager;
import android.content.Context;

/** Hands out the Bluetooth layer of the requested type. */
public final class CmtBluetoothProvider {
    /** The address this phone uses towards the BLE shim. */
    public static final String LOCAL_MAC_ADDRESS = "02:00:00:00:00:00";

    private CmtBluetoothProvider() {
    }

    /** For REAL, null when the phone has no Bluetooth service. */
    public static CmtBluetoothManager getCmtBluetoothManager(Context context, CmtBluetoothType type) {
        if (type == CmtBluetoothType.MOCK) {
            return new CmtBluetoothManager(null);
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : new CmtBluetoothManager(manager);
    }
}
