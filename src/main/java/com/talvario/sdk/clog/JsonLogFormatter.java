/*
 * Serializes a log entry into one JSON line with Gson, using snake_case field names, and keeps
 * lines near 6826 characters. format gathers the message, any stack trace, extras and event data
 * into a JSON line object, then rebuilds it with less data while the result is too long.
 * formatHeader reuses format to emit open and close markers.
 */
package com.talvario.sdk.clog;

import com.talvario.sdk.Clock;
import com.talvario.sdk.internal.types.EventSource;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;

import com.google.gson.GsonBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;

public class JsonLogFormatter implements LogLineFormatter {
    public final Gson gson;

    public JsonLogFormatter() {
        GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        this.gson = builder.create();
    }

    @Override
    public String format(LogEntry entry, DeviceInfo deviceInfo, long fileIndex) {
        String callerPackage = extractCallerPackage(entry.stackElements);
        String message = entry.msg;
        if (entry.throwable != null) {
            StringWriter sw = new StringWriter();
            entry.throwable.printStackTrace(new PrintWriter(sw));
            // The stack trace becomes part of the message, so it can also be cut by the truncation
            // below.
            message += " stack="+sw.toString();
        }
        String extras = entry.extras;
        EventSource eventSource = entry.eventSource;
        JsonEntryEvent event = (eventSource != null)? eventSource.toJsonEntryEvent() : null;
        JsonCLogLine logLine;
        Boolean truncated = null;
        String jsonText = null;
        // At most four builds; each oversize build removes one kind of data, extras first, then
        // message text, then the event, and marks the line truncated.
        for (int attempt=0; attempt < 4; attempt++) {
            logLine = new JsonCLogLine(entry, callerPackage, message, event, extras, deviceInfo, fileIndex, truncated);
            jsonText = gson.toJson(logLine);
            // Negative means the JSON fits. Example: 7000 characters gives 174 to remove; with no
            // extras and a 500-character message, the message is cut to 326 characters for the
            // next build.
            int toTruncate = jsonText.length() - 6826;
            if (toTruncate < 0) {
                break;
            }

            // handle truncation
            int messageLength = (message!= null)? message.length() : 0;

            // always try to truncate something
            truncated = true;
            if (extras != null) {
                // drop extras first
                extras = null;
            } else if (messageLength > 0) {
                // When the overflow is at least the whole message length, the message is dropped
                // entirely.
                if (toTruncate < messageLength) {
                    message = message.substring(0, messageLength-toTruncate);
                } else {
                    message = null;
                }
            } else if (event != null && ! event.wasTruncated) {
                event.truncate(toTruncate);
            }
        }

        String line;
        // Fallback when the builds still do not fit: 6803 characters plus the 23-character marker
        // give exactly 6826.
        if (jsonText.length() > 6826) {
            line = jsonText.substring(0,6803) + "... LOG LINE TRUNCATED\n";
        } else {
            line = jsonText + "\n";
        }
        return line;
    }

    @Override
    public String formatHeader(String tag, LogEntry lastEntry, boolean opening, DeviceInfo deviceInfo, long fileIndex) {
        // Builds a synthetic INFO entry whose message is "open" or "close". Reusing the last
        // entry's user id and stack frames keeps its caller package the same as that entry's.
        // lastEntry must be non-null.
        LogEntry logEntry = new LogEntry(Clock.now(), lastEntry.userId, Thread.currentThread().getId(),
                CLogLevel.INFO, tag, opening ? "open" : "close", null, null, lastEntry.stackElements, null);
        return format(logEntry, deviceInfo, fileIndex);
    }

    /**
     * Example: frames [VMStack, Thread, CLog, CLog, com.app.Foo] give clogIndex 3 and "com.app"; a
     * class without a period gives "", and no CLog frame gives "UNKNOWN".
     */
    public String extractCallerPackage(StackTraceElement[] stackElements) {
        int clogIndex = -1;
        for (int i=0; i<stackElements.length; i++) {
            StackTraceElement element = stackElements[i];
            if (element.getClassName().endsWith("CLog")) {
                clogIndex = i;
            } else if (clogIndex > 0) {
                // stop looking when we have already found clogIndex
                break;
            }
        }
        String callerPackage = "UNKNOWN";
        // guard against no CLog frame, or no frame after it
        if (clogIndex+1 < stackElements.length && clogIndex != -1) {
            String fullname = stackElements[clogIndex + 1].getClassName();
            int periodIndex = fullname.lastIndexOf(".");
            callerPackage = (periodIndex > 0) ? fullname.substring(0, periodIndex) : "";
        }
        return callerPackage;
    }
}
