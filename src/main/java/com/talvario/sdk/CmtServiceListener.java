package com.talvario.sdk;

import android.app.Notification;
import android.app.Service;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.talvario.sdk.types.ServiceState;

/**
 * Gives the trip-recording service its foreground notification. Each state change rebuilds the
 * notification (the fleet variant for fleet users) and posts it through startForeground.
 */
public abstract class CmtServiceListener {
    private static final String TAG = "CmtServiceListener";
    /** Channel of the notifications whose state is silenced. */
    public static final String SILENCE_CHANNEL_ID = "CMT_SILENCE_CHANNEL";

    public final CmtService cmtService;
    public ServiceState serviceState;
    private boolean channelsCreated = false;

    public CmtServiceListener(CmtService cmtService) {
        this.cmtService = cmtService;
    }

    public abstract String getNotificationChannelId(Context context);

    public abstract CharSequence getNotificationChannelName(Context context);

    public abstract String getNotificationChannelDescription(Context context);

    public abstract int getNotificationId();

    public abstract Notification getNotification(ServiceState state);

    public Notification getFleetNotification(ServiceState state) {
        return getNotification(state);
    }

    public NotificationChannel getNotificationChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(getNotificationChannelId(context),
                getNotificationChannelName(context), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getNotificationChannelDescription(context));
        return channel;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    /** A builder on the service channel, which is created first when needed. */
    public NotificationCompat.Builder getNotificationBuilder() {
        createChannels();
        return new NotificationCompat.Builder(cmtService, getNotificationChannelId(cmtService));
    }

    public void onStateChanged(ServiceState state) {
        serviceState = state;
        createChannels();
        Notification notification = AppConfiguration.getConfiguration(cmtService).isFleetUser()
                ? getFleetNotification(state) : getNotification(state);
        cmtService.startForeground(getNotificationId(), notification);
    }

    public void onDestroy() {
        CLog.v(TAG, "onDestroy");
        cmtService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        serviceState = null;
    }

    private synchronized void createChannels() {
        if (channelsCreated || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) cmtService.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        manager.createNotificationChannel(getNotificationChannel(cmtService));
        NotificationChannel silent = new NotificationChannel(SILENCE_CHANNEL_ID,
                getNotificationChannelName(cmtService), NotificationManager.IMPORTANCE_MIN);
        silent.setDescription(getNotificationChannelDescription(cmtService));
        manager.createNotificationChannel(silent);
        channelsCreated = true;
    }
}
