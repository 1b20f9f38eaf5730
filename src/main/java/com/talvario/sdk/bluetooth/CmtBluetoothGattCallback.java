package com.talvario.sdk.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/** GATT events, as android.bluetooth.BluetoothGattCallback has them; every method does nothing by default. */
public class CmtBluetoothGattCallback {
    public CmtBluetoothGattCallback() {
    }

    public void onCharacteristicChanged(CmtBluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    public void onCharacteristicRead(CmtBluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(CmtBluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onConnectionStateChange(CmtBluetoothGatt gatt, int status, int newState) {
    }

    public void onDescriptorWrite(CmtBluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    public void onReadRemoteRssi(CmtBluetoothGatt gatt, int rssi, int status) {
    }

    public void onServicesDiscovered(CmtBluetoothGatt gatt, int status) {
    }
}
