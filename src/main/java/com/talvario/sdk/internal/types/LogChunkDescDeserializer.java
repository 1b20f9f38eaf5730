/*
 * For Gson: when a member is missing, get returns null and the following getAs call throws
 * NullPointerException, and input that is not an object makes getAsJsonObject throw.
 */
package com.talvario.sdk.internal.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Builds a LogChunkDesc from the "start_offset" and "length" JSON members only.
 */
public class LogChunkDescDeserializer implements JsonDeserializer<LogChunkDesc> {
    @Override
    public LogChunkDesc deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();
        long startOffset = jsonObject.get("start_offset").getAsLong();
        int length = jsonObject.get("length").getAsInt();
        // currentOffset is not read, so a restored chunk starts again at its start offset.
        return new LogChunkDesc(startOffset, length);
    }
}
