package com.talvario.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/** A tag reached through the BLE shim socket instead of the phone's Bluetooth stack. */
public class CmtBluetoothDeviceMock extends CmtBluetoothDevice {
    public final String address;

    public CmtBluetoothDeviceMock(String address) {
        super(null);
        this.address = address;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public int getType() {
        return BluetoothDevice.DEVICE_TYPE_LE;
    }

    @Override
    public CmtBluetoothGatt connectGatt(Context context, boolean autoConnect, CmtBluetoothGattCallback callback) {
        return new CmtBluetoothGattMock(context, autoConnect, callback, this);
    }
}
