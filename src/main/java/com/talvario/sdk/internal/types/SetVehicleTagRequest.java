package com.talvario.sdk.internal.types;

/** Links a vehicle to a tag; the challenge is base64 and may be null. */
public class SetVehicleTagRequest {
    public final Long shortVehicleId;
    public final String tagMacAddress;
    public final String challenge;

    public SetVehicleTagRequest(Long shortVehicleId, String tagMacAddress, String challenge) {
        this.shortVehicleId = shortVehicleId;
        this.tagMacAddress = tagMacAddress;
        this.challenge = challenge;
    }

    @Override
    public String toString() {
        return "SetVehicleTagRequest{shortVehicleId=" + shortVehicleId + ", tagMacAddress=" + tagMacAddress
                + ", challenge=" + (challenge != null) + '}';
    }
}
