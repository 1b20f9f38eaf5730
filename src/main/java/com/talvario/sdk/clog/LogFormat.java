/*
 * Output formats; DeviceLogHandler stores the names in preferences and reads them back with
 * valueOf.
 */
package com.talvario.sdk.clog;

public enum LogFormat {
    JSON,
    RAW;
}
