package com.talvario.sdk.types;

import java.util.List;

public class TripLabelsResponse extends AppServerResponse {
    public List<TripLabel> driveLabels;
    public long labelSequence;
}
