package com.talvario.sdk.types;

import java.util.List;

/**
 * Labels changed on this device, sent with the last label sequence received.
 */
public class TripLabelsRequest {
    public final long labelSequence;
    public final List<TripLabel> driveLabels;

    public TripLabelsRequest(long labelSequence, List<TripLabel> driveLabels) {
        this.labelSequence = labelSequence;
        this.driveLabels = driveLabels;
    }

    @Override
    public String toString() {
        return "TripLabelsRequest[seq=" + labelSequence + " labels=" + driveLabels + "]";
    }
}
