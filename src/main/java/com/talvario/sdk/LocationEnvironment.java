/*
 * Answers questions about the device environment that affect location data by reading Android
 * system settings and the package manager through the stored context. Nothing is cached between
 * calls.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

public class LocationEnvironment {

    public static String TAG = "LocationEnv";

    /**
     * Used for every settings and package lookup made by this class.
     */
    public final Context context;

    public LocationEnvironment(Context context) {
        this.context = context;
    }

    public boolean isLegacyDevice() {
        int sdkInt = Build.VERSION.SDK_INT;
        return false;
    }

    /**
     * The secure setting is a string. A missing value or "0" counts as disabled, and any other
     * value counts as enabled.
     */
    public boolean isMockLocationEnabled() {
        String value = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION);
        return value != null && !value.equals("0");
    }

    private boolean hasMockLocationApps() {
        int mockProvidersCount = 0;
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo info : packages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(info.packageName, PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = packageInfo.requestedPermissions;
                if (requestedPermissions != null) {
                    for (String p : requestedPermissions) {
                        if (android.Manifest.permission.ACCESS_MOCK_LOCATION.equals(p)
                                && !info.packageName.equals(context.getPackageName())) {
                            mockProvidersCount++;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                CLog.w(TAG, "areThereMockPermissionApps " + e.getMessage(), null);
            }
        }
        return mockProvidersCount > 0;
    }

    /**
     * A missing airplane mode setting is read as 0, meaning off.
     */
    public boolean isAirplaneModeOn() {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
