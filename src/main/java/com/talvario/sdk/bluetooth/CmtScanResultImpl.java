package com.talvario.sdk.bluetooth;

import android.bluetooth.le.ScanResult;

/** A scan result of the phone's Bluetooth stack. */
public class CmtScanResultImpl implements CmtScanResult {
    public final ScanResult result;
    public final BtScanVersion version;

    public CmtScanResultImpl(ScanResult result, BtScanVersion version) {
        this.result = result;
        this.version = version;
    }

    @Override
    public BtScanVersion getBtScanVersion() {
        return version;
    }

    @Override
    public CmtBluetoothDevice getDevice() {
        return result.getDevice() == null ? null : new CmtBluetoothDevice(result.getDevice());
    }

    @Override
    public int getRssi() {
        return result.getRssi();
    }

    @Override
    public CmtScanRecord getScanRecord() {
        return result.getScanRecord() == null ? null : new CmtScanRecord(result.getScanRecord().getBytes());
    }

    @Override
    public String toString() {
        return "CmtScanResultImpl{" + version + " " + result + "}";
    }
}
