package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.util.GsonHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.text.TextHelper;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Base FCM service; subclasses supply the notification helper and map target_view values through
 * getTargetView.
 */
public abstract class PushMessageIntentService extends FirebaseMessagingService {

    public static final String TAG = "PushMessageIntentService";

    public static final String COMMAND_NAME_KEY = "name";

    public static final String DATA_KEY = "cmt_command";

    public NotificationHelper notificationHelper;

    // This function handles three different formats of the message:
    // If data has a "cmt_command" field containing a JSON command with a "name", a RemoteAction with that
    // name and the message data as arguments is returned.
    // If data does not have a "cmt_command" field, but the collapse key is not null, it returns the collapse
    // key as name and the message data as arguments.
    // Otherwise null is returned.
    public static RemoteAction buildRemoteAction(RemoteMessage message) {
        if (message.getData().containsKey(DATA_KEY)) {
            String jsonString = message.getData().get(DATA_KEY);
            JsonObject command = GsonHelper.getGson().fromJson(jsonString, JsonObject.class);
            // A command without a name falls through to the final return null, even when a
            // collapse key is also present.
            if (command.get(COMMAND_NAME_KEY) != null) {
                String name = command.get(COMMAND_NAME_KEY).getAsString();
                // Arguments are the same map that holds the cmt_command entry, not the parsed
                // command object.
                Map<String, String> arguments = message.getData();
                return new RemoteAction(name, arguments);
            }
        } else if (message.getCollapseKey() != null) {
            String name = message.getCollapseKey();
            Map<String, String> arguments = message.getData();
            return new RemoteAction(name, arguments);
        }
        return null;
    }

    /**
     * @see com.google.firebase.messaging.FirebaseMessagingService#onMessageReceived(com.google.firebase.messaging.RemoteMessage)
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        CLog.i(TAG, null, String.format("Received new push notification message: collapse key: %1$s, data: %2$s", message.getCollapseKey(), message.getData()), null);
        CoreEnv env = new DefaultCoreEnv(getApplicationContext());
        RemoteAction remoteAction = buildRemoteAction(message);
        // Interpret commands in payload if present
        if (remoteAction != null) {
            // Dispatch remote action
            boolean processed = RemoteActionDispatcher.get(env).processAction(remoteAction);
            // True only means a handler exists and the action was queued; such messages get no
            // notification and no received event.
            if (processed) {
                return;
            }
        }
        // otherwise check whether to show a notification
        Map<String, String> data = message.getData();

        String collapseKey = message.getCollapseKey();
        String targetView = data.get("target_view");
        String targetUrl = data.get("target_url");
        String customText = data.get("custom_text");
        for (String key : data.keySet()) {
            CLog.v(TAG, TextHelper.buildPair(key, " -> ").append(data.get(key)).toString());
        }

        // Ignore messages without any usable content
        if (collapseKey == null && targetView == null && customText == null) {
            CLog.w(TAG, "unexpected message: collapseKey=" + collapseKey + " targetView=" + targetView
                    + " customText= message=" + message, null);
            return;
        }
        // Created on the first message that gets this far, then reused for later messages.
        if (notificationHelper == null) {
            notificationHelper = getNotificationHelper(this);
        }

        // Stays -1 when target_friend_id is absent or not an integer.
        int targetFriendId = parseIntExtra(data, "target_friend_id", -1);
        PushMessage msg = new PushMessage(getTargetView(targetView),
                targetUrl, customText, targetFriendId, 0,
                NotificationUtils.getMessageIdFromMessageData(data, env.getConfiguration().getDeviceID(),
                env.getUserManager().getUserID()));
        CLog.v(TAG, "targetView=" + targetView + " targetUrl=" + targetUrl + " customText=" + customText);
        // Checks run in order, so a known collapse key wins over target_view; only NEW_RESULTS
        // also schedules a fetch.
        if ("NEW_FRIEND_REQUESTS".equals(collapseKey)) {
            msg.noteId = 45012;
        } else if ("NEW_FRIENDS".equals(collapseKey)) {
            msg.noteId = 45014;
        } else if ("NEW_RESULTS".equals(collapseKey)) {
            msg.noteId = 45015;
            FetchNewResultsWorker.schedule(this);
        } else if (targetView != null && targetView.equals("ACHIEVEMENTS")) {
            msg.noteId = 45016;
        } else if (targetView != null && targetView.equals("FBCONNECT")) {
            msg.noteId = 45017;
        } else if (targetView == null && customText == null) { // Didn't hit any of the handled conditions; don't display message
            CLog.w(TAG, "Received a push with content that this app does not know how to handle: targetView=" + targetView
                    + " targetUrl=" + targetUrl + " customText=" + customText, null);
            return;
        }
        CLog.v(TAG, "msg=" + msg);

        // Let RemoteActionDispatcher take care of event tracking
        RemoteActionDispatcher.get(env).processAction(new RemoteAction(RemoteActionDispatcher.RECORD_NOTIFICATION_RECEIVED_EVENT, message.getData()));

        // The received event was only queued to the dispatch thread, so it may be recorded after
        // this notification is posted.
        notificationHelper.postNotification(msg, null);
    }

    /**
     * Dispatches the action carried by the message, if any.
     *
     * @return true if the action was processed, false if it was not recognized
     */
    public boolean processCmtActionFromMessage(RemoteMessage intent) {
        CoreEnv env = new DefaultCoreEnv(getApplicationContext());
        RemoteAction remoteAction = buildRemoteAction(intent);
        if (remoteAction != null) {
            return RemoteActionDispatcher.get(env).processAction(remoteAction);
        }
        return false;
    }

    /**
     * Returns defaultValue when the key is missing, maps to null or holds a non-integer;
     * Integer.parseInt throws NumberFormatException for each of these.
     */
    public int parseIntExtra(Map<String, String> extras, String key, int defaultValue) {
        if (extras.containsKey(key)) {
            try {
                return Integer.parseInt(extras.get(key));
            } catch (NumberFormatException e) {
                CLog.w(TAG, "Failed to parse " + key, null);
            }
        }
        return defaultValue;
    }

    public abstract NotificationHelper getNotificationHelper(Context context);

    public abstract String getTargetView(String targetView);

}
