package com.talvario.sdk.types;

import java.util.List;

/**
 * Receives telematics service changes; override the ones needed.
 */
public class TelematicsServiceListener {
    public void onTripListChanged(List<TripSummary> trips) {
    }

    public void onRecordingLevelChanged(RecordingLevel level) {
    }

    public void onBatteryStateChange(BatteryState state) {
    }

    public void onTagStateChange(TagStateChange state) {
    }
}
