package com.talvario.sdk.util;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.talvario.sdk.internal.types.LogChunkDesc;
import com.talvario.sdk.internal.types.LogChunkDescDeserializer;
import com.talvario.sdk.internal.types.MapDoubleAsIntDeserializer;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerErrorCodeDeserializer;
import com.talvario.sdk.types.DateDeserializer;
import com.talvario.sdk.types.DateSerializer;
import com.talvario.sdk.types.TimeZoneDeserializer;
import com.talvario.sdk.types.TimeZoneSerializer;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/** The SDK's Gson: snake_case names and the SDK's type adapters. */
public class GsonHelper {
    private static Gson gson;

    /** A new builder with the SDK settings, for callers that change them. */
    public static GsonBuilder getBuilder() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new DateDeserializer());
        builder.registerTypeAdapter(Date.class, new DateSerializer());
        builder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        builder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
        builder.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());
        builder.registerTypeAdapter(LogChunkDesc.class, new LogChunkDescDeserializer());
        builder.registerTypeAdapter(new TypeToken<Map<String, Object>>() {
        }.getType(), new MapDoubleAsIntDeserializer());
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        return builder;
    }

    public static synchronized Gson getGson() {
        if (gson == null) {
            gson = getBuilder().create();
        }
        return gson;
    }
}
