package com.talvario.sdk.types;

import java.util.List;

/**
 * Link state of each requested tag, in request order.
 */
public class TagsLinkStateResponse extends AppServerResponse {
    public List<TagLinkState> tags;

    public static class TagLinkState {
        public String tagMacAddress;
        public boolean canLink;
        public boolean isLinked;
        public boolean supportsBeep;
        public boolean supportsBlink;
    }

    @Override
    public String toString() {
        return "TagsLinkStateResponse[isSuccess=" + isSuccess + " tags=" + (tags == null ? null : tags.size()) + "]";
    }
}
