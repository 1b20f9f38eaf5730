package com.talvario.sdk.internal.types;

import com.google.gson.JsonObject;

/** Kind of tag beacon, with the int code used in intents and JSON. */
public enum SvrBeaconType {
    ACTIVE(1),
    PARKED(2),
    INACTIVE(3);

    public final int code;

    SvrBeaconType(int code) {
        this.code = code;
    }

    /** Returns null for an unknown code. */
    public static SvrBeaconType getBeaconType(int code) {
        for (SvrBeaconType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        return null;
    }

    public static int getBeaconTypeAsInt(SvrBeaconType type) {
        return type == null ? -1 : type.code;
    }

    public static String getJson(String mac, long tsSeconds, SvrBeaconType type) {
        JsonObject o = new JsonObject();
        o.addProperty("tag_mac_address", mac);
        o.addProperty("ts", tsSeconds);
        o.addProperty("beacon_type", getBeaconTypeAsInt(type));
        return o.toString();
    }
}
