package com.talvario.sdk.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads an error code by name, ignoring case. An unknown or non-string code reads as null.
 */
public class AppServerErrorCodeDeserializer implements JsonDeserializer<AppServerErrorCode> {
    @Override
    public AppServerErrorCode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || !json.isJsonPrimitive()) {
            return null;
        }
        String name = json.getAsString();
        for (AppServerErrorCode code : AppServerErrorCode.values()) {
            if (code.name().equalsIgnoreCase(name)) {
                return code;
            }
        }
        return null;
    }
}
