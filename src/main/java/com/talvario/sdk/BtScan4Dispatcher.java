/*
 * Matches raw scan records against the payloads of a shared list of pending tag requests. Every
 * request with a payload equal to the record's 16 bytes from offset 9 gets a new BtScanRecord as
 * its tag. resetListeners clears the tag on every request in the list.
 */
package com.talvario.sdk;

import com.talvario.sdk.bluetooth.BtScanVersion;
import com.talvario.sdk.bluetooth.CmtBluetoothAdapter;
import com.talvario.sdk.bluetooth.CmtBluetoothDevice;

import java.util.List;
import java.util.Locale;

@Deprecated
public class BtScan4Dispatcher implements CmtBluetoothAdapter.LeScanCallback {

    /**
     * This is the same list object the constructor receives, not a copy, so changes the caller
     * makes to it change which requests are matched.
     */
    public final List<PendingTagRequest> listeners;

    public BtScan4Dispatcher(List<PendingTagRequest> pendingTagRequests) {
        listeners = pendingTagRequests;
    }

    public void resetListeners() {
        for (final PendingTagRequest l : listeners) {
            l.setTag(null);
        }
    }

    @Override
    public void onLeScan(CmtBluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // A record shorter than 25 bytes cannot hold the 16 compared bytes at offset 9, so a
        // 24-byte record returns here.
        if (bluetoothDevice == null || scanRecord == null || scanRecord.length < 9 + 16) {
            return;
        }
        // dispatch to every listener with a payload equal to the 16 bytes starting at offset 9
        for (final PendingTagRequest l : listeners) {
            boolean matchFound = false;
            // A request matches as soon as any one of its payloads equals the bytes, and its
            // remaining payloads are skipped.
            for (byte [] payload : l.payloads) {
                boolean equal = true;
                for (int i = 0; i < 16; i++) {
                    if (scanRecord[i + 9] != payload[i]) {
                        equal = false;
                        break;
                    }
                }
                if (equal) {
                    matchFound = true;
                    break;
                }
            }
            if (matchFound) {
                CLog.v("BtScan4Callback", "MATCH! " + l);
                // The address is lowercased with Locale.US so the result does not depend on the
                // device locale; each matching request gets its own record.
                l.setTag(new BtScanRecord(bluetoothDevice.getAddress().toLowerCase(Locale.US), scanRecord, rssi, BtScanVersion.BT4));
            }
        }
    }
}
