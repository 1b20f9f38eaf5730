/*
 * Builds settings-screen intents and keeps one process-wide instance tied to the application
 * context. getBatterySettingsIntent prefers a vendor battery screen and returns the standard
 * battery saver settings when no activity resolves it. getAppSettingsIntent opens this app's
 * details page.
 */
package com.talvario.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.text.TextHelper;

public class SleepySamsungHelper {
    public static SleepySamsungHelper instance;
    public final Context context;

    public SleepySamsungHelper(Context context) {
        // Keeps only the application context, so the shared instance does not hold an Activity.
        this.context = context.getApplicationContext();
    }

    private boolean isResolvable(Intent intent) {
        PackageManager packageManager = this.context.getPackageManager();
        // True when at least one activity matches; the flag value is passed through unchanged.
        return packageManager.queryIntentActivities(intent, 65536).size() > 0;
    }

    /**
     * The first caller's context builds the instance; contexts passed on later calls are ignored.
     */
    public static synchronized SleepySamsungHelper get(Context context) {
        SleepySamsungHelper sleepySamsungHelper;
        synchronized (SleepySamsungHelper.class) {
            if (instance == null) {
                instance = new SleepySamsungHelper(context);
            }
            sleepySamsungHelper = instance;
        }
        return sleepySamsungHelper;
    }

    public void displayBatterySettings(Activity activity) {
        try {
            activity.startActivity(getBatterySettingsIntent());
        } catch (ActivityNotFoundException ex) {
            activity.startActivity(new Intent("android.settings.BATTERY_SAVER_SETTINGS"));
        }
    }

    public Intent getAppSettingsIntent() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory("android.intent.category.DEFAULT");
        // For a package com.example.app the data URI becomes package:com.example.app.
        intent.setData(Uri.parse(TextHelper.newBuilderFrom("package:").append(this.context.getPackageName()).toString()));
        return intent;
    }

    public Intent getBatterySettingsIntent() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
        intent.setAction("com.samsung.android.sm.ACTION_BATTERY");
        if (!isResolvable(intent)) {
            return new Intent("android.settings.BATTERY_SAVER_SETTINGS");
        }
        return intent;
    }
}
