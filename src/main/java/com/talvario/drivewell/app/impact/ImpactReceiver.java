package com.talvario.drivewell.app.impact;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.BootReceiver;
import com.talvario.drivewell.app.DwApplication;

/**
 * Impact notification and its retry alarm; the alarm goes to BootReceiver as
 * ACTION_RETRY_IMPACT_NOTIFICATION, which re-shows the notification and re-arms it.
 */
public final class ImpactReceiver {
    public static final String ACTION_RETRY_IMPACT_NOTIFICATION = "ACTION_RETRY_IMPACT_NOTIFICATION";
    public static final int IMPACT_NOTIFICATION_ID = 4711;

    private ImpactReceiver() {
    }

    private static PendingIntent retryIntent(Context context) {
        Intent intent = new Intent(context, BootReceiver.class).setAction(ACTION_RETRY_IMPACT_NOTIFICATION);
        return PendingIntent.getBroadcast(context, IMPACT_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void scheduleRetryNotification(Context context) {
        long delay = context.getResources().getInteger(R.integer.impact_retry_interval_minutes) * 60_000L;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, retryIntent(context));
    }

    public static void cancelRetryNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(retryIntent(context));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(IMPACT_NOTIFICATION_ID);
    }

    /** Posts the "impact detected" notification that opens ImpactActivity. */
    public static void showImpactNotification(Context context) {
        Intent intent = new Intent(context, ImpactActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, IMPACT_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DwApplication.WARNING_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_warning_white_48dp)
                .setContentTitle(context.getString(R.string.impact_notification_title))
                .setContentText(context.getString(R.string.impact_notification_text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(IMPACT_NOTIFICATION_ID, builder.build());
    }
}
