package com.talvario.sdk.internal.types;

import android.util.Base64;

import com.talvario.sdk.CLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;

/**
 * State of a connected tag, read from its status block, plus the last server response for it.
 * Status block (little-endian): 0-5 MAC, 6-7 hardware major/minor, 8-10 firmware major/minor/beta,
 * 11-14 trip count, 15-18 connection count, 19-22 start of last trip, 23-26 next log byte,
 * 27 last abort reason, 28 LPWAN device type.
 */
public class TagStatus {
    public String tagMacAddress;
    public int connectionNonce;
    public long nextByteIndex;
    public TagVersion hardwareVersion;
    public TagVersion currentFirmwareVersion;
    public int tripCount;
    public int countConnections;
    public long startOfLastTrip = -1;
    public int lastAbortReason;
    public int lpwanDeviceType;
    public TagConnectionResponse serverResponse;
    public String serverResponseSource;

    public TagStatus(String tagMacAddress) {
        this.tagMacAddress = tagMacAddress;
    }

    /** The MAC address in the first six bytes, least significant first, as aa:bb:cc:dd:ee:ff. */
    public static String parseMac(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 5; i >= 0; i--) {
            sb.append(String.format(Locale.US, "%02x", data[i] & 0xFF));
            if (i > 0) sb.append(':');
        }
        return sb.toString();
    }

    public void updateStats(LogChunk status) {
        ByteBuffer bb = ByteBuffer.wrap(status.getData()).order(ByteOrder.LITTLE_ENDIAN);
        bb.position(6);
        hardwareVersion = new TagVersion((short) (bb.get() & 0xFF), (short) (bb.get() & 0xFF), (short) 0);
        currentFirmwareVersion = new TagVersion((short) (bb.get() & 0xFF), (short) (bb.get() & 0xFF), (short) (bb.get() & 0xFF));
        tripCount = bb.getInt();
        countConnections = bb.getInt();
        startOfLastTrip = bb.getInt() & 0xFFFFFFFFL;
        nextByteIndex = bb.getInt() & 0xFFFFFFFFL;
        lastAbortReason = bb.get() & 0xFF;
        lpwanDeviceType = bb.get() & 0xFF;
        if (status.connectionNonce != null) {
            connectionNonce = status.connectionNonce;
        }
        CLog.v("TagStatus", "updateStats " + this);
    }

    public void setServerResponse(TagConnectionResponse response, String source) {
        this.serverResponse = response;
        this.serverResponseSource = source;
    }

    public String getTagMacAddress() {
        return tagMacAddress;
    }

    public int getTripCount() {
        return tripCount;
    }

    public int getCountConnections() {
        return countConnections;
    }

    public long getStartOfLastTrip() {
        return startOfLastTrip;
    }

    public String getLastAbortReasonMessage() {
        return "abort reason " + lastAbortReason;
    }

    public int getLpwanDeviceType() {
        return lpwanDeviceType;
    }

    public TagVersion getHardwareVersion() {
        return hardwareVersion;
    }

    public TagVersion getCurrentFirmwareVersion() {
        return currentFirmwareVersion;
    }

    public List<TagInstruction> getInstructions() {
        return serverResponse == null ? null : serverResponse.instructions;
    }

    public TagSessionKey getSessionKey() {
        if (serverResponse == null || serverResponse.sessionKey == null) {
            return null;
        }
        return new TagSessionKey(serverResponse.sessionKey, serverResponse.sessionKeyHash);
    }

    public TagVersion getDesiredFirmwareVersion() {
        return serverResponse == null ? null : serverResponse.firmwareVersion;
    }

    /** True when the server offers a firmware image of another version than the tag runs. */
    public boolean firmwareUpdateReady() {
        return serverResponse != null && serverResponse.firmwareImage != null
                && serverResponse.firmwareVersion != null
                && !serverResponse.firmwareVersion.equals(currentFirmwareVersion);
    }

    public byte[] getFirmwareImage() {
        return decode(serverResponse == null ? null : serverResponse.firmwareImage);
    }

    public byte[] getCRC() {
        return decode(serverResponse == null ? null : serverResponse.firmwareCrc);
    }

    public byte[] getCmac() {
        return decode(serverResponse == null ? null : serverResponse.firmwareCmac);
    }

    private static byte[] decode(String b64) {
        return b64 == null ? null : Base64.decode(b64, Base64.DEFAULT);
    }

    @Override
    public String toString() {
        return "TagStatus{mac=" + tagMacAddress + ", hw=" + hardwareVersion + ", fw=" + currentFirmwareVersion
                + ", trips=" + tripCount + ", connections=" + countConnections + ", startOfLastTrip=" + startOfLastTrip
                + ", nextByteIndex=" + nextByteIndex + ", response=" + serverResponseSource + '}';
    }
}
