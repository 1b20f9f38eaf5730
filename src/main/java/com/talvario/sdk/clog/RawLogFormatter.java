/*
 * Formats log entries as single space-separated text lines and builds the plain-text open and
 * close header lines.
 */
package com.talvario.sdk.clog;

import android.os.Build;

import com.talvario.sdk.Clock;
import com.talvario.sdk.internal.types.EventSource;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RawLogFormatter implements LogLineFormatter {

    @Override
    public String format(LogEntry entry, DeviceInfo deviceInfo, long fileIndex) {
        String stacktraceString = "";
        if (entry.throwable != null) {
            StringWriter sw = new StringWriter();
            entry.throwable.printStackTrace(new PrintWriter(sw));
            stacktraceString = "stack="+sw.toString();
        }
        String eventString = "";
        EventSource eventSource = entry.eventSource;
        if (eventSource != null) {
            eventString = "event: " + eventSource.toJsonEntryEvent().toString();
        }
        // Fields are timestamp, level, file index, tag and thread id, then message, event and
        // stack trace, each with a leading space only when non-empty; msg must be non-null.
        String line = entry.ts + " " + entry.level + " " + fileIndex + " " + entry.tag + " "
                + entry.threadId + (entry.msg.length()>0 ? " " : "") + entry.msg
                + (eventString.length()>0 ? " " : "") + eventString + (stacktraceString.length()>0 ? " " : "") + stacktraceString + "\n";
        // A line of 6826 characters or more is cut to 6803 characters plus the 23-character
        // marker, exactly 6826.
        if (line.length() >= 6826) {
            line = truncate(line);
        }
        return line;
    }

    public String truncate(String line) {
        line = line.substring(0,6803) + "... LOG LINE TRUNCATED\n";
        return line;
    }

    /**
     * The header carries app version, process id, Android SDK level and library version alongside
     * the open or close marker.
     */
    @Override
    public String formatHeader(String tag, LogEntry lastEntry, boolean opening, DeviceInfo deviceInfo, long fileIndex) {
        // lastEntry is not read here.
        return Clock.now() + " INFO " + fileIndex + " " + tag + " " + Thread.currentThread().getId()
                + " app_version=\"" + deviceInfo.appVersion + "\"" + " pid=" + deviceInfo.processId + " android=" + Build.VERSION.SDK_INT + " library_version=\"" + deviceInfo.libraryVersion + "\" " + (opening ? "open" : "close") + "\n";
    }
}
