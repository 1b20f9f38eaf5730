package com.talvario.sdk;

import android.content.Intent;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Identifies a push message (message id, device, user) for the received/opened/dismissed events.
 */
public class NotificationUtils {
    public static final String MESSAGE_ID_KEY = "message_id";
    public static final String EXTRA_MESSAGE_ID = "com.talvario.EXTRA_MESSAGE_ID";

    /** Null when the push data carries no message id. */
    public static Map<String, String> getMessageIdFromMessageData(Map<String, String> data, String deviceId, long userId) {
        if (data == null || data.get(MESSAGE_ID_KEY) == null) {
            return null;
        }
        Map<String, String> id = new HashMap<>();
        id.put(MESSAGE_ID_KEY, data.get(MESSAGE_ID_KEY));
        id.put("device_id", deviceId);
        id.put("user_id", String.valueOf(userId));
        return id;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getMessageIdFromIntent(Intent intent) {
        Serializable s = intent.getSerializableExtra(EXTRA_MESSAGE_ID);
        return s instanceof Map ? (Map<String, String>) s : null;
    }

    public static Map<String, Object> getObjectMapFromMessageId(Map<String, String> messageId) {
        return new HashMap<String, Object>(messageId);
    }

    public static DeviceEventTuple getDeviceEventTupleFromMessageData(DeviceEvent event, Map<String, String> data, String deviceId, long userId) {
        Map<String, String> id = getMessageIdFromMessageData(data, deviceId, userId);
        return id == null ? null : new DeviceEventTuple(event, getObjectMapFromMessageId(id));
    }
}
