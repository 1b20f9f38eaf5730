/*
 * Gson serializer that writes a TimeZone as its ID string, for example "Europe/Paris", in place of
 * the object's fields; no matching deserializer is defined here.
 */
package com.talvario.sdk.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.TimeZone;

public class TimeZoneSerializer implements JsonSerializer<TimeZone> {
    @Override
    public JsonElement serialize(final TimeZone timeZone, final Type typeOfSrc, final JsonSerializationContext context) {
        return new JsonPrimitive(timeZone.getID());
    }
}
