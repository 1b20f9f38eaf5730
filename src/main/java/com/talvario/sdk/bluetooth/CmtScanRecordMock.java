package com.talvario.sdk.bluetooth;

/** A scan record received from the BLE shim. */
public class CmtScanRecordMock extends CmtScanRecord {
    public CmtScanRecordMock(byte[] bytes) {
        super(bytes);
    }
}
