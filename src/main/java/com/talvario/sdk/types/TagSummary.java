package com.talvario.sdk.types;

/**
 * What is known about a tag: versions, battery, last connection and counters.
 */
public class TagSummary {
    public final String mac;
    public final boolean isConnected;
    public final Version hardwareVersion;
    public final Version firmwareVersion;
    public final int batteryLevel;
    public final long lastConnectionTs;
    public final int tripCount;
    public final int tagConnectionCount;
    public final int phoneConnectionCount;
    public final boolean isBlacklisted;

    public TagSummary(String mac, boolean isConnected, Version hardwareVersion, Version firmwareVersion,
                      int batteryLevel, long lastConnectionTs, int tripCount, int tagConnectionCount,
                      int phoneConnectionCount, boolean isBlacklisted) {
        this.mac = mac;
        this.isConnected = isConnected;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.batteryLevel = batteryLevel;
        this.lastConnectionTs = lastConnectionTs;
        this.tripCount = tripCount;
        this.tagConnectionCount = tagConnectionCount;
        this.phoneConnectionCount = phoneConnectionCount;
        this.isBlacklisted = isBlacklisted;
    }

    /** The firmware version as text, e.g. "3.1.0.2". */
    public String getVersion() {
        return firmwareVersion == null ? null : firmwareVersion.toString();
    }

    @Override
    public String toString() {
        return "TagSummary[" + mac + " connected=" + isConnected + " hw=" + hardwareVersion + " fw=" + firmwareVersion
                + " battery=" + batteryLevel + " trips=" + tripCount + "]";
    }
}
