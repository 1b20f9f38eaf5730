package com.talvario.sdk.bluetooth;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import java.util.List;

/** BLE scanning: a thin wrapper over android.bluetooth.le.BluetoothLeScanner. */
@SuppressLint("MissingPermission")
public class CmtBluetoothLeScanner {
    public final BluetoothLeScanner scanner;

    public CmtBluetoothLeScanner(BluetoothLeScanner scanner) {
        this.scanner = scanner;
    }

    /** Results are delivered to the PendingIntent (API 26+); returns 0 or a scan error code. */
    public int startScan(List<ScanFilter> filters, ScanSettings settings, PendingIntent callbackIntent) {
        return scanner.startScan(filters, settings, callbackIntent);
    }

    public void startScan(List<ScanFilter> filters, ScanSettings settings, CmtScanCallback callback) {
        scanner.startScan(filters, settings, callback.getPlatformCallback());
    }

    public void stopScan(PendingIntent callbackIntent) {
        scanner.stopScan(callbackIntent);
    }

    public void stopScan(CmtScanCallback callback) {
        scanner.stopScan(callback.getPlatformCallback());
    }
}
