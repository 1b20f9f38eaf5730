package com.talvario.sdk.types;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Writes a profile for update requests: snake_case names, dates as ISO 8601 UTC, and cleared
 * fields as explicit nulls so the server clears them too.
 */
public class ProfileSerializer implements JsonSerializer<Profile> {
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateSerializer())
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .serializeNulls()
            .create();

    @Override
    public JsonElement serialize(Profile profile, Type typeOfSrc, JsonSerializationContext context) {
        return GSON.toJsonTree(profile, Profile.class);
    }
}
