/*
 * Builds the foreground-service notifications for the SDK service by choosing text from the
 * service state, then a channel, priority and tap action, while honouring a configurable list of
 * silenced states. The SDK calls getFleetNotification or getNotification with a ServiceState. Both
 * map the state's ordinal to a title and message, then pass them to the five-argument
 * getNotification. That method looks up the state's short name in the silenced list (remote
 * config, or a local resource array as fallback) to decide between the normal builder and the
 * silent channel. For ordinal 12 the first non-start reason replaces the message, and fleet
 * schedules add on-duty or off-duty text with a formatted end time.
 */
package com.talvario.drivewell.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.CmtService;
import com.talvario.sdk.CmtServiceListener;
import com.talvario.sdk.FleetScheduleManager;
import com.talvario.sdk.ServiceUtils;
import com.talvario.sdk.types.FleetSchedule;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.ServiceState;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.joda.time.Hours;
import org.joda.time.LocalDateTime;

/**
 * Extends the SDK listener; every resource, config and schedule lookup here goes through the
 * inherited cmtService field set by the superclass constructor.
 */
public class DwServiceListener extends CmtServiceListener {
    public static final String TAG="DwServiceListener";

    /**
     * Ids for the two permission notifications; getNotification uses an id only as a PendingIntent
     * request code, and only when an intent is also passed.
     */
    public final int GPS_PERMISSION_NOTIFICATION_ID = 19031;
    public final int ACTIVITY_RECOGNITION_PERMISSION_NOTIFICATION_ID = 19058;

    public DwServiceListener(CmtService cmtService) {
        super(cmtService);
    }

    @Override
    public String getNotificationChannelId(Context context) {
        return DwNotificationHelper.fetchNotificationChannelId();
    }

    @Override
    public CharSequence getNotificationChannelName(Context context) {
        return context.getResources().getString(R.string.service_channel_name);
    }

    @Override
    public String getNotificationChannelDescription(Context context) {
        return context.getResources().getString(R.string.service_channel_description);
    }

    @Override
    public NotificationChannel getNotificationChannel(Context context) {
        String id = getNotificationChannelId(context);
        CharSequence name = getNotificationChannelName(context);
        // Importance is DEFAULT when the enhanced trip-recording alert config is on and LOW
        // otherwise; NotificationChannel itself exists only from Android O onward.
        int importance = shouldEnhanceChannelImportance(context) ? NotificationManager.IMPORTANCE_DEFAULT :
                NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(getNotificationChannelDescription(context));
        return channel;
    }

    /**
     * Asks ConfigUtils for the flag using a key read from resources plus a bool resource; a null
     * answer counts as disabled.
     */
    private boolean shouldEnhanceChannelImportance(Context context) {
        String configKey = context.getResources().getString(R.string.mobile_config_enable_trip_recording_alert);
        Boolean configEnabled = ConfigUtils.isConfigEnabled(
                context, configKey, R.bool.enableEnhancedTripRecordingAlert);
        return configEnabled == null ? false : configEnabled.booleanValue();
    }

    @Override
    public int getNotificationId() {
        // The id is stored as a string resource and parsed on every call, so a non-numeric value
        // throws NumberFormatException here.
        String fromResources = getResourceString(R.string.notification_id);
        return Integer.parseInt(fromResources);
    }

    public int getNotificationIcon() {
        boolean isLollipopPlus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return isLollipopPlus ? R.drawable.noti_bar_lollipop : R.drawable.noti_bar_4;
    }

    @Override
    public void onStateChanged(ServiceState state) {
        // Lets the base listener process the change before logging it.
        super.onStateChanged(state);
        CLog.v(TAG, "onStateChanged " + state);
    }

    /**
     * Gets fleet notification instance based on service state.
     * This version currently sets the text of a notification.
     *
     * @param state The service state; determines which text is displayed inside the notification
     * @return The notification instance
     */
    @Override
    public Notification getFleetNotification(ServiceState state) {
        // Waiting-for-trip text is the fallback for any ordinal not handled below; the title is
        // the fleet format string filled with the service name.
        String msg = getResourceString(R.string.service_notification_waiting_for_trip);
        String title = String.format(getResourceString(R.string.service_name_fleet), getResourceString(R.string.service_name));
        int notifId = 0;

        switch (state.ordinal()) {
            case 12:
                msg = getResourceString(R.string.service_notification_idle);
                List<NonStartReasons> nonStartReasons = ServiceUtils.getNonStartReasons(cmtService);
                // The size is taken before BT_DISABLED is removed, so the error log fires only
                // when the SDK reported no reasons at all; a list holding only BT_DISABLED quietly
                // ends with the idle text.
                int numNonStartReasons = nonStartReasons.size();
                nonStartReasons.remove(NonStartReasons.BT_DISABLED); // bt disabled is not reported to the user
                if (!nonStartReasons.isEmpty()) {
                    // Returns early through the three-argument overload, which passes a null
                    // intent and id 0.
                    return getNotification(title, getNonStartReasonText(nonStartReasons), state);
                } else {
                    if(numNonStartReasons == 0) {
                        CLog.e(TAG, "Received " + state + " but nonStartReasons was empty");
                    }
                }
                break;
            case 1:
            case 8:
                FleetScheduleManager scheduleManager = FleetScheduleManager.get(cmtService);
                FleetSchedule schedule = scheduleManager.getSchedule();
                // With an end time, inStandby picks the off-duty text and otherwise the on-duty
                // text, both showing the formatted end time; a schedule whose endTime is null
                // keeps the waiting-for-trip text.
                if(schedule != null && schedule.endTime != null) {
                    CLog.v(TAG, "fleet waiting for trip: " + schedule);
                    if(schedule.inStandby)
                        msg = String.format(getResourceString(R.string.service_notification_fleet_off_duty), getFormattedTime(schedule.endTime));
                    else
                        msg = String.format(getResourceString(R.string.service_notification_fleet_on_duty), getFormattedTime(schedule.endTime));
                }
                // No schedule at all means permanently on duty, overriding the default message.
                if(schedule == null) {
                    msg = cmtService.getString(R.string.service_notification_fleet_on_duty_permanent);
                    CLog.v(TAG, "fleet waiting for trip, no schedule");
                }    
                break;
            case 9:
                msg = getResourceString(R.string.service_notification_recording);
                break;

            // Permission revoked
            case 3:
                msg = getResourceString(R.string.service_notification_degraded_location_permission);
                // The permission cases tag the notification with their own id; since the intent is
                // null below, the tap still opens the main activity.
                notifId = GPS_PERMISSION_NOTIFICATION_ID;
                break;
            case 4:
                msg = getResourceString(R.string.service_notification_degraded_activity_recognition_permission);
                notifId = ACTIVITY_RECOGNITION_PERMISSION_NOTIFICATION_ID;
                break;
        }
        return getNotification(title, msg, null, notifId, state);
    }

    /**
     * Gets notification instance based on service state.
     * This version currently sets the text of a notification.
     *
     * @param state The service state; determines which text is displayed inside the notification
     * @return The notification instance
     */
    @Override
    public Notification getNotification(ServiceState state) {
        String msg;
        int notifId = 0;

        // Ordinal 1 shows idle text, 9 and 11 both show recording text, 3 and 4 show the
        // permission texts, and every other ordinal falls to the default.
        switch (state.ordinal()) {
            case 1:
                msg = getResourceString(R.string.service_notification_idle);
                break;
            case 12:
                msg = getResourceString(R.string.service_notification_idle);
                List<NonStartReasons> nonStartReasons = ServiceUtils.getNonStartReasons(cmtService);
                // Unlike the fleet variant, BT_DISABLED is kept in the list here, and any empty
                // list logs an error and keeps the idle text.
                if (!nonStartReasons.isEmpty()) {
                    // The non-start message uses the app name as title instead of the service name
                    // used below.
                    return getNotification(getResourceString(R.string.app_name), getNonStartReasonText(nonStartReasons), state);
                }else{
                    CLog.e(TAG, "Received " + state + " but nonStartReasons was empty");
                }
                break;
            case 9:
                msg = getResourceString(R.string.service_notification_recording);
                break;
            case 11:
                msg = getResourceString(R.string.service_notification_recording);
                break;
            // Permission revoked
            case 3:
                msg = getResourceString(R.string.service_notification_degraded_location_permission);
                notifId = GPS_PERMISSION_NOTIFICATION_ID;
                break;
            case 4:
                msg = getResourceString(R.string.service_notification_degraded_activity_recognition_permission);
                notifId = ACTIVITY_RECOGNITION_PERMISSION_NOTIFICATION_ID;
                break;
            default:
                msg = getResourceString(R.string.service_notification_waiting_for_trip);
                break;
        }
        String title = getResourceString(R.string.service_name);
        return getNotification(title, msg, null, notifId, state);
    }

    /**
     * Gets the text message describing why the service does not start.
     *
     * @return The text for the first non-start reason.
     */
    private String getNonStartReasonText(List<NonStartReasons> nonStartReasons) {
        String text;

        // Only the first reason is shown to the user
        switch (nonStartReasons.get(0).ordinal()) {
            case 0:
                text = getResourceString(R.string.service_notification_no_auth);
                break;
            case 1:
                text = getResourceString(R.string.service_notification_suspended_airplane_mode);
                break;
            case 2:
                text = getResourceString(R.string.service_notification_invalid_country);
                break;
            case 3:
                text = getResourceString(R.string.service_notification_user_before_start_recording_date);
                break;
            case 4:
                text = getResourceString(R.string.service_notification_user_after_expired_date);
                break;
            case 5:
                text = getResourceString(R.string.service_notification_remote_drive_detector);
                break;
            case 6:
                text = getResourceString(R.string.service_notification_user_drive_detection);
                break;
            case 8:
                text = getResourceString(R.string.service_notification_standby_enabled);
                break;
            case 10:
                text = getResourceString(R.string.service_notification_low_battery);
                break;
            case 12:
                text = getResourceString(R.string.service_notification_background_restriction);
                break;
            default:
                text = nonStartReasons.toString();
                break;
        }
        return text;
    }

    /**
     * Gets the short name of a state, as used in the list of silenced notifications.
     *
     * @param state current state of service.
     * @return The short name of the state.
     */
    private String getShortName(ServiceState state) {
        // These names are what the silenced list holds; every other ordinal, including the
        // permission states 3 and 4, maps to "waiting".
        switch (state.ordinal()) {
            case 1:                  return "idle";
            case 12:                 return "suspended";
            case 9:                  return "recording";
            case 11:                 return "impact";
        }

        return "waiting";
    }

    /**
     * Checks whether notifications for the given state are silenced.
     *
     * @param state given current state of service
     */
    private boolean isNotificationSilenced(ServiceState state) {
        List<String> silencedNotifications = getSilencedNotifications();
        String shortName = getShortName(state);
        // Example: a state with ordinal 9 gives "recording", so the notification is silenced only
        // if the list contains that exact string.
        return silencedNotifications.contains(shortName);
    }

    private List<String> getSilencedNotifications() {
        // Read on every notification build, so a config change takes effect at the next state
        // update.
        List<String> silencedNotifications = ConfigUtils.getSingleKeyList(cmtService, String.class,
                R.string.mobile_config_key_silenced_notifications,
                R.string.mobile_config_sub_key_notifications);

        // A null or empty remote list falls back to the resource array, which is copied into an
        // ArrayList because Arrays.asList returns a fixed-size list.
        if((silencedNotifications == null) || (silencedNotifications.isEmpty())) {
            CLog.d(TAG,"Found null/empty list of silenced Android notifications; falling back to local list");
            String[] localSilencedNotifications = cmtService.getResources().getStringArray(R.array.default_silenced_notifications);
            silencedNotifications = new ArrayList<>(Arrays.asList(localSilencedNotifications));
        }

        return silencedNotifications;
    }

    public String getResourceString(int res_id) {
        return cmtService.getString(res_id);
    }

    private Notification getNotification(String title, String msg, ServiceState state) {
        return getNotification(title, msg, null, 0, state);
    }

    private Notification getNotification(String title, String msg, Intent intent, int id, ServiceState state) {
        // Every notification goes through here, so the silenced check applies to both fleet and
        // regular notifications.
        boolean shouldAlertUser = !isNotificationSilenced(state);
        CLog.d(TAG, String.format("getNotification | shouldAlertUser: %b for state shortname '%s'", shouldAlertUser, getShortName(state)));

        NotificationCompat.Builder b = getBuilder(shouldAlertUser);

        b.setContentTitle(title);
        b.setContentText(msg);

        int resId = getNotificationIcon();
        b.setSmallIcon(resId);

        // silenced notifications get the lowest priority and alert only once
        int priority = 0;
        if (!shouldAlertUser) {
            priority = Notification.PRIORITY_MIN;
        }
        else {
            // Unsilenced notifications get PRIORITY_MAX and onlyAlertOnce false, so each rebuild
            // may alert again.
            priority = Notification.PRIORITY_MAX;
        }
        b.setPriority(priority);
        b.setOnlyAlertOnce(!shouldAlertUser);

        // Big-text style lets the full message show when the notification is expanded instead of
        // one truncated line.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(msg);
        b.setStyle(style);

        // Without an explicit intent a tap opens the main activity; otherwise the given intent is
        // launched with id as its request code.
        if (intent == null) {
            b.setContentIntent(getNotificationStartIntent());
        } else {
            b.setContentIntent(getPendingIntent(intent, id));
        }

        return b.build();
    }

    private NotificationCompat.Builder getBuilder(boolean shouldAlertUser) {
        // The unsilenced builder comes from the inherited getNotificationBuilder; silenced ones
        // are built directly on the "CMT_SILENCE_CHANNEL" channel id.
        return shouldAlertUser ? getNotificationBuilder() : new NotificationCompat.Builder(cmtService, "CMT_SILENCE_CHANNEL");
    }

    private PendingIntent getNotificationStartIntent() {
        // The action is derived from the package name, so it resolves to this app's activity.
        // Request code 0 with FLAG_UPDATE_CURRENT makes every such tap share one PendingIntent,
        // refreshed on each call.
        Intent intent = new Intent(cmtService.getPackageName() + ".action.START_MAIN_ACTIVITY");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.cmtService);
        stackBuilder.addNextIntent(intent);
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getPendingIntent(Intent intent, int id) {
        // Different ids give distinct PendingIntents; equal ids replace each other's extras
        // through FLAG_UPDATE_CURRENT.
        return PendingIntent.getActivity(cmtService, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent getAppPermissionsStartIntent() {
        Intent intent = new Intent();
        // Opens the system app-details settings screen for this package, identified by a
        // "package:" URI.
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", cmtService.getPackageName(), null));
        return intent;
    }

    /**
     * Formats the time as a short time when it is less than 24 hours ago and
     * before noon, otherwise as a short date and time; "-" if there is no time.
     */
    private CharSequence getFormattedTime(Date time) {
        if(time == null)
            return "-";
        LocalDateTime now = new LocalDateTime();
        LocalDateTime temp = new LocalDateTime(time.getTime());
        // Joda's hoursBetween is negative when the time lies in the future, so any future end time
        // passes the under-24 test.
        int hoursAgo = Hours.hoursBetween(temp, now).getHours();
        int morning = temp.hourOfDay().get();

        Date date=new Date(time.getTime());
        // Example: now 15:00 and end 09:30 the same day gives hoursAgo 5 and hour 9, so only the
        // short time is shown. An end at 14:00 has hour 14 and shows the short date and time.
        if(hoursAgo < 24 && morning < 12)
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        else {
            java.text.DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT);
            return df.format(date);
        }
    }

}
