/*
 * Holds one scan result as public final fields: the device address, the raw advertisement bytes,
 * the signal strength and which scan path produced it. The constructor only stores values and logs
 * whether the source is a real scan version, a test source or neither. toString prints every
 * field, including the bytes as a list of numbers.
 */
package com.talvario.sdk;

import com.talvario.sdk.bluetooth.BtScanVersion;

import app.text.TextHelper;

import java.util.Arrays;

/** Record of a Bluetooth scan result */
public class BtScanRecord {

    private static final String TAG = "BtScanRecord";

    public BtScanRecord(String tagMacAddress, byte[] scanRecord, int rssi, BtScanVersion btScanVersion){
        this.macAddress = tagMacAddress;
        // The array is stored as passed, so the record and the caller share it.
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.btScanVersion = btScanVersion;
        // BT4, BT5 and BT8 count as real scans, and MOCK and TEST as test sources; any other
        // value, including null, is logged as an error but still stored.
        if (btScanVersion == BtScanVersion.BT4 || btScanVersion == BtScanVersion.BT5
                || btScanVersion == BtScanVersion.BT8) {
            CLog.d(TAG, "New record created from Bt" + btScanVersion + "scan version");
        } else if (btScanVersion == BtScanVersion.MOCK || btScanVersion == BtScanVersion.TEST) {
            CLog.d(TAG, "New record created from a test source");
        } else {
            CLog.e(TAG, "New record created from unknown source");
        }

    }

    public final String macAddress;    // MAC address of scanned device
    public final byte[] scanRecord;    // Scan data obtained from scanned device
    public final int rssi;             // Signal strength of this device
    public final BtScanVersion btScanVersion;  // Bluetooth scan library which originated this result

    @Override
    public String toString() {
        final StringBuilder sb = TextHelper.newBuilder("BtScanRecord{tagMacAddress='");
        TextHelper.appendStringCharString(sb, macAddress, '\'', ", scanRecord=");
        sb.append(Arrays.toString(scanRecord));
        sb.append(", rssi=");
        sb.append(rssi);
        sb.append(", btScanVersion=");
        return TextHelper.appendObjectChar(sb, btScanVersion, '}');
    }
}
