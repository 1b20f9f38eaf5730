package com.talvario.sdk.types;

/**
 * Progress of linking a tag to a vehicle.
 */
public interface VehicleTagLinkingListener {
    /** A tag was found and can be linked; the tag beeps or blinks if it supports it. */
    void onTagLinkingConfirm(String tagMacAddress, boolean indicatingBeep, boolean indicatingBlink);

    void onTagLinkingComplete(long vehicleId, String tagMacAddress);

    /** tagMacAddress is null when no tag was selected. */
    void onTagLinkingFailed(long vehicleId, String tagMacAddress, VehicleTagLinkingError error);
}
