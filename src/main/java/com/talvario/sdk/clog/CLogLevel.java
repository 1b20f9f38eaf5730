/*
 * Severity levels for log entries; WARN and ERROR make DeviceLogHandler flush immediately.
 */
package com.talvario.sdk.clog;

public enum CLogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR;
}
