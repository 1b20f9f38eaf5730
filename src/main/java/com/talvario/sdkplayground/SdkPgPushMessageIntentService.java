/*
 * Push-message service that plugs this app's notification helper into the base service. It also
 * logs each incoming message before passing it on to the base handling, and both overrides add
 * only an info log.
 */
package com.talvario.sdkplayground;

import android.content.Context;

import com.talvario.drivewell.app.DwPushMessageIntentService;
import com.talvario.sdk.CLog;
import com.talvario.sdk.NotificationHelper;
import com.google.firebase.messaging.RemoteMessage;

public class SdkPgPushMessageIntentService extends DwPushMessageIntentService {
    public static final String TAG = "SDKPlaygroundPushNotification";

    @Override
    public NotificationHelper getNotificationHelper(Context context) {
        CLog.i(TAG, null, "SDK Playground Push Notification", null);

        return new SdkPgNotificationHelper(context);
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        CLog.i(TAG, null, "Push Message Received", null);
        super.onMessageReceived(remoteMessage);
    }
}
