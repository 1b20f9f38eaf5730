/*
 * Registers and unregisters Bluetooth LE scans filtered on manufacturer data, with subclasses
 * supplying the payloads. Each start or stop checks permissions and finds a scanner on the calling
 * thread. It then posts the actual calls to the main thread and reports the outcome through a
 * BtScanSetupCallback. On Android O and later, a broadcast PendingIntent to BtScan8Receiver is
 * registered alongside, or instead of, the direct scan callback, and stop removes both. The two
 * posted tasks lock on the scanner object, so their bodies never run at the same time.
 */
package com.talvario.sdk;

import android.app.PendingIntent;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.talvario.sdk.bluetooth.CmtBluetoothAdapter;
import com.talvario.sdk.bluetooth.CmtBluetoothLeScanner;
import com.talvario.sdk.bluetooth.CmtScanCallback;
import com.talvario.sdk.util.TagUtils;

import app.text.TextHelper;

import java.util.ArrayList;
import java.util.List;

abstract public class BtScanner   {

    private static final String TAG = "BtScan5Scanner";

    public final CoreEnv env;
    public final BtScanType scanType;
    public final ScanSettings scanSettings;
    public final int manufacturerId;
    public final CmtScanCallback scanCallback;

    public BtScanner(final CoreEnv env,
                     final BtScanType scanType,
                     final CmtScanCallback scanCallback) {
        this.env = env;
        this.scanType = scanType;
        // Every scan from this object uses low-power mode and this one settings object.
        this.scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();
        this.manufacturerId = 0x4c; // Apple
        this.scanCallback = scanCallback;
        TextHelper.logVerboseObject("init ", scanType, "BtScan5Scanner");
    }

    abstract public List<byte[]> getManufacturerData();

    public void startScan(final int scanId, final BtScanSetupCallback callback) {
        // Called on every startScan, so a subclass may return different payloads each time.
        final List<byte[]> payloads = getManufacturerData();
        final List<ScanFilter> filters = new ArrayList<>();
        // Builds one filter per payload, all with the same manufacturer id.
        for (byte[] payload : payloads) {
            final ScanFilter filter = new ScanFilter.Builder()
                    .setManufacturerData(manufacturerId, payload)
                    .build();
            filters.add(filter);
        }

        if (!TagUtils.hasScanPermissions(env.getContext())) {
            callback.onFailure(new Exception("Cannot register: missing permission"));
            return;
        }
        // Registering requires an enabled adapter, unlike stopScan; a null here is reported as a
        // failure without posting anything.
        final CmtBluetoothLeScanner scanner = getScanner(env.getContext(), true);
        if (scanner == null) {
            callback.onFailure(new Exception("Cannot register: no scanner"));
            return;
        }

        final BtScanner self = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The BT5 opt-out applies only from Android O on; on older versions the callback
                // registration is the only scan and always runs.
                boolean disable5 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && env.getInternalConfiguration().isBt5ScanDisabled();
                synchronized (self) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // The broadcast registration is attempted first, whenever the version
                            // allows, regardless of the BT5 setting.
                            scanner.startScan(filters, scanSettings, createPendingIntent());
                            CLog.v(TAG, scanId + " registered BT8");
                        }
                        if (!disable5) {
                            // Bluetooth5 register
                            scanner.startScan(filters, scanSettings, scanCallback);
                            CLog.v(TAG, scanId + " registered BT5 " + callback);
                        }
                        // Reached only after each attempted registration returned without
                        // throwing.
                        callback.onSuccess();
                    } catch (final IllegalStateException ise) {
                        // An IllegalStateException is taken to mean Bluetooth is off; other
                        // exceptions are passed on without a log line.
                        CLog.w(TAG, scanId + " Bluetooth is not turned on", null);
                        callback.onFailure(ise);
                    } catch (final Exception ex) {
                        callback.onFailure(ex);
                    }
                }
            }
        });
    }

    public void stopScan(final int scanId, final BtScanSetupCallback callback) {
        if (!TagUtils.hasScanPermissions(env.getContext())) {
            callback.onFailure(new Exception("Cannot unregister: missing permission"));
            return;
        }
        // An adapter that is turned off is still used here, so unregistering is attempted, and an
        // IllegalStateException then lands in the catch below.
        final CmtBluetoothLeScanner scanner = getScanner(env.getContext(), false);
        if (scanner == null) {
            callback.onFailure(new Exception("Cannot unregister: no scanner"));
            return;
        }

        final BtScanner self = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (self) {
                    try {
                        // Both registrations are removed on Android O and later even if only one
                        // was made, because stop does not consult the BT5 setting.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // unregister BT8
                            scanner.stopScan(createPendingIntent());
                            CLog.v(TAG, scanId + " unregistered BT8");
                        }
                        // unregister BT5
                        scanner.stopScan(scanCallback);
                        CLog.v(TAG, scanId + " unregistered BT5 " + scanCallback);

                        callback.onSuccess();
                    } catch (final IllegalStateException ise) {
                        CLog.w(TAG, scanId + " Bluetooth is not turned on", null);
                        callback.onFailure(ise);
                    } catch (final Exception ex) {
                        CLog.e(TAG, scanId + " unregister", ex);
                        callback.onFailure(ex);
                    }
                }
            }
        });
    }

    private PendingIntent createPendingIntent() {
        // Built with the same context, request code 0, target and action on start and stop, so
        // stopScan gets a PendingIntent equal to the registered one. SVR scans use one action, and
        // every other type uses the tag action.
        return PendingIntent.getBroadcast(env.getContext(), 0,
                new Intent(env.getContext(), BtScan8Receiver.class)
                        .setAction(scanType == BtScanType.SVR ?
                                       "com.talvario.btscan.action.ACTION_SVR_CALLBACK" :
                                       "com.talvario.btscan.action.ACTION_TAG_CALLBACK"),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Reports a scan failure to the scan callback on the main thread.
     */
    public void notifyScanFailed() {
        // With the BtScan5Callback that the create methods pass in, the code
        // SCAN_FAILED_INTERNAL_ERROR is not skipped the way SCAN_FAILED_ALREADY_STARTED is, so its
        // failure handling and possible Bluetooth toggle run.
        new Handler(Looper.getMainLooper()).post( new Runnable() {
            @Override
            public void run() {
                scanCallback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            }
        });
    }

    /**
     * Returns null when there is no adapter, when requireEnabled is set and the adapter is off, or
     * when the adapter has no LE scanner; each case is logged.
     */
    private CmtBluetoothLeScanner getScanner(final Context context, final boolean requireEnabled) {
        final CmtBluetoothAdapter btAdapter = TagUtils.getCmtBluetoothAdapter(context);
        if (btAdapter == null) {
            CLog.d(TAG, "getScanner: " + "adapter is null");
            return null;
        }
        if (requireEnabled && !btAdapter.isEnabled()) {
            CLog.d(TAG, "getScanner: " + "adapter is disabled");
            return null;
        }

        final CmtBluetoothLeScanner bluetoothLeScanner = btAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            CLog.e(TAG, "Failed to getBluetoothLeScanner");
            return null;
        }

        return bluetoothLeScanner;
    }
}
