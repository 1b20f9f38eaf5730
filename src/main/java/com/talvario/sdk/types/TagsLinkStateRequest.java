package com.talvario.sdk.types;

import java.util.Collections;
import java.util.List;

/**
 * Asks the server whether tags can be linked to a vehicle.
 */
public class TagsLinkStateRequest {
    public final List<String> tags;

    public TagsLinkStateRequest(String tagMacAddress) {
        this.tags = Collections.singletonList(tagMacAddress);
    }
}
