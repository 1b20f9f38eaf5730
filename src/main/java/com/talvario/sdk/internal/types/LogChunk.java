package com.talvario.sdk.internal.types;

/** One block of log data read from a tag. */
public class LogChunk {
    public int version;
    public String tagMacAddress;
    public byte streamType;
    public short xferNonce;
    public long xferOffset;
    public int xferRemainTotal;
    public boolean startOfLog;
    public int crc;
    public boolean crcOk;
    public Integer connectionNonce;
    public byte[] data;
    public byte[] aesCmac;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setAesCmac(byte[] aesCmac) {
        this.aesCmac = aesCmac;
    }
}
