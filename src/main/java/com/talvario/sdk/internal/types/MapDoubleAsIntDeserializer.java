/*
 * Gson deserializer that turns a JSON tree into plain Java values through recursive calls to read.
 * Arrays become ArrayLists, objects become insertion-ordered LinkedTreeMaps, primitives become
 * Boolean, String, Long or Double, and JSON null becomes null.
 */
package com.talvario.sdk.internal.types;

import com.google.gson.internal.LinkedTreeMap;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapDoubleAsIntDeserializer implements JsonDeserializer<Map<String, Object>> {
    public Object read(JsonElement in) {
        if (in.isJsonArray()) {
            List<Object> list = new ArrayList<Object>();
            for (JsonElement elem : in.getAsJsonArray()) {
                list.add(read(elem));
            }
            return list;
        } else if (in instanceof JsonObject) {
            Map<String, Object> map = new LinkedTreeMap<String, Object>();
            for (Map.Entry<String, JsonElement> entry : in.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), read(entry.getValue()));
            }
            return map;
        } else if (in instanceof JsonPrimitive) {
            JsonPrimitive prim = in.getAsJsonPrimitive();
            if (prim.isBoolean()) {
                return prim.getAsBoolean();
            } else if (prim.isString()) {
                return prim.getAsString();
            } else if (prim.isNumber()) {
                Number num = prim.getAsNumber();
                // whole numbers become longs, everything else stays a double
                if (num.doubleValue() == num.longValue()) {
                    return num.longValue();
                } else {
                    return num.doubleValue();
                }
            }
        }
        return null;
    }

    @Override
    public Map<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The cast is unchecked: a top-level JSON array yields a List, which makes the cast throw
        // ClassCastException, and JSON null returns null.
        return (Map<String, Object>) read(json);
    }
}
