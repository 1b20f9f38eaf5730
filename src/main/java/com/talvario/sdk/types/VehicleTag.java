package com.talvario.sdk.types;

/**
 * A vehicle's tag with its session keys (base64) and battery level.
 */
public class VehicleTag {
    public String tagMacAddress;
    public String primarySessionKey;
    public String primarySessionKeyHash;
    public String secondarySessionKey;
    public String secondarySessionKeyHash;
    public int batteryLevel;
}
