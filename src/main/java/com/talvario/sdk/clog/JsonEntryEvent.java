package com.talvario.sdk.clog;

import com.talvario.sdk.util.GsonHelper;

import com.google.gson.JsonObject;

public class JsonEntryEvent {
    public transient boolean wasTruncated = false;

    public JsonEntryEvent(String message, JsonObject gson) {
        // message is ignored for this class
    }

    @Override
    public String toString() {
        // Returns the serialized form of this event from the shared Gson instance, not a readable
        // description.
        return GsonHelper.getGson().toJson(this, JsonEntryEvent.class);
    }

    /**
     * @param maxChars the maximum number of characters allowed in the event message
     * @return true if truncation occurred
     */
    public boolean truncate(int maxChars) {
        wasTruncated = true;
        return true;
    }
}
