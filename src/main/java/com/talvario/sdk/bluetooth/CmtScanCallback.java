package com.talvario.sdk.bluetooth;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * BLE scan callback, as android.bluetooth.le.ScanCallback has it, with results wrapped as BT5
 * CmtScanResults. Every method does nothing by default.
 */
public abstract class CmtScanCallback {
    private ScanCallback platformCallback;

    public CmtScanCallback() {
    }

    public void onScanResult(int callbackType, CmtScanResult result) {
    }

    public void onBatchScanResults(List<CmtScanResult> results) {
    }

    public void onScanFailed(int errorCode) {
    }

    /** The one platform callback standing for this callback, so a stop finds the started scan. */
    synchronized ScanCallback getPlatformCallback() {
        if (platformCallback == null) {
            platformCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    CmtScanCallback.this.onScanResult(callbackType, new CmtScanResultImpl(result, BtScanVersion.BT5));
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    List<CmtScanResult> list = new ArrayList<>();
                    for (ScanResult r : results) {
                        list.add(new CmtScanResultImpl(r, BtScanVersion.BT5));
                    }
                    CmtScanCallback.this.onBatchScanResults(list);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    CmtScanCallback.this.onScanFailed(errorCode);
                }
            };
        }
        return platformCallback;
    }
}
