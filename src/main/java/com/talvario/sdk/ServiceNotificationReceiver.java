/*
 * Turns broadcasts that name a warning type into posted or cancelled system notifications.
 * onReceive first fills the shared context, configuration and notifier fields from the application
 * context. It then reads the type, an optional integer and a display flag from the extras, and
 * calls display or cancel. display filters some cases out and asks the subclass for a
 * NotificationDesc through getDescription. It also skips a type whose mapped id is already
 * showing, and posts with a tap intent chosen by getPendingIntent; display and cancel need those
 * fields set first, as onReceive does.
 */
package com.talvario.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.PermissionUtils;

import app.text.TextHelper;

import java.util.List;

public abstract class ServiceNotificationReceiver extends BroadcastReceiver {
    public static final String CMT_WARNING_CHANNEL = "CMT_WARNING_CHANNEL";
    public static final String TAG = "ServiceNotificationReceiver";
    public Context context;
    public Configuration configuration;
    public NotificationManagerCompat notifier;
    /**
     * These ids repeat the numbers getNotificationId returns, e.g. GPS maps to 19031, the value of
     * GPS_ENABLED_NOTIFICATION_ID; changing one without the other breaks cancel and the duplicate
     * check, and constants such as GPS_ERROR_NOTIFICATION_ID have no case in that mapping.
     */
    public final int GOOGLE_LOCATION_ENABLED_NOTIFICATION_ID = 19030;
    public final int GPS_ENABLED_NOTIFICATION_ID = 19031;
    public final int GOOGLE_PLAY_ENABLED_NOTIFICATION_ID = 19032;
    public final int INACTIVE_BTLE_TAG_FOUND_ID = 19033;
    public final int BTLE_TAG_IMPACT_ALERT_ID = 19034;
    public final int BTLE_DISABLED_NOTIFICATION_ID = 19035;
    public final int GPS_ERROR_NOTIFICATION_ID = 19036;
    public final int PANIC_BUTTON_NOTIFICATION_ID = 19037;
    public final int GPS_PERMISSION_NOTIFICATION_ID = 19038;
    public final int SVR_NOTIFICATION_ID = 19039;
    public final int STANDBY_MODE_NOTIFICATION_ID = 19040;
    public final int ACCEL_ERROR_NOTIFICATION_ID = 19043;
    public final int GYRO_ERROR_NOTIFICATION_ID = 19044;
    public final int POWER_SAVE_MODE_ID = 19045;
    public final int LOW_BATTERY_MODE_ID = 19046;
    public final int BACKGROUND_RESTRICTED_ID = 19057;
    public final int ACTIVITY_RECOGNITION_PERMISSION_NOTIFICATION_ID = 19058;

    // Maps a warning type to its notification id; 0 means the type has no fixed id.
    private int getNotificationId(ServiceNotificationType warningType) {
        switch (warningType) {
            case NETLOC:
                return 19030;
            case GPS:
                return 19031;
            case GOOGLE_PLAY_SERVICE:
                return 19032;
            case BTLE_DISABLED:
                return 19035;
            case BTLE_TAG_IMPACT_ALERT:
                return 19034;
            case PANIC_BUTTON:
                return 19037;
            case GPS_PERMISSION:
                return 19038;
            case STANDBY_MODE:
                return 19040;
            case SUSPENDED_POWER_SAVE:
                return 19045;
            case SUSPENDED_LOW_BATTERY:
                return 19046;
            case BACKGROUND_RESTRICTED:
                return 19057;
            case ACTIVITY_RECOGNITION_PERMISSION_MISSING:
                return 19058;
            // Any type without its own case lands here, so cancel does nothing for it and
            // display's duplicate check looks for active notifications with id 0.
            default:
                return 0;
        }
    }

    /**
     * Only types with a positive mapped id can be removed; the lookup result, not the id the
     * subclass posted with, decides which notification goes away.
     */
    public void cancel(ServiceNotificationType warningType) {
        int id = getNotificationId(warningType);
        CLog.v(TAG, "cancelling " + warningType + " id=" + id);
        if (id > 0) {
            this.notifier.cancel(id);
            int i = Build.VERSION.SDK_INT;
        }
    }

    /**
     * Subclass-built description of one notification whose fields display copies into the builder;
     * actions and priority are left mutable so a subclass can set them after construction,
     * priority starts at 0, and a null actions list adds no buttons.
     */
    public class NotificationDesc {
        public List<NotificationCompat.Action> actions;
        public final String channel;
        public final String content;
        public final int icon;
        /**
         * Id used when posting; it should equal getNotificationId for the same type, otherwise
         * cancel and the already-showing check miss the posted notification.
         */
        public final int id;
        public final boolean isAutoCancel;
        public int priority = 0;
        public final String title;

        public NotificationDesc(String title, String content, String channel, int icon, boolean isAutoCancel, int id) {
            this.title = title;
            this.content = content;
            this.channel = channel;
            this.icon = icon;
            this.isAutoCancel = isAutoCancel;
            this.id = id;
        }
    }

    /**
     * Returning null makes display drop the warning without posting anything; num is the integer
     * from the broadcast extras, or null when the extra was absent.
     */
    public abstract NotificationDesc getDescription(ServiceNotificationType warningType, Integer num);

    /**
     * Used as the tap target for the main-activity types and for every type without its own case
     * in getPendingIntent.
     */
    public abstract Intent getStartMainActivityIntent();

    public Configuration getConfiguration() {
        return this.configuration;
    }

    public void display(ServiceNotificationType warningType, Integer intArg) {
        LocationManager locationManager = (LocationManager) this.context.getSystemService("location");
        // NETLOC warnings are suppressed whenever PermissionUtils.canGpsBeUsed reports false for
        // this context.
        if (warningType == ServiceNotificationType.NETLOC && !PermissionUtils.canGpsBeUsed(this.context)) {
            return;
        }
        // Power-save and low-battery suspension warnings are skipped while CmtService reports it
        // is running.
        if ((warningType == ServiceNotificationType.SUSPENDED_POWER_SAVE || warningType == ServiceNotificationType.SUSPENDED_LOW_BATTERY) && CmtService.isRunning()) {
            CLog.i(TAG, null, TextHelper.concatObjectSuffix("Not displaying ", warningType, " because service is running"), null);
            return;
        }
        NotificationDesc desc = getDescription(warningType, intArg);
        if (desc == null) {
            CLog.i(TAG, null, TextHelper.concatObjectPair("dropping display type=", warningType, " code=", intArg), null);
            return;
        }
        NotificationManager nmgr = (NotificationManager) this.context.getSystemService("notification");
        // Stops a repeated broadcast from reposting: if a GPS warning with id 19031 from this
        // package is active, a second GPS display returns here before building anything.
        StatusBarNotification[] sbns = nmgr.getActiveNotifications();
        if (sbns != null && sbns.length > 0) {
            String packageName = this.context.getPackageName();
            int id = getNotificationId(warningType);
            int length = sbns.length;
            for (int i = 0; i < length; i++) {
                StatusBarNotification sbn = sbns[i];
                if (packageName.equals(sbn.getPackageName()) && sbn.getId() == id) {
                    TextHelper.logInfoPair("Already displaying notification ", warningType, TAG, null, null);
                    return;
                }
            }
        }
        PendingIntent pi = getPendingIntent(warningType);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, desc.channel);
        builder.setSmallIcon(desc.icon);
        builder.setContentTitle(desc.title);
        builder.setContentText(desc.content);
        // The content is set twice so the collapsed view shows one line and the expanded big-text
        // view shows all of it.
        NotificationCompat.BigTextStyle styleBigText = new NotificationCompat.BigTextStyle();
        styleBigText.bigText(desc.content);
        builder.setStyle(styleBigText);
        builder.setAutoCancel(desc.isAutoCancel);
        builder.setPriority(desc.priority);
        // A null intent, such as GPS_PERMISSION when full permissions are already granted, leaves
        // the notification with no tap action.
        if (pi != null) {
            builder.setContentIntent(pi);
        }
        // Null entries in the subclass's actions list are skipped rather than handed to the
        // builder.
        if (desc.actions != null) {
            for (NotificationCompat.Action action : desc.actions) {
                if (action != null) {
                    builder.addAction(action);
                }
            }
        }
        CLog.i(TAG, null, TextHelper.buildWithObject("display type=", warningType, " id=").append(desc.id).toString(), null);
        Notification notification = builder.build();
        // Posts under desc.id; the mapped id from getNotificationId is used only for the duplicate
        // check and for cancel.
        this.notifier.notify(desc.id, notification);
    }

    /**
     * Chooses the screen a tap opens for each type and returns null only when that choice is null;
     * every type shares request code 0.
     */
    public PendingIntent getPendingIntent(ServiceNotificationType type) {
        Intent intent;
        switch (type) {
            case NETLOC:
            case GPS:
                intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                break;
            case GOOGLE_PLAY_SERVICE:
                // Opens the store listing for the package named in the URI.
                intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.google.android.gms"));
                break;
            case BTLE_DISABLED:
                intent = new Intent(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
                break;
            case BTLE_TAG_IMPACT_ALERT:
                intent = getStartMainActivityIntent();
                break;
            case PANIC_BUTTON:
                intent = getStartMainActivityIntent();
                break;
            case GPS_PERMISSION:
                // Only when full GPS permissions are missing does a tap open this app's settings
                // page; otherwise the intent is null and the notification has no tap target.
                intent = !PermissionUtils.hasFullGpsPermissions(getContext()) ? SleepySamsungHelper.get(this.context).getAppSettingsIntent() : null;
                break;
            case STANDBY_MODE:
                intent = getStartMainActivityIntent();
                break;
            case SUSPENDED_POWER_SAVE:
                // Goes through SleepySamsungHelper, which falls back to the standard battery saver
                // settings when its preferred screen does not resolve.
                intent = SleepySamsungHelper.get(this.context).getBatterySettingsIntent();
                break;
            case SUSPENDED_LOW_BATTERY:
                intent = SleepySamsungHelper.get(this.context).getBatterySettingsIntent();
                break;
            case BACKGROUND_RESTRICTED:
                int i = Build.VERSION.SDK_INT;
                intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                break;
            case ACTIVITY_RECOGNITION_PERMISSION_MISSING:
                intent = SleepySamsungHelper.get(this.context).getAppSettingsIntent();
                break;
            default:
                intent = getStartMainActivityIntent();
                break;
        }
        if (intent == null) {
            return null;
        }
        CLog.v(TAG, "set pending intent");
        return PendingIntent.getActivity(this.context, 0, intent, 134217728);
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        Sdk.init(context, TAG, intent);
        this.context = context.getApplicationContext();
        this.configuration = AppConfiguration.getConfiguration(this.context);
        this.notifier = NotificationManagerCompat.from(this.context);
        Bundle extras = intent.getExtras();
        CLog.v(TAG, "onReceive");
        // Extras must be present; the type is read back as a Parcelable from the sender's extra.
        ServiceNotificationType warningType = (ServiceNotificationType) extras.getParcelable("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE");
        Integer intArg = null;
        // containsKey keeps an absent integer as null, since getInt alone would turn a missing key
        // into 0.
        if (extras.containsKey("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA")) {
            intArg = extras.getInt("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA");
        }
        // A missing display flag reads as false, so such a broadcast cancels the type.
        boolean display = extras.getBoolean("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY");
        if (display) {
            display(warningType, intArg);
        } else {
            cancel(warningType);
        }
        CLog.v(TAG, "onReceive display=" + display + " type=" + warningType);
    }

    public Context getContext() {
        return this.context;
    }
}
