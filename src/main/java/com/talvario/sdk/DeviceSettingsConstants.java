package com.talvario.sdk;

/** Defaults of the device settings the SDK reports. */
public class DeviceSettingsConstants {
    public static final boolean PREF_HAS_GYROSCOPE_DEFAULT = true;
}
