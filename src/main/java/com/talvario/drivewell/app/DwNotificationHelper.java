package com.talvario.drivewell.app;

import android.app.Activity;
import android.content.Context;

import com.talvario.sdk.NotificationHelper;

/**
 * Notification helper of the app: notifications open DwApp on the app's channel.
 */
public class DwNotificationHelper extends NotificationHelper {
    public static final String NOTIFICATION_CHANNEL_ID = "DW_NOTIFICATION_CHANNEL";

    public DwNotificationHelper(Context context) {
        super(context);
    }

    public static String fetchNotificationChannelId() {
        return NOTIFICATION_CHANNEL_ID;
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return DwApp.class;
    }
}
