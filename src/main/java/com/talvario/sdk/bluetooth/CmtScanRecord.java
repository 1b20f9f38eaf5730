package com.talvario.sdk.bluetooth;

/** The raw advertisement bytes of a scan result. */
public class CmtScanRecord {
    public final byte[] bytes;

    public CmtScanRecord(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
