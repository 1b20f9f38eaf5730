package com.talvario.sdk.internal.types;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/** Whether notifications are allowed, overall and per channel. */
public class NotificationPermissionState {
    public final boolean notificationsEnabled;
    public final List<ChannelState> channels;
    public final Boolean listenerChannelEnabled;

    /** One notification channel as sent to the server. */
    public static class ChannelState {
        public final String id;
        public final int importance;
        public final boolean enabled;

        public ChannelState(String id, int importance) {
            this.id = id;
            this.importance = importance;
            this.enabled = importance != NotificationManager.IMPORTANCE_NONE;
        }

        @Override
        public String toString() {
            return "{id=" + id + ", importance=" + importance + '}';
        }
    }

    public NotificationPermissionState(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
        this.channels = null;
        this.listenerChannelEnabled = null;
    }

    public NotificationPermissionState(boolean notificationsEnabled, List<NotificationChannel> channels, String listenerChannelId) {
        this.notificationsEnabled = notificationsEnabled;
        this.channels = new ArrayList<>();
        Boolean listenerEnabled = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channels != null) {
            for (NotificationChannel c : channels) {
                ChannelState state = new ChannelState(c.getId(), c.getImportance());
                this.channels.add(state);
                if (c.getId().equals(listenerChannelId)) {
                    listenerEnabled = state.enabled;
                }
            }
        }
        this.listenerChannelEnabled = listenerEnabled;
    }

    @Override
    public String toString() {
        return "NotificationPermissionState{enabled=" + notificationsEnabled + ", channels=" + channels
                + ", listenerChannelEnabled=" + listenerChannelEnabled + '}';
    }
}
