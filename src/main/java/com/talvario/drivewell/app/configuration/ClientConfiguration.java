package com.talvario.drivewell.app.configuration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * One client config as fetched: key to value. Object and array values are kept as JSON text.
 */
public class ClientConfiguration {
    public final ConfigType type;
    public final Map<String, String> values;

    public ClientConfiguration(ConfigType type, Map<String, String> values) {
        this.type = type;
        this.values = values != null ? values : new HashMap<String, String>();
    }

    /**
     * Reads {"config": {...}} or a flat object of keys.
     */
    public static ClientConfiguration fromJson(ConfigType type, String json) {
        Map<String, String> values = new HashMap<>();
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject config = root.has("config") && root.get("config").isJsonObject()
                ? root.getAsJsonObject("config") : root;
        for (Map.Entry<String, JsonElement> entry : config.entrySet()) {
            JsonElement value = entry.getValue();
            if (value == null || value.isJsonNull()) {
                continue;
            }
            values.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return new ClientConfiguration(type, values);
    }

    public String toJson() {
        JsonObject config = new JsonObject();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            config.addProperty(entry.getKey(), entry.getValue());
        }
        JsonObject root = new JsonObject();
        root.add("config", config);
        return root.toString();
    }

    public boolean hasKey(String key) {
        return key != null && values.containsKey(key);
    }

    public String getString(String key) {
        return key == null ? null : values.get(key);
    }
}
