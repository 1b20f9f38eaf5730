package com.talvario.sdk.types;

import java.util.List;

public class TagSummaries {
    public final List<TagSummary> tags;

    public TagSummaries(List<TagSummary> tags) {
        this.tags = tags;
    }
}
