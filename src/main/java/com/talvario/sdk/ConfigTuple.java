package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.talvario.sdk.cms.CmsProvider;
import com.talvario.sdk.types.Configuration;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The "config_block" written to the filter engine before each recording: app, SDK and device
 * identity and the effective app/server configuration values in the SDK preferences.
 */
public class ConfigTuple {
    public final String appVersion;
    public final String sdkVersion;
    public final String deviceId;
    public final String driveDetector;
    public final String manufacturer;
    public final String model;
    public final String osVersion;
    public final int osApiLevel;
    public final Integer gmsVersionCode;
    public final Integer hmsVersionCode;
    public final String timezone;
    public final String locale;
    public final Map<String, Object> settings = new TreeMap<>();

    public ConfigTuple(Context context, SharedPreferences sp, CmsProvider cmsProvider) {
        Configuration configuration = AppConfiguration.getConfiguration(context);
        appVersion = String.valueOf(configuration.getAppVersion());
        sdkVersion = String.valueOf(configuration.getSdkVersion());
        deviceId = configuration.getDeviceID();
        driveDetector = String.valueOf(configuration.getActiveDriveDetector());
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        osApiLevel = Build.VERSION.SDK_INT;
        gmsVersionCode = cmsProvider.getGmsVersionCode();
        hmsVersionCode = cmsProvider.getHmsVersionCode();
        timezone = TimeZone.getDefault().getID();
        locale = Locale.getDefault().toString();
        // Only configuration keys (those set by the app or the server); "nolog" values stay out.
        addConfigured(context, sp, "cmt_sdk_app_config");
        addConfigured(context, sp, "cmt_sdk_server_config");
    }

    private void addConfigured(Context context, SharedPreferences sp, String configFile) {
        Map<String, ?> values = sp.getAll();
        for (String key : context.getSharedPreferences(configFile, Context.MODE_PRIVATE).getAll().keySet()) {
            Object value = values.get(key);
            if (value != null && !key.startsWith("nolog")) {
                settings.put(key, value);
            }
        }
    }
}
