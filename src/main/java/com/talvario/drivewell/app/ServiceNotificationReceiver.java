/*
 * Customises the SDK's service notifications for this app: for each warning type it builds the
 * title, text, channel, icon and id, chooses what a tap opens, and handles the
 * background-restriction warning itself. display is the entry point; background restriction goes
 * to a private method that posts its own notification at most once a day, and every other type is
 * passed to the superclass display. All warnings here use the "CMT_WARNING_CHANNEL" channel id,
 * and icons are chosen by platform level.
 */
package com.talvario.drivewell.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.Sp;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class ServiceNotificationReceiver extends com.talvario.sdk.ServiceNotificationReceiver {

    /**
     * Used both as the notification id and as the PendingIntent request code, so each new
     * restriction notification replaces the previous one.
     */
    public static final int RESTRICTION_NOTIFICATION_ID = 1003;

    // Displays the notification about the background restriction, at most once a day
    private void displayBackgroundRestrictedNotification() {
        if (getContext() != null) {
            // A null config value is treated like false, so nothing is shown.
            final Boolean isBackgroundRestrictionEnabled =
                    ConfigUtils.isConfigEnabled(
                            getContext(),
                            getContext().getString(R.string.mobile_config_key_background_restriction_enabled),
                            R.bool.default_background_restriction_enabled);

            if (isBackgroundRestrictionEnabled != null && isBackgroundRestrictionEnabled) {
                final SharedPreferences sp = Sp.get();
                // 0 is the default and means no notification has been recorded yet, so the daily
                // check is skipped.
                final long lastNotificationMillis = sp.getLong("PREF_LAST_RESTRICTION_NOTIFICATION", 0);
                if (lastNotificationMillis != 0) {
                    final DateTime now = new DateTime();
                    // Counts whole elapsed days, truncated: 23 hours gives 0 and returns early, 25
                    // hours gives 1 and continues.
                    final long daysSinceLastNotification = TimeUnit.DAYS.convert(now.minus(lastNotificationMillis).getMillis(), TimeUnit.MILLISECONDS);
                    if (daysSinceLastNotification < 1) {
                        // No point showing more than 1 notification / day
                        return;
                    }
                }
                // The timestamp is written before the notification is built, so this attempt
                // counts as the day's notification from this point on.
                sp.edit().putLong("PREF_LAST_RESTRICTION_NOTIFICATION", new DateTime().getMillis()).apply();
                final Intent restrictionIntent = getStartMainActivityIntent();
                restrictionIntent.putExtra("EXTRA_BACKGROUND_RESTRICTION", true);
                // Request code RESTRICTION_NOTIFICATION_ID with FLAG_UPDATE_CURRENT: intents that differ only in extras
                // share one PendingIntent, and the newest extras replace the old ones.
                final PendingIntent restrictionPendingIntent = PendingIntent.getActivity(getContext(), RESTRICTION_NOTIFICATION_ID, restrictionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                final int iconId = getWarningIconResId();
                final String appName = getContext().getString(R.string.app_name);
                final String text = String.format(getContext().getString(R.string.trip_recording_suspended_background_restricted), appName);

                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext(), "CMT_WARNING_CHANNEL");
                mBuilder.setSmallIcon(iconId);
                mBuilder.setContentTitle(getContext().getString(R.string.trip_recording_suspended));
                mBuilder.setContentText(text);
                final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(text);
                mBuilder.setStyle(style);
                mBuilder.setContentIntent(restrictionPendingIntent);
                // Tapping opens the main activity and removes the notification; priority 0 is
                // NotificationCompat's default priority.
                mBuilder.setAutoCancel(true);
                mBuilder.setPriority(0);

                final Context context = getContext();
                final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.notify(RESTRICTION_NOTIFICATION_ID, mBuilder.build());
            }
        }
    }

    /**
     * Only BACKGROUND_RESTRICTED is intercepted here, so it never reaches the superclass display
     * path.
     */
    @Override
    public void display(ServiceNotificationType type, Integer integer) {
        switch (type) {
            case BACKGROUND_RESTRICTED:
                displayBackgroundRestrictedNotification();
                break;
            default:
                super.display(type, integer);
        }
    }

    /**
     * Maps each warning type to a NotificationDesc of title, text, channel, icon, a true flag and
     * the SDK's id constant for that type; service_name is the format argument in most texts.
     * Types without a case return null, as does BACKGROUND_RESTRICTED.
     */
    @Override
    public NotificationDesc getDescription(ServiceNotificationType type, Integer additionalInfo) {
        final String serviceName = getContext().getString(R.string.service_name);
        final int iconId = getWarningIconResId();
        switch (type) {

            case GPS: {
                return new NotificationDesc(
                        getContext().getString(R.string.location_service_required),
                        String.format(getContext().getString(R.string.service_requires_gps), serviceName),
                        "CMT_WARNING_CHANNEL", iconId, true, GPS_ENABLED_NOTIFICATION_ID);
            }

            case GPS_PERMISSION: {
                return new NotificationDesc(
                        getContext().getString(R.string.permission_required),
                        getContext().getString(R.string.service_requires_location_permissions, serviceName),
                        "CMT_WARNING_CHANNEL", iconId, true, GPS_PERMISSION_NOTIFICATION_ID);
            }

            case ACTIVITY_RECOGNITION_PERMISSION_MISSING: {
                return new NotificationDesc(
                        getContext().getString(R.string.permission_required),
                        getContext().getString(R.string.service_requires_activity_recognition_permissions, serviceName),
                        "CMT_WARNING_CHANNEL", iconId, true, ACTIVITY_RECOGNITION_PERMISSION_NOTIFICATION_ID);
            }

            case NETLOC: {
                return new NotificationDesc(
                        getContext().getString(R.string.location_service_required),
                        String.format(getContext().getString(R.string.service_requires_netloc), serviceName),
                        "CMT_WARNING_CHANNEL", iconId, true, GOOGLE_LOCATION_ENABLED_NOTIFICATION_ID);
            }

            case GPS_FAILURE: {
                return new NotificationDesc(
                        getContext().getString(R.string.location_service_error_title),
                        getContext().getString(R.string.location_service_error_content),
                        "CMT_WARNING_CHANNEL", iconId, true, GPS_ERROR_NOTIFICATION_ID);
            }

            // additionalInfo is read as minutes and divided by 60 with integer division: 60 to 119
            // give 1 and the singular string, 150 gives "2" with the plural string, and anything
            // under 60 gives "0" with the plural string. Null falls back to the generic standby
            // text, and unlike the other types this one uses the service icon.
            case STANDBY_MODE: {
                String text;
                if (additionalInfo != null) {
                    int hours = additionalInfo / 60;
                    String number = "" + hours;
                    int id = hours == 1 ? R.string.service_notification_standby_for_1_hour : R.string.service_notification_standby_for_x_hours;
                    text = String.format(getContext().getString(id), number);
                } else {
                    text = getContext().getString(R.string.service_notification_standby);
                }
                return new NotificationDesc(
                        serviceName,
                        text,
                        "CMT_WARNING_CHANNEL", getServiceIconResId(), true, STANDBY_MODE_NOTIFICATION_ID);
            }

            case GOOGLE_PLAY_SERVICE: {
                // Null is checked before the comparison so unboxing cannot throw; only a value of
                // 1 selects the suspended title, and anything else, null included, selects the
                // failure title.
                int titleId = additionalInfo != null && additionalInfo == 1
                        ? R.string.google_play_services_title_suspended
                        : R.string.google_play_services_title_failure;
                return new NotificationDesc(
                        getContext().getString(titleId),
                        getContext().getString(R.string.google_play_services_message),
                        "CMT_WARNING_CHANNEL", iconId, true, GOOGLE_PLAY_ENABLED_NOTIFICATION_ID);
            }

            case BTLE_DISABLED: {
                return new NotificationDesc(
                        getContext().getString(R.string.btle_required),
                        String.format(getContext().getString(R.string.service_requires_btle), serviceName),
                        "CMT_WARNING_CHANNEL", iconId, true, BTLE_DISABLED_NOTIFICATION_ID);
            }

            case SUSPENDED_POWER_SAVE: {
                return new NotificationDesc(
                        getContext().getString(R.string.trip_recording_suspended),
                        String.format(getContext().getString(R.string.trip_recording_suspended_power_save), serviceName),
                        "CMT_WARNING_CHANNEL", iconId, true, POWER_SAVE_MODE_ID);
            }

            case SUSPENDED_LOW_BATTERY: {
                return new NotificationDesc(
                        getContext().getString(R.string.trip_recording_suspended),
                        String.format(getContext().getString(R.string.trip_recording_suspended_low_battery), serviceName),
                        "CMT_WARNING_CHANNEL", iconId, true, LOW_BATTERY_MODE_ID);
            }

            // Returns null for this type; its notification is built in
            // displayBackgroundRestrictedNotification.
            case BACKGROUND_RESTRICTED:
                // This is handled in the display method above
                CLog.w("ServiceNotificationReceiver", "Received BACKGROUND_RESTRICTED warning", null);
                return null;
            default: {
                return null;
            }
        }
    }

    @Override
    public PendingIntent getPendingIntent(ServiceNotificationType type) {
        // On the Android 11 path, taps on the two permission warnings open the main activity
        // instead of the superclass target; request code 0 with FLAG_UPDATE_CURRENT means both
        // types share one PendingIntent.
        if (getContext() != null && Utils.useAndroid11() && (type == ServiceNotificationType.GPS_PERMISSION || type == ServiceNotificationType.ACTIVITY_RECOGNITION_PERMISSION_MISSING)) {
            return PendingIntent
                    .getActivity(getContext(), 0, getStartMainActivityIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return super.getPendingIntent(type);
    }

    /**
     * Used only by the standby notification; every other warning uses getWarningIconResId.
     */
    public int getServiceIconResId() {
        // Lollipop and later get a different drawable than older releases.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                R.drawable.noti_bar_lollipop : R.drawable.noti_bar_4;
    }

    @Override
    public Intent getStartMainActivityIntent() {
        // The action is this package's name plus ".action.START_MAIN_ACTIVITY", so it follows the
        // running application id; SINGLE_TOP reuses the activity when it is already on top.
        Intent i = new Intent(getContext().getPackageName() + ".action.START_MAIN_ACTIVITY");
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    public int getWarningIconResId() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                R.drawable.ic_warning_white_48dp : R.drawable.service_warning;
    }

    public void vibrate() {
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates once for 1500 milliseconds.
        v.vibrate(1500);
    }

}
