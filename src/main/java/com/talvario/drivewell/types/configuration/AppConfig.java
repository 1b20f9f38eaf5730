package com.talvario.drivewell.types.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * App behaviour config: keep Bluetooth on, and default values for app settings
 * (prefers_miles, notify_on_new_results, ...).
 */
public class AppConfig extends ConfigurableContainer {
    @SerializedName("forces_bluetooth_on")
    public boolean forcesBluetoothOn;

    @SerializedName("app_defaults")
    public Map<String, String> appDefaults;

    public Map<String, String> getAppDefaults() {
        if (appDefaults == null) {
            appDefaults = new HashMap<>();
        }
        return appDefaults;
    }
}
