package com.talvario.sdk.clog;

/** Gets formatted text for a log entry */
public interface LogLineFormatter {
    public String format(LogEntry entry, DeviceInfo deviceInfo, long ts);

    /**
     * Header line written when a log file is opened or closed; lastEntry is the latest entry.
     */
    public String formatHeader(String tag, LogEntry lastEntry, boolean opening, DeviceInfo deviceInfo, long fileIndex);
}
