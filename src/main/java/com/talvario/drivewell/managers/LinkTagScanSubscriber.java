package com.talvario.drivewell.managers;

import com.talvario.sdk.types.VehicleTagLinkingError;

/**
 * Receives the steps of linking a tag to a vehicle.
 */
public interface LinkTagScanSubscriber {
    void notifyOnTagLinkingConfirm(String tagId, boolean supportsProgressPrompting, boolean requiresConfirmation);

    void notifyOnTagLinkingComplete(long vehicleId, String tagId);

    void notifyOnTagLinkingFailed(long vehicleId, String tagId, VehicleTagLinkingError error);
}
