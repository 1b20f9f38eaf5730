package com.talvario.sdk;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Shows push messages as notifications. Taps and dismissals go to PushNotificationActionReceiver,
 * which records them and opens the target.
 */
public abstract class NotificationHelper {
    public static final String CHANNEL_ID = "cmt_push_notifications";
    public final Context context;

    public NotificationHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The activity a tapped notification opens. */
    public abstract Class<? extends Activity> getMainActivityClass();

    public String getNotificationChannelId() {
        return CHANNEL_ID;
    }

    public int getSmallIcon() {
        return context.getApplicationInfo().icon;
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void postNotification(PushMessage msg, Bitmap largeIcon) {
        NotificationManager nm = getNotificationManager();
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(getNotificationChannelId()) == null) {
            nm.createNotificationChannel(new NotificationChannel(getNotificationChannelId(),
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Bundle extras = new Bundle();
        extras.putInt(PushMessage.NOTIFICATION_TARGET_FRIEND_ID, msg.targetFriendId);
        if ("FBCONNECT".equals(msg.targetView)) {
            extras.putBoolean(PushMessage.NOTIFICATIION_OPEN_FB_DIALOG, true);
        }
        if (msg.targetView != null) {
            extras.putString("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION", msg.targetView);
        }
        Intent open = new Intent(context, PushNotificationActionReceiver.class)
                .setAction(PushNotificationActionReceiver.ACTION_PUSH_NOTIFICATION_OPENED)
                .putExtra(PushNotificationActionReceiver.BUNDLE_EXTRA_KEY, extras);
        Intent dismiss = new Intent(context, PushNotificationActionReceiver.class)
                .setAction(PushNotificationActionReceiver.ACTION_PUSH_NOTIFICATION_DISMISSED);
        if (msg.targetUrl != null) {
            open.putExtra(PushNotificationActionReceiver.TARGET_URL_KEY, msg.targetUrl);
        }
        if (msg.messageId != null) {
            Serializable id = new HashMap<>(msg.messageId);
            open.putExtra(NotificationUtils.EXTRA_MESSAGE_ID, id);
            dismiss.putExtra(NotificationUtils.EXTRA_MESSAGE_ID, id);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getNotificationChannelId())
                .setSmallIcon(getSmallIcon())
                .setContentTitle(title)
                .setContentText(msg.customText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg.customText))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, msg.noteId, open, flags))
                .setDeleteIntent(PendingIntent.getBroadcast(context, msg.noteId + 1, dismiss, flags));
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        nm.notify(msg.noteId, builder.build());
    }

    /** The informational notes are stale once the user has the app in front. */
    public void cancelNotificationsOnAppForegrounding() {
        NotificationManager nm = getNotificationManager();
        for (int id : PushMessage.INFO_NOTE_LIST) {
            nm.cancel(id);
        }
    }
}
