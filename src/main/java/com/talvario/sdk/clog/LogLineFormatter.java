package com.talvario.sdk.clog;

/** Gets formatted text for a log entry */
public interface LogLineFormatter {
    public String format(LogEntry entry, DeviceInfo deviceInfo, long ts);

    /**
     * Variant for text the caller has already prepared. wasTruncated reports whether that text was
     * shortened.
     */
    public String format(String rawMessage, LogEntry entry, boolean wasTruncated, DeviceInfo deviceInfo, long ts);
}
