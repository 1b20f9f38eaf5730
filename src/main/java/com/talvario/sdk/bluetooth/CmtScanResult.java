package com.talvario.sdk.bluetooth;

/** One BLE scan result and the scan path (BtScanVersion) that produced it. */
public interface CmtScanResult {
    BtScanVersion getBtScanVersion();

    CmtBluetoothDevice getDevice();

    int getRssi();

    CmtScanRecord getScanRecord();
}
