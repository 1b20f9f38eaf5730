package com.talvario.sdk.internal.types;

import java.util.List;

/** Datasets uploaded in one pass and whether tick files are still waiting. */
public class UploadResult {
    public final List<String> uploadedDatasets;
    public final boolean tickFilesPending;
    public final Long nextAttemptTime;

    public UploadResult(List<String> uploadedDatasets, boolean tickFilesPending, Long nextAttemptTime) {
        this.uploadedDatasets = uploadedDatasets;
        this.tickFilesPending = tickFilesPending;
        this.nextAttemptTime = nextAttemptTime;
    }
}
