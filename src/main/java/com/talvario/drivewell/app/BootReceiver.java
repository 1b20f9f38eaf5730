/*
 * Reacts to four broadcast actions: device boot, an auto-reset check, an impact-notification retry
 * and a battery-optimization check. On boot it re-arms scheduled work on the application and
 * ImpactReceiver, since alarms do not survive a reboot; the other actions post warning
 * notifications. The auto-reset and battery paths share shouldCreateNotification, which throttles
 * each kind by a timestamp stored in preferences under its own key. They also share
 * createNotification, which builds a tappable, auto-cancelling notification on the warning
 * channel. The retry path keeps rescheduling itself until ImpactManager reports that the retry
 * limit has been reached.
 */
package com.talvario.drivewell.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.impact.ImpactManager;
import com.talvario.drivewell.app.impact.ImpactReceiver;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.Sp;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;

/**
 * Handles boot and alarm broadcasts that reschedule alarms and post reminder notifications.
 */
public class BootReceiver extends BroadcastReceiver {

    public static final String PREF_LAST_AUTO_RESET_NOTIFICATION = "PREF_LAST_AUTO_RESET_NOTIFICATION";
    public static final String PREF_LAST_BATTERY_OPTIMIZED_NOTIFICATION = "PREF_LAST_BATTERY_OPTIMIZED_NOTIFICATION";
    /**
     * These are notification ids. Keeping them distinct lets both warnings show at once, since
     * posting again with the same id replaces the earlier notification.
     */
    public int AUTO_RESET_NOTIFICATION = 5605;
    public int BATTERY_NOTIFICATION = 5610;

    /**
     * Selects whole days or whole hours as the unit compared in shouldCreateNotification.
     */
    private enum DateCompareType {
        DAYS,
        HOURS
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored, and actions not matched below fall through
        // with no effect.
        if (context == null || intent.getAction() == null) {
            return;
        }
        DwApplication application = (DwApplication) context.getApplicationContext();
        SharedPreferences sp = Sp.get(context);

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            application.scheduleAutoResetNotificationAlarm();
            ImpactReceiver.scheduleRetryNotification(context);
            application.setBatteryOptimizationDisabledNotification();
        } else if (intent.getAction().equals("AUTO_RESET")) {
            checkAutoResetStatus(application, sp);
        } else if (intent.getAction().equals("ACTION_RETRY_IMPACT_NOTIFICATION")) {
            handleRetryNotification(context);
        } else if (intent.getAction().equals("BATTERY_OPTIMIZATION")) {
            showBatteryOptimizationNotification(application, sp);
        }
    }

    private void checkAutoResetStatus(DwApplication application, final SharedPreferences sp) {
        boolean isWhiteListed = false;
        PackageManager packageManager = application.getPackageManager();
        //Permissions are not auto-revoked before Android R
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            isWhiteListed = packageManager.isAutoRevokeWhitelisted();
        } else {
            return;
        }
        // All five conditions must hold: not exempt from auto-revoke, signed in, these
        // notifications enabled, targeting R or later, and at least the configured number of days
        // since the last one.
        if (!isWhiteListed && application.getModel().isAuthenticated() &&
                application.isAutoResetNotificationsEnabled() &&
                application.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R && shouldCreateNotification(PREF_LAST_AUTO_RESET_NOTIFICATION, DateCompareType.DAYS, application.getResources().getInteger(R.integer.auto_reset_days_delay), sp)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", application.getPackageName(), null));
                // Request code 0 here and 1 in the battery path keep the two pending intents from
                // replacing each other under FLAG_UPDATE_CURRENT.
                PendingIntent pendingIntent = PendingIntent.getActivity(application, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                String message = application.getString(R.string.requires_auto_revoke_disabled, application.getString(R.string.app_name), application.getString(R.string.app_name));
                createNotification(application.getString(R.string.disable_auto_revoke_permission), message, pendingIntent, AUTO_RESET_NOTIFICATION, application);
                // The time is saved only after posting, so the day count restarts from the last
                // notification actually shown.
                sp.edit().putString(PREF_LAST_AUTO_RESET_NOTIFICATION, new DateTime().toString()).apply();
            }

        }

    private void createNotification(String title, String message, PendingIntent pendingIntent, int notificationId, DwApplication application) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(application, "CMT_WARNING_CHANNEL");

        // BigTextStyle lets the full message expand past one line, and auto-cancel removes the
        // notification once it is tapped.
        builder.setSmallIcon(R.drawable.ic_warning_white_48dp);
        builder.setContentTitle(title);
        builder.setContentText(message);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        NotificationManager notificationManager =
                (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    private void handleRetryNotification(Context context) {
        ImpactManager impactManager = ImpactManager.getInstance(context.getApplicationContext());
        // Both flags are checked each time the alarm fires, so turning detection or retries off
        // stops the chain at the next alarm.
        if (impactManager.isDetectionEnabled() && impactManager.isRetryEnabled()) {
            ImpactReceiver.showImpactNotification(context);
            impactManager.setLastImpactNotificationTime(new DateTime());
            // The count is raised before the limit check, so the notification just shown counts
            // toward the limit and no further alarm is set once the limit is reached.
            impactManager.updateRetryCount();
            if (!impactManager.reachedMaxRetries()) {
                ImpactReceiver.scheduleRetryNotification(context);
            }
        }
    }

    /**
     * Determines if notification should be posted based on when one was last sent for specific use.
     *
     * @param preferenceKey - key for preference that stored last notification time for different types of notifications
     * @param type          - if compare date by hours or days
     * @param timeValue     - amount of hours or days to compare to
     * @param sp            - preferences for application
     * @return boolean - true if notification should be posted
     */
    private boolean shouldCreateNotification(String preferenceKey, DateCompareType type, int timeValue, SharedPreferences sp) {
        if (sp == null)
            return false;
        // Timestamps are written with DateTime.toString and parsed back with the DateTime
        // constructor. An empty value means none has been sent yet, so the result stays true.
        String lastAutoResetStr = sp.getString(preferenceKey, "");
        // first time run?
        boolean createNotification = true;
        if (lastAutoResetStr != null && !lastAutoResetStr.isEmpty()) {

            DateTime lastAutoResetDate = new DateTime(lastAutoResetStr);
            if (type.equals(DateCompareType.DAYS)) {
                // Only whole periods count. Example: last sent 3 days and 20 hours ago with
                // timeValue 4 gives 3 days, and 3 >= 4 is false, so nothing is posted; four hours
                // later it gives 4 and a notification is posted.
                Days days = Days.daysBetween(lastAutoResetDate, new DateTime());
                createNotification = (days.getDays() >= timeValue);
            } else {
                Hours hours = Hours.hoursBetween(lastAutoResetDate, new DateTime());
                createNotification = (hours.getHours() >= timeValue);
            }

        }
        return createNotification;
    }

    private void showBatteryOptimizationNotification(DwApplication application, SharedPreferences sp) {
        //Not battery optimized
        Boolean isIgnoring = BatteryOptimizationUtils.getIsIgnoringBatteryOptimizations(application);
        // If Build version is 28 or greater and user's device is optimizing battery

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A null result skips the notification, as does a device already ignoring
            // optimizations for this app.
            if (isIgnoring != null && !isIgnoring) {
                // The interval in hours is read through ConfigUtils under a string-resource key,
                // with an integer resource passed alongside it.
                int delayInHours = ConfigUtils.getConfigValue(application.getString(R.string.mobile_config_key_battery_notification_interval_hours), R.integer.defaultBatteryOptimizationNotificationDelay);
                boolean isSamsung = Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG");
                if (shouldCreateNotification(PREF_LAST_BATTERY_OPTIMIZED_NOTIFICATION, DateCompareType.HOURS, delayInHours, sp)) {
                    Intent intent = new Intent();
                    // Samsung devices use a different action
                    if (isSamsung) {
                        // On Samsung the tap opens this app's own main-activity action instead of
                        // the system battery settings, and the message below uses the Samsung
                        // wording.
                        intent.setAction(application.getPackageName() + ".action.START_MAIN_ACTIVITY");
                    } else {
                        intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                    }
                    PendingIntent pendingIntent = PendingIntent.getActivity(application, 1,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    String message;
                    if (isSamsung) {
                        message = application.getString(R.string.disable_battery_optimization_notification_content_samsung, application.getString(R.string.app_name));
                    } else {
                        message = application.getString(R.string.disable_battery_optimization_notification_content, application.getString(R.string.app_name));
                    }
                    createNotification(application.getString(R.string.disable_battery_optimization_notification_title), message, pendingIntent, BATTERY_NOTIFICATION, application);
                    sp.edit().putString(PREF_LAST_BATTERY_OPTIMIZED_NOTIFICATION, new DateTime().toString()).apply();
                }
            }
        }

    }
}
