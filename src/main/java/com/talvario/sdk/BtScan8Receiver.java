/*
 * Receives BLE scan outcomes that the platform's BluetoothLeScanner delivers as broadcast intents
 * on API 26 and later, and hands them to the tag or SVR scan registrar held by the shared
 * BtScanBootstraper. The intent action chooses the registrar. A positive error code is reported as
 * a scan failure. Results are dropped while Bluetooth scanning is not possible, and each platform
 * result is wrapped with the BT8 version before it reaches the callback. A mock parcelable extra
 * lets a single prepared result be injected.
 */
package com.talvario.sdk;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvario.sdk.bluetooth.BtScanVersion;
import com.talvario.sdk.bluetooth.CmtScanResult;
import com.talvario.sdk.bluetooth.CmtScanResultImpl;
import com.talvario.sdk.util.TagUtils;

import java.util.List;

@TargetApi(26)
public class BtScan8Receiver extends BroadcastReceiver {

    private static final String TAG = "BtScan8Receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Switch to the application context so the singleton created below keeps no reference to
        // the short-lived receiver context.
        context = context.getApplicationContext();
        Sdk.init(context, TAG, intent);

        String action = intent.getAction();
        // get builds the singleton on first use, so a broadcast that arrives in a fresh process
        // also sets up the lifecycle manager and its receiver.
        BtScanBootstraper res = BtScanBootstraper.get(context);

        BtScanRegistrar registrar;

        if ("com.talvario.btscan.action.ACTION_TAG_CALLBACK".equals(action)) {
            CLog.di(TAG, "onReceive", "Received tag callback intent", null);
            registrar = res.getTagRegistrar();
        } else if ("com.talvario.btscan.action.ACTION_SVR_CALLBACK".equals(action)) {
            CLog.di(TAG, "onReceive", "Received SVR callback intent", null);
            registrar = res.getSvrRegistrar();
        } else {
            CLog.e(TAG, "onReceive unexpected " + action);
            return;
        }

        if (registrar == null) {
            CLog.di(TAG, "onReceive", "Could not access registrar for " + action, null);
            return;
        }

        int callbackType;

        // A missing extra reads as 0, meaning no error; only a positive code counts as a failure,
        // and it ends handling before any results are read.
        int errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
        if (errorCode > 0) {
            CLog.w(TAG, "error code=" + errorCode, null);
            registrar.getCallback().onScanFailed(errorCode);
            return;
        }

        // Results that arrive while scanning is impossible are discarded, not queued.
        if (!TagUtils.canBtScan(context)) {
            CLog.di(TAG, "onReceive", "Received while BT is off", null);
            return;
        }

        if (intent.hasExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)) {
            List<ScanResult> results =
                    intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            // The callback type defaults to 0 when absent, and the same value is passed for every
            // result in the batch.
            callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, 0);

            if (results != null) {
                CLog.v(TAG, "onReceive " + registrar.getScanType() + " results=" + results.size());
                for (ScanResult result : results) {
                    // Wrapping tags each result with BtScanVersion.BT8, so consumers can tell
                    // which scan path produced it.
                    CmtScanResult cmtResult = new CmtScanResultImpl(result, BtScanVersion.BT8);
                    registrar.getCallback().onScanResult(callbackType, cmtResult);
                }
            }
        } else if (intent.hasExtra("scan_result_mock_key")) {
            CLog.v(TAG, "onReceive: receive mock scan result");
            // for testing
            CmtScanResult cmtResult = (CmtScanResult) intent.getParcelableExtra("scan_result_mock_key");
            if (cmtResult != null) {
                // A mock result is always reported as CALLBACK_TYPE_ALL_MATCHES, whatever the real
                // scan settings are.
                registrar.getCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, cmtResult);
            }
        }
    }

}
