package com.talvario.sdk.tuple;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.talvario.sdk.InternalConfiguration;
import com.talvario.sdk.util.StringUtils;

import java.util.Locale;
import java.util.Set;

/**
 * A connected Bluetooth device; the address is sent only as a short hash, and the name as a hash
 * unless hash_bluetooth_device_name is off.
 */
public class BluetoothDeviceTuple {
    public String addressHash;
    public String name;
    public int connectionType;
    public Integer deviceClass;
    public Integer majorDeviceClass;
    public boolean bonded;

    @SuppressLint("MissingPermission")
    public static BluetoothDeviceTuple getTuple(BluetoothDevice device, int connectionType, Set<String> bondedAddresses) {
        BluetoothDeviceTuple t = new BluetoothDeviceTuple();
        String address = device.getAddress();
        t.addressHash = StringUtils.getShortenedString(StringUtils.hash(address.toLowerCase(Locale.US)), 16);
        t.name = InternalConfiguration.get().isBluetoothDeviceNameHashed() ? StringUtils.hash(device.getName()) : device.getName();
        t.connectionType = connectionType;
        BluetoothClass btClass = device.getBluetoothClass();
        if (btClass != null) {
            t.deviceClass = btClass.getDeviceClass();
            t.majorDeviceClass = btClass.getMajorDeviceClass();
        }
        t.bonded = bondedAddresses != null && bondedAddresses.contains(address);
        return t;
    }

    @Override
    public String toString() {
        return "BluetoothDeviceTuple{addressHash=" + addressHash + ", name=" + name + ", type=" + connectionType
                + ", class=" + deviceClass + ", bonded=" + bonded + '}';
    }
}
