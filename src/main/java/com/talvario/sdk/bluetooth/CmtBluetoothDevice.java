package com.talvario.sdk.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.UUID;

/** A remote Bluetooth device: a thin wrapper over android.bluetooth.BluetoothDevice. */
@SuppressLint("MissingPermission")
public class CmtBluetoothDevice {
    /** Client characteristic configuration descriptor, written to turn notifications on or off. */
    public static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;

    public CmtBluetoothDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public int getType() {
        return device.getType();
    }

    /** Opens an LE GATT connection whose events go to callback; null if the stack refuses. */
    public CmtBluetoothGatt connectGatt(Context context, boolean autoConnect, final CmtBluetoothGattCallback callback) {
        final Gatt wrapper = new Gatt();
        BluetoothGatt gatt = device.connectGatt(context, autoConnect, new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                callback.onCharacteristicChanged(wrapper, characteristic);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                callback.onCharacteristicRead(wrapper, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                callback.onCharacteristicWrite(wrapper, characteristic, status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                callback.onConnectionStateChange(wrapper, status, newState);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                callback.onDescriptorWrite(wrapper, descriptor, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                callback.onReadRemoteRssi(wrapper, rssi, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(wrapper, status);
            }
        }, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            return null;
        }
        wrapper.gatt = gatt;
        return wrapper;
    }

    @Override
    public String toString() {
        return getAddress();
    }

    /** The platform GATT connection behind CmtBluetoothGatt. */
    class Gatt implements CmtBluetoothGatt {
        volatile BluetoothGatt gatt;

        @Override
        public void close() {
            gatt.close();
        }

        @Override
        public boolean connect() {
            return gatt.connect();
        }

        @Override
        public void disconnect() {
            gatt.disconnect();
        }

        @Override
        public boolean discoverServices() {
            return gatt.discoverServices();
        }

        @Override
        public CmtBluetoothDevice getDevice() {
            return CmtBluetoothDevice.this;
        }

        @Override
        public BluetoothGattService getService(UUID uuid) {
            return gatt.getService(uuid);
        }

        @Override
        public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            return gatt.readCharacteristic(characteristic);
        }

        @Override
        public boolean requestConnectionPriority(int connectionPriority) {
            return gatt.requestConnectionPriority(connectionPriority);
        }

        /** Also writes the characteristic's CCC descriptor, so the remote starts or stops sending. */
        @Override
        public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
            if (!gatt.setCharacteristicNotification(characteristic, enable)) {
                return false;
            }
            BluetoothGattDescriptor ccc = characteristic.getDescriptor(CCC_DESCRIPTOR);
            if (ccc == null) {
                return true;
            }
            boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
            ccc.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(ccc);
        }

        @Override
        public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            return gatt.writeCharacteristic(characteristic);
        }
    }
}
