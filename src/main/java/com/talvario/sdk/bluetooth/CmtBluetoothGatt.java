package com.talvario.sdk.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/** A GATT client connection, as android.bluetooth.BluetoothGatt offers it. */
public interface CmtBluetoothGatt {
    void close();

    boolean connect();

    void disconnect();

    boolean discoverServices();

    CmtBluetoothDevice getDevice();

    BluetoothGattService getService(UUID uuid);

    boolean readCharacteristic(BluetoothGattCharacteristic characteristic);

    boolean requestConnectionPriority(int connectionPriority);

    boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable);

    boolean writeCharacteristic(BluetoothGattCharacteristic characteristic);
}
