package com.talvario.sdk.bluetooth;

/** REAL uses the phone's Bluetooth stack; MOCK reaches tags through the BLE shim socket. */
public enum CmtBluetoothType {
    REAL,
    MOCK
}
