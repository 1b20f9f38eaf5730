/*
 * Plain holder for one push notification: target view, URL, custom text, target friend ID, note ID
 * and message-ID map. It also defines note ID constants and intent key strings for notifications.
 */
package com.talvario.sdk;

import java.util.Map;

public class PushMessage {

    public static final int NOTE_ID_FRIEND_REQUESTS = 45012;
    public static final int NOTE_ID_NEW_FRIENDS = 45014;
    public static final int NOTE_ID_NEW_RESULTS = 45015;
    public static final int NOTE_ID_NEW_ACHIEVEMENTS = 45016;
    public static final int NOTE_ID_FB_CONNECT = 45017;

    /**
     * Holds four of the five note IDs; NOTE_ID_FB_CONNECT is not in the list.
     */
    public static final int[] INFO_NOTE_LIST = new int[]{NOTE_ID_FRIEND_REQUESTS, NOTE_ID_NEW_FRIENDS,
            NOTE_ID_NEW_RESULTS, NOTE_ID_NEW_ACHIEVEMENTS};

    public static final String NOTIFICATIION_OPEN_FB_DIALOG = "com.talvario.drivewell.NOTIFICATION_OPEN_FB_DIALOG";
    public static final String NOTIFICATION_TARGET_FRIEND_ID = "com.talvario.drivewell.NOTIFICATION_TARGET_FRIEND_ID";

    public final String targetView;
    public final String targetUrl;
    public final String customText;
    public final int targetFriendId;
    /**
     * noteId and messageId are not final, unlike the other fields, so they can change after
     * construction.
     */
    public int noteId;

    public Map<String, String> messageId;

    public PushMessage(String targetView, String targetUrl, String customText, int targetFriendId, int noteId, Map<String, String> messageId) {
        this.targetView = targetView;
        this.targetUrl = targetUrl;
        this.customText = customText;
        this.targetFriendId = targetFriendId;
        this.noteId = noteId;
        this.messageId = messageId;
    }

    /**
     * messageId is left out of the string.
     */
    @Override
    public String toString() {
        return "PushMessage [targetView=" + targetView + ", targetUrl="
                + targetUrl + ", customText=" + customText + ", targetFriendId=" + targetFriendId + ", noteId="
                + noteId + "]";
    }
}
