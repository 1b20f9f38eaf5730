package com.talvario.sdk.internal.types;

import android.util.Base64;

/** Tells the server that a tag connected; the challenge (base64) lets it answer with a session key. */
public class TagConnectionRequest {
    public final String tagMacAddress;
    public final int tripCount;
    public final int tagConnectionCount;
    public final TagVersion hardwareVersion;
    public final TagVersion firmwareVersion;
    public final String challenge;

    public TagConnectionRequest(TagStatus status, byte[] challenge) {
        this.tagMacAddress = status.getTagMacAddress();
        this.tripCount = status.getTripCount();
        this.tagConnectionCount = status.getCountConnections();
        this.hardwareVersion = status.getHardwareVersion();
        this.firmwareVersion = status.getCurrentFirmwareVersion();
        this.challenge = challenge == null ? null : Base64.encodeToString(challenge, Base64.NO_WRAP);
    }

    @Override
    public String toString() {
        return "TagConnectionRequest{tagMacAddress=" + tagMacAddress + ", tripCount=" + tripCount
                + ", tagConnectionCount=" + tagConnectionCount + ", firmware=" + firmwareVersion
                + ", challenge=" + (challenge != null) + '}';
    }
}
