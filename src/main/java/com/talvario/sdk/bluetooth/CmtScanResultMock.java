package com.talvario.sdk.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A scan result from the BLE shim. Parcelable, so a test can hand one to BtScan8Receiver in an
 * intent extra ("scan_result_mock_key").
 */
public class CmtScanResultMock implements CmtScanResult, Parcelable {
    public final CmtScanRecord scanRecord;
    public final int rssi;
    public final CmtBluetoothDevice device;

    public CmtScanResultMock(CmtScanRecord scanRecord, int rssi, CmtBluetoothDevice device) {
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.device = device;
    }

    @Override
    public BtScanVersion getBtScanVersion() {
        return BtScanVersion.MOCK;
    }

    @Override
    public CmtBluetoothDevice getDevice() {
        return device;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public CmtScanRecord getScanRecord() {
        return scanRecord;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(scanRecord == null ? null : scanRecord.getBytes());
        dest.writeInt(rssi);
        dest.writeString(device == null ? null : device.getAddress());
    }

    public static final Creator<CmtScanResultMock> CREATOR = new Creator<CmtScanResultMock>() {
        @Override
        public CmtScanResultMock createFromParcel(Parcel in) {
            byte[] bytes = in.createByteArray();
            int rssi = in.readInt();
            String mac = in.readString();
            return new CmtScanResultMock(bytes == null ? null : new CmtScanRecordMock(bytes), rssi,
                    mac == null ? null : new CmtBluetoothDeviceMock(mac));
        }

        @Override
        public CmtScanResultMock[] newArray(int size) {
            return new CmtScanResultMock[size];
        }
    };

    @Override
    public String toString() {
        return "CmtScanResultMock{" + device + " rssi=" + rssi + "}";
    }
}
