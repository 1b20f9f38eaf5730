/*
 * Carries the directories, preferences, log format, device details, rotation interval and
 * WorkManager that DeviceLogHandler reads once while handling MSG_INIT.
 */
package com.talvario.sdk.clog;

import android.content.SharedPreferences;

import androidx.work.WorkManager;

import java.io.File;

public class CLogEnv {
    public final File logDir;
    public final File uploadDir;
    public final SharedPreferences persistentSp;
    public final LogFormat logFormat;
    public final long rotateIntervalMs;
    public final DeviceInfo deviceInfo;
    public WorkManager workManager;
    /**
     * Optional: when left null the handler builds a FileLogWriter, otherwise this writer is used
     * as is, so it must be set before MSG_INIT is sent.
     */
    public LogWriter logWriter;

    public CLogEnv(File logDir,  File uploadDir, SharedPreferences persistentSp, LogFormat format, DeviceInfo deviceInfo, long rotateIntervalMs, WorkManager workManager) {
        this.logDir = logDir;
        this.uploadDir = uploadDir;
        this.persistentSp = persistentSp;
        this.logFormat = format;
        this.deviceInfo = deviceInfo;
        this.rotateIntervalMs = rotateIntervalMs;
        this.workManager = workManager;
    }

    public SharedPreferences getPersistentSp() {
        return persistentSp;
    }
}
