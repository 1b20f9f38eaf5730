/*
 * Flattens one LogEntry plus device details into a record of JSON fields, with SerializedName
 * overriding two field names.
 */
package com.talvario.sdk.clog;

import app.text.TextHelper;

import com.talvario.sdk.util.StringUtils;

import com.google.gson.annotations.SerializedName;

public class JsonCLogLine {
    public static final int version = 1;

    public final String time;
    public final String deviceId;
    public final Long shortUserId;
    public final String appVersion;
    public final String libraryVersion;
    public final String osVersion;
    public final String osBuildVersion;
    public final String osType;
    public final CLogLevel level;
    /**
     * Not final, unlike the other fields, so the sequence number can be changed after
     * construction.
     */
    public long logNumber;

    public final String threadId;
    public final String processId;

    /** The log entry's tag, serialized as 'obj_name'. */
    @SerializedName("obj_name")
    public final String tag;
    /** The package string. */
    @SerializedName("package")
    public final String pkg;
    /**
     * Holds the desc argument rather than entry.msg, so the caller decides the message text.
     */
    public final String message;
    public final JsonEntryEvent event;
    public final String extras;
    /**
     * Passed through from the caller and may be null.
     */
    public final Boolean truncated;

    /**
     * Copies device fields from DeviceInfo and per-entry fields from entry, formatting ts as a UTC
     * date-time string.
     */
    public JsonCLogLine(LogEntry entry, String pkg, String desc,
                        JsonEntryEvent event, String extras, DeviceInfo deviceInfo, long logNumber, Boolean truncated) {
        time = StringUtils.formatDateTimeUTC(entry.ts);
        this.deviceId = deviceInfo.deviceId;
        this.shortUserId = entry.userId;
        this.appVersion = deviceInfo.appVersion;
        this.libraryVersion = deviceInfo.libraryVersion;
        this.osVersion = deviceInfo.osVersion;
        this.osBuildVersion = deviceInfo.osBuildVersion;
        this.osType = deviceInfo.osType;
        this.level = entry.level;
        this.logNumber = logNumber;

        // Thread and process ids become strings by appending them to a fresh StringBuilder.
        this.threadId = TextHelper.appendLongString(new StringBuilder(), entry.threadId, "");
        this.processId = TextHelper.appendIntString(new StringBuilder(), deviceInfo.processId, "");
        this.tag = entry.tag;
        this.pkg = pkg;
        this.message = desc;
        this.event = event;
        this.extras = extras;
        this.truncated = truncated;
    }
}
