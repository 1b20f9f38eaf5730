/*
 * Answers permission and location questions for the SDK. It reports whether location and
 * activity-recognition permissions are granted, whether location providers are switched on,
 * whether a permission prompt can be shown, and which state values to report. Grants are read
 * through ContextCompat.checkSelfPermission and provider status through LocationManager, and the
 * combined checks join these small checks with &&. Many checks branch on the platform level. From
 * API 29 a full location grant also needs background location, and activity recognition uses the
 * platform permission. Notification state adds channels from API 26 and falls back to reflection
 * into AppOpsManager below API 24.
 */
package com.talvario.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.talvario.sdk.CmtService;
import com.talvario.sdk.internal.types.NotificationPermissionState;
import com.talvario.sdk.types.Device;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/**
 * Helper class for keeping track of Android permissions.
 */
public final class PermissionUtils {
    /**
     * Activity-recognition permission name checked by hasUserActivityPermissions on devices below
     * API 29.
     */
    public static String LEGACY_ACTIVITY_RECOGNITION_PERMISSION = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";

    // minimum SDK for requesting location permissions
    public static final int minSdk = 18;

    public static boolean hasMinimalGpsPermission(Context context) {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasMinimalNetLocPermission(Context context) {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Requires both the fine and the coarse grant; with only coarse granted the result is false.
     */
    public static boolean hasMinimalLocationPermission(Context context) {
        return hasMinimalGpsPermission(context) && hasMinimalNetLocPermission(context);
    }

    /**
     * A null manager counts as disabled, so callers passing the result of getSystemService need no
     * null check of their own.
     */
    public static boolean isGpsEnabled(LocationManager locationManager) {
        if (locationManager == null) {
            return false;
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return false;
        }
        return true;
    }

    public static boolean isNetLocEnabled(LocationManager locationManager) {
        if (locationManager == null) {
            return false;
        }
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return false;
        }
        return true;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return isGpsEnabled(lm);
    }

    public static boolean isNetLocEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return isNetLocEnabled(lm);
    }

    /**
     * Needs both the GPS and network providers on; with only GPS on the result is false. One
     * LocationManager lookup serves both checks.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return isGpsEnabled(lm) && isNetLocEnabled(lm);
    }

    /**
     * Pairs the foreground fine grant with the GPS provider switch; unlike canLocationBeUsed,
     * background permission is not considered.
     */
    public static boolean canGpsBeUsed(Context context) {
        return hasMinimalGpsPermission(context) && isGpsEnabled(context);
    }

    public static boolean canNetLocBeUsed(Context context) {
        return hasMinimalNetLocPermission(context) && isNetLocEnabled(context);
    }

    /**
     * Uses the full permission set, so from API 29 a missing background grant makes this false
     * even when both providers are on.
     */
    public static boolean canLocationBeUsed(Context context) {
        return hasFullLocationPermissions(context) && isLocationEnabled(context);
    }

    /**
     * The permission is named by a string literal; below API 29 the full checks and state getters
     * branch around it and never call this.
     */
    public static boolean hasBackgroundLocationPermission(Context context) {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION");
    }

    /**
     * Below API 29 the foreground grant alone counts as full; from 29 the background grant is also
     * required.
     */
    public static boolean hasFullNetLocPermissions(Context context) {
        if (Build.VERSION.SDK_INT < 29) {
            return hasMinimalNetLocPermission(context);
        } else {
            return hasMinimalNetLocPermission(context) && hasBackgroundLocationPermission(context);
        }
    }

    public static boolean hasFullGpsPermissions(Context context) {
        if (Build.VERSION.SDK_INT < 29) {
            return hasMinimalGpsPermission(context);
        } else {
            return hasMinimalGpsPermission(context) && hasBackgroundLocationPermission(context);
        }
    }

    /**
     * From API 29 all three grants are needed. For example, with fine and coarse granted but
     * background denied, this gives false on API 30 and true on API 28.
     */
    public static boolean hasFullLocationPermissions(Context context) {
        if (Build.VERSION.SDK_INT < 29) {
            return hasMinimalNetLocPermission(context) && hasMinimalGpsPermission(context);
        } else {
            return hasMinimalNetLocPermission(context) && hasMinimalGpsPermission(context) && hasBackgroundLocationPermission(context);
        }
    }

    public static boolean hasUserActivityPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION);
        } else {
            // before Android 10 the legacy activity recognition permission is checked
            return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, LEGACY_ACTIVITY_RECOGNITION_PERMISSION);
        }
    }

    /**
     * Below minimumSdk the answer is false, and from minimumSdk up to API 23 it is true. From API
     * 24 it is the platform's shouldShowRequestPermissionRationale result. For example, minimumSdk
     * 29 on an API 28 device gives false, and minSdk 18 on API 21 gives true.
     */
    public static boolean canRequestPermission(Activity activity, String permission, int minimumSdk) {
        if (Build.VERSION.SDK_INT >= minimumSdk) {
            if (Build.VERSION.SDK_INT >= 24) {
                return activity.shouldShowRequestPermissionRationale(permission);
            } else {
                return true;
            }
        } else {
            // feature not available on device
            return false;
        }
    }

    /**
     * Coarse and fine must both pass. Below API 29 the background clause short-circuits to true,
     * so only the two foreground permissions matter there.
     */
    public static boolean canRequestFullLocationPermissions(Activity activity) {
        return canRequestPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION, minSdk) &&
                canRequestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, minSdk) &&
                (Build.VERSION.SDK_INT < 29 ||
                        canRequestPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION, 29));
    }

    /**
     * Passing 29 as minimumSdk makes this false on every device below API 29.
     */
    public static boolean canRequestUserActivityPermissions(Activity activity) {
        return canRequestPermission(activity, Manifest.permission.ACTIVITY_RECOGNITION, 29);
    }

    /**
     * Below API 29 the background flag copies the foreground flag, so only ALWAYS or
     * PERMISSION_DENIED can result. From 29, fine granted with background denied gives
     * WHEN_IN_USE, and background granted without fine gives PERMISSION_DENIED.
     */
    public static Device.LocationPermissionState getGpsPermissionState(Context context) {
        boolean hasForegroundGpsPermission = hasMinimalGpsPermission(context);
        boolean hasBackgroundGpsPermission = Build.VERSION.SDK_INT < 29 ?
                hasForegroundGpsPermission : hasBackgroundLocationPermission(context);
        if (hasForegroundGpsPermission && hasBackgroundGpsPermission) {
            return Device.LocationPermissionState.ALWAYS;
        } else if (hasForegroundGpsPermission && !hasBackgroundGpsPermission) {
            return Device.LocationPermissionState.WHEN_IN_USE;
        }

        return Device.LocationPermissionState.PERMISSION_DENIED;
    }

    /**
     * Same mapping as getGpsPermissionState, driven by the coarse grant instead of the fine one.
     */
    public static Device.LocationPermissionState getNetLocPermissionState(Context context) {
        boolean hasForegroundNetLocPermission = hasMinimalNetLocPermission(context);
        boolean hasBackgroundNetLocPermission = Build.VERSION.SDK_INT < 29 ?
                hasForegroundNetLocPermission : hasBackgroundLocationPermission(context);
        if (hasForegroundNetLocPermission && hasBackgroundNetLocPermission) {
            return Device.LocationPermissionState.ALWAYS;
        } else if (hasForegroundNetLocPermission && !hasBackgroundNetLocPermission) {
            return Device.LocationPermissionState.WHEN_IN_USE;
        }
        return Device.LocationPermissionState.PERMISSION_DENIED;
    }

    public static Device.ActivityRecognitionPermissionState getActivityRecognitionPermissionState(Context context) {
        if (hasUserActivityPermissions(context)) {
            return Device.ActivityRecognitionPermissionState.GRANTED;
        } else {
            return Device.ActivityRecognitionPermissionState.DENIED;
        }
    }

    /**
     * Below API 26 only the overall flag is reported. From 26 the app's notification channels and
     * CmtService.listenerChannelId are passed along with it.
     */
    public static NotificationPermissionState getNotificationPermissionState(Context context) {
        boolean hasNotificationPermission = hasNotificationPermission(context);

        // if we're before Android 26 (Build.VERSION_CODES.O) notification channels were not used so we'll just be using the state of the general
        // notification permissions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new NotificationPermissionState(hasNotificationPermission);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        List<NotificationChannel> notificationChannels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannels = notificationManager.getNotificationChannels();
        } else {
            notificationChannels = Collections.emptyList();
        }

        return new NotificationPermissionState(hasNotificationPermission, notificationChannels, CmtService.listenerChannelId);
    }

    public static boolean hasNotificationPermission(Context context) {
        // Starts from true, so any path that cannot check reports notifications as allowed.
        boolean isOsNotificationsEnabled = true;
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isOsNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        } else {
            // Below API 24 the notification app-op is read by looking up checkOpNoThrow and
            // OP_POST_NOTIFICATION by name through reflection.
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            Class<?> appOpsClass;

            try {
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // OP_POST_NOTIFICATION is read as a static field, so the object passed to
                // Field.get is ignored and the int constant is returned.
                int value = (int) opPostNotificationValue.get(Integer.class);
                // Only MODE_ALLOWED counts as enabled; any other mode returned for the op gives
                // false.
                isOsNotificationsEnabled = ((int) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
            } catch (ClassNotFoundException | RuntimeException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException e) {
                // Could not get method, leaving isOsNotificationsEnabled as true.
            }
        }

        return isOsNotificationsEnabled;
    }
}
