package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.TaskStackBuilder;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;

import java.util.Map;

public class PushNotificationActionReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_NOTIFICATION_DISMISSED = "com.talvario.action.PUSH_NOTIFICATION_DISMISSED";
    public static final String ACTION_PUSH_NOTIFICATION_OPENED = "com.talvario.action.PUSH_NOTIFICATION_OPENED";
    public static final String TARGET_URL_KEY = "TARGET_URL_KEY";
    public static final String BUNDLE_EXTRA_KEY = "BUNDLE_EXTRA_KEY";

    @Override
    public void onReceive(Context receiverContext, Intent intent) {

        // The application context outlives this receiver and is used for the activity starts
        // below.
        Context context = receiverContext.getApplicationContext();
        Sdk.init(context, "PushNotificationActionReceiver", intent);

        CLog.v("PushNotificationActionReceiver", "on receive");
        Map<String, String> eventTuple = NotificationUtils.getMessageIdFromIntent(intent);
        if (eventTuple != null) {
            DeviceEvent deviceEvent;
            // Any action other than dismissed is recorded as opened.
            if (intent.getAction().equals(ACTION_PUSH_NOTIFICATION_DISMISSED)) {
                deviceEvent = DeviceEvent.PUSH_NOTIFICATION_DISMISSED;
            } else {
                deviceEvent = DeviceEvent.PUSH_NOTIFICATION_OPENED;
            }
            DeviceEventsManager eventsManager = DeviceEventsManager.getInstance(context);
            DeviceEventTuple event = new DeviceEventTuple(deviceEvent, NotificationUtils.getObjectMapFromMessageId(eventTuple));
            eventsManager.record(event);
        }
        // A dismissal only records the event; no activity is started.
        if (intent.getAction().equals(ACTION_PUSH_NOTIFICATION_DISMISSED)) {
            return;
        }

        if(intent.hasExtra(TARGET_URL_KEY)) {
            String targetUrl = intent.getStringExtra(TARGET_URL_KEY);
            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK.
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent1);
        } else {

            InternalConfiguration config = InternalConfiguration.get(context);
            ComponentName cn = config.getComponentName(AppConfiguration.pushNotificationActivityName);
            CLog.d("PushNotificationActionReceiver", cn.toString());
            Intent intent1 = new Intent();
            intent1.setComponent(cn);
            Bundle extras = intent.getBundleExtra(BUNDLE_EXTRA_KEY);
            if (extras != null) {
                intent1.putExtras(extras);
            }
            // Start the activity together with its parent stack
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Parents are added first so Back from the target leads through its declared
            // parent activities; the target ends up on top of the built stack.
            stackBuilder.addNextIntentWithParentStack(intent1);
            stackBuilder.startActivities();
        }
    }

}
