package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags seen during one scan, one entry per MAC address (a later sighting replaces the earlier).
 */
public class ScannedTags {
    public final List<ScannedTag> tags = new ArrayList<>();

    public void add(ScannedTag tag) {
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).mac.equals(tag.mac)) {
                tags.set(i, tag);
                return;
            }
        }
        tags.add(tag);
    }

    /** The tag with the strongest signal, or null when none was seen. */
    public ScannedTag getHighestRssi() {
        ScannedTag best = null;
        for (ScannedTag t : tags) {
            if (best == null || t.rssi > best.rssi) {
                best = t;
            }
        }
        return best;
    }
}
