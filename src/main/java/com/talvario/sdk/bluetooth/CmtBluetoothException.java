package com.talvario.sdk.bluetooth;

/** A failure of the Bluetooth layer, e.g. of the shim socket. */
public class CmtBluetoothException extends RuntimeException {
    public CmtBluetoothException(String message) {
        super(message);
    }
}
