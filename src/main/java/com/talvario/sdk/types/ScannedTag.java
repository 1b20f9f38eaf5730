package com.talvario.sdk.types;

import com.talvario.sdk.bluetooth.CmtBluetoothDevice;

/**
 * A tag found while scanning for one to link. device is null for a tag found through its
 * connection instead of a scan.
 */
public class ScannedTag {
    public final String mac;
    public final boolean isNewInactiveUUID;
    public final CmtBluetoothDevice device;
    public final int rssi;

    public ScannedTag(String mac, boolean isNewInactiveUUID, CmtBluetoothDevice device, int rssi) {
        this.mac = mac;
        this.isNewInactiveUUID = isNewInactiveUUID;
        this.device = device;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "ScannedTag[" + mac + " rssi=" + rssi + " inactive=" + isNewInactiveUUID + "]";
    }
}
