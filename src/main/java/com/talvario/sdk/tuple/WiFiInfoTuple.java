package com.talvario.sdk.tuple;

/** Wi-Fi connection state at a trip event ("start", "stop"); enabled is null without permission. */
public class WiFiInfoTuple {
    public final String event;
    public final boolean connected;
    public final Boolean enabled;

    public WiFiInfoTuple(String event, boolean connected, Boolean enabled) {
        this.event = event;
        this.connected = connected;
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "WiFiInfoTuple{event=" + event + ", connected=" + connected + ", enabled=" + enabled + '}';
    }
}
