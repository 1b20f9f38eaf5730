/*
 * Holds one immutable log call: timestamp, optional user, thread, level, tag, message, event
 * source, extras and an optional stack or throwable.
 */
package com.talvario.sdk.clog;

import com.talvario.sdk.internal.types.EventSource;
import com.talvario.sdk.util.StringUtils;

public class LogEntry
{
    /**
     * Epoch milliseconds; JsonCLogLine formats it as a UTC date-time.
     */
    public final long ts;
    /**
     * Boxed so it can be null when no user is known; toString then prints uid=null.
     */
    public final Long userId;
    public final long threadId;

    public final CLogLevel level;
    public final String tag;
    public final String msg;
    public final EventSource eventSource;
    public final String extras;
    public final StackTraceElement[] stackElements;
    public final Throwable throwable;

    public LogEntry(long utcTsMillis, Long userId, long threadId, CLogLevel level,
                    String tag, String msg, EventSource eventSource, String extras, StackTraceElement[] stackElements, Throwable throwable) {
        this.ts = utcTsMillis;
        this.userId = userId;
        this.threadId = threadId;
        this.eventSource = eventSource;
        this.extras = extras;
        this.level = level;
        this.tag = tag;
        this.msg = msg;
        this.stackElements = stackElements;
        this.throwable = throwable;
    }

    @Override
    public String toString() {

        // The message goes through StringUtils.getShortenedString, keeping the text compact.
        return "[" + tag + " " + level + " " + ts + " uid=" + userId + " tid=" + threadId + " " +
                StringUtils.getShortenedString(msg) +
                ']';
    }
}
