/*
 * Performs log writing on a single Looper thread: callers post messages and handleMessage
 * dispatches on what. MSG_INIT must come first; it reads a CLogEnv, records a rotation start time,
 * detects a format change and creates or adopts the LogWriter, and every other command except log
 * entries throws before it. Entries arriving earlier are buffered in pendingEntries. After each
 * write the handler queues a rotation or a flush, and MSG_UPLOAD_NOW enqueues a unique WorkManager
 * job running UploadDeviceLogsWorker.
 */
package com.talvario.sdk.clog;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;

import app.text.TextHelper;

import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;

import com.talvario.sdk.CLog;
import com.talvario.sdk.Clock;
import com.talvario.sdk.WorkEnqueuer;
import com.talvario.sdk.internal.types.EnqueuedWorkRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Handles Messages encapsulating events. */
public class DeviceLogHandler extends Handler implements WorkEnqueuer {
    /** Delay after writing log messages before calling flush. This avoids excessive IO in the
     * case of many writes over time, but ensures that it will ultimately be persisted quickly. */

    public static long flushDelayMs = 30000;
    /**
     * Static, so the value from the last initialized handler applies to every instance; 0 or less
     * disables time-based rotation.
     */
    public static long rotateIntervalMs;
    /**
     * Set only while an immediate flush is queued; it blocks further flush scheduling until
     * MSG_FORCE_FLUSH or MSG_ROTATE clears it.
     */
    public boolean flushPending = false;
    public boolean rotatePending = false;

    public static final int MSG_INIT = 0x01;
    public static final int MSG_ROTATE = 0x02;
    public static final int MSG_LOG_ENTRY = 0x03;
    public static final int MSG_FORCE_FLUSH = 0x04;
    public static final int MSG_UPLOAD_NOW = 0x05;

    public SharedPreferences prefs;
    public LogWriter logWriter;
    public WorkManager workManager;
    public EnqueuedWorkRequest lastWorkRequest;

    public boolean mIsInitialized = false;

    /**
     * prefs must be assigned first because recordRotateTime and checkFormatChange read it; the
     * format check runs before the writer exists, and the rotation it asks for waits until the
     * writer is built.
     */
    private void initFromEnv(CLogEnv env) {
        prefs = env.persistentSp;
        workManager = env.workManager;
        rotateIntervalMs = env.rotateIntervalMs;
        if (!prefs.contains("com.talvario.drivewell.service.CLOG_LAST_ROTATE_TIME")) {
            // no rotate time stored yet: start the rotation period now
            recordRotateTime(Clock.now());
        }

        LogFormat newLogFormat = env.logFormat;
        boolean justSwitched = checkFormatChange(newLogFormat);
        // A writer already set on the env is used as is, otherwise a FileLogWriter is built from
        // the env's directories, format and device info.
        logWriter = (env.logWriter == null)
                ? new FileLogWriter(env.logDir, env.uploadDir, prefs, newLogFormat, env.deviceInfo)
                : env.logWriter;

        if (justSwitched) {
            // rotate out the switched files
            logWriter.rotate();
        }
    }

    private void scheduleUpload() {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(UploadDeviceLogsWorker.class);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        builder.setConstraints(constraintsBuilder.build());
        // Requires a network connection and, when the worker returns retry, backs off
        // exponentially starting at 30 seconds.
        OneTimeWorkRequest uploadRequest = builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build();

        // With KEEP, a request made while an upload job is still pending or running is ignored,
        // though lastWorkRequest still records the new request's id.
        final Operation op = workManager.enqueueUniqueWork("upload_device_logs", ExistingWorkPolicy.KEEP, uploadRequest);
        lastWorkRequest = new EnqueuedWorkRequest(uploadRequest.getId(), op);
        CLog.i("DeviceLogHandler", null, "scheduleUpload: scheduled clog upload", null);
    }

    /**
     * Compares the time since the stored rotate time with the interval: interval 3,600,000 ms,
     * last rotate 1,000,000, now 4,700,000 gives 3,700,000 elapsed, which exceeds it, so true.
     */
    public boolean needsRotation() {
        return rotateIntervalMs > 0 &&
                (Clock.now() - prefs.getLong("com.talvario.drivewell.service.CLOG_LAST_ROTATE_TIME", 0))
                        > rotateIntervalMs;
    }

    public LogFormat getActiveLogFormat() {
      return logWriter.getFormat();
    }

    @Override
    public EnqueuedWorkRequest getLastWorkRequest() {
        return lastWorkRequest;
    }

    @Override
    public void handleMessage(Message msg) {
        final LogEntry entry;
        final CountDownLatch diagnosticsCompleteSignal;
        switch (msg.what) {
            case MSG_INIT:
                if (logWriter != null) {
                    throw new RuntimeException("DeviceLogHandler cannot initialize more than once");
                }
                CLogEnv env = (CLogEnv) msg.obj;
                initFromEnv(env);
                mIsInitialized = true;
                break;
            case MSG_ROTATE:
                if (logWriter == null) {
                    throw new RuntimeException("DeviceLogHandler cannot rotate before initialization");
                }
                // drop queued rotate and flush requests
                removeMessages(MSG_ROTATE);
                // Clearing both flags after discarding the queued messages lets entries written
                // after this rotation schedule fresh ones.
                rotatePending = false;
                removeMessages(MSG_FORCE_FLUSH);
                flushPending = false;

                // obj is a CountDownLatch when a caller waits for the rotation; rotations queued
                // by log entries carry null.
                diagnosticsCompleteSignal = (CountDownLatch) msg.obj;

                recordRotateTime(Clock.now());
                try {
                    // Rotation is done by closing the current writer; an IOException is only
                    // logged and the new rotate time stays recorded.
                    logWriter.close();
                } catch (IOException e) {
                    Log.e("DeviceLogHandler", "Exception in rotate " + e.getMessage());
                }

                if (diagnosticsCompleteSignal != null) {
                    diagnosticsCompleteSignal.countDown();
                }
                break;
            case MSG_LOG_ENTRY:
                entry = (LogEntry) msg.obj;
                if (entry == null) {
                    throw new RuntimeException("DeviceLogHandler missing log entry in message");
                }
                if (logWriter == null) {
                    // Entries received before initialization are buffered; they are written only
                    // when the next entry arrives after MSG_INIT, not during init itself.
                    pendingEntries.add(entry);
                } else {
                    if (!pendingEntries.isEmpty()) {
                        for(LogEntry pending: pendingEntries) {
                            logWriter.write(pending);
                        }
                        pendingEntries.clear();
                    }

                    logWriter.write(entry);
                    // Rotation wins over flushing: when the time interval or the writer's own
                    // check asks for rotation, no flush is scheduled for this entry.
                    if (needsRotation() || logWriter.needsRotation()) {
                        if (!rotatePending) {
                            rotatePending = true;
                            sendEmptyMessage(MSG_ROTATE);
                        }
                    } else if (!flushPending) {
                        // WARN and ERROR flush immediately; lower levels replace any queued
                        // delayed flush, so each such write restarts the flushDelayMs timer.
                        if (entry.level == CLogLevel.WARN || entry.level == CLogLevel.ERROR) {
                            flushPending = true;
                            sendEmptyMessage(MSG_FORCE_FLUSH);
                        } else {
                            removeMessages(MSG_FORCE_FLUSH);
                            sendEmptyMessageDelayed(MSG_FORCE_FLUSH, flushDelayMs);
                        }
                    }
                }
                break;
            case MSG_UPLOAD_NOW:
                if (logWriter == null) {
                    throw new RuntimeException("DeviceLogHandler cannot upload before initialization");
                }
                scheduleUpload();
                break;
            case MSG_FORCE_FLUSH:
                flushPending = false;
                if (logWriter == null) {
                    throw new RuntimeException("DeviceLogHandler cannot flush before initialization");
                }
                try {
                    logWriter.flush();
                } catch (IOException e) {
                    Log.e("DeviceLogHandler", "IOException in flush " + e.getMessage());
                }
                break;
            default:
                throw new RuntimeException("DeviceLogHandler unhandled message " +
                        msg.what);
        }
    }

    public final List<LogEntry> pendingEntries = new ArrayList<>();

    public DeviceLogHandler(Looper mainLooper) {
        super(mainLooper);
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    private void recordRotateTime(long now) {
        prefs.edit().putLong("com.talvario.drivewell.service.CLOG_LAST_ROTATE_TIME", now).apply();
    }

    /**
     * A new install (no stored format and no clog_file_index_key) stores the new format and
     * reports no change; an upgrade (index key present) first stores RAW; then the stored name is
     * compared. An upgrade configured for JSON reads RAW back, stores JSON and returns true,
     * causing a rotation.
     */
    private boolean checkFormatChange(LogFormat newFormat) {
        if (!prefs.contains("LAST_LOG_FORMAT")) {
            if (!prefs.contains("clog_file_index_key")) {
                TextHelper.logInfoPairString("format change: new install logFormat=", newFormat, "DeviceLogHandler", null, null);
                prefs.edit().putString("LAST_LOG_FORMAT", newFormat.name()).apply();
                return false;
            } else {
                TextHelper.logInfoPairString("format change: upgrade logFormat=", newFormat, "DeviceLogHandler", null, null);
                // We don't know what the previous format was, so we assume it was RAW
                prefs.edit().putString("LAST_LOG_FORMAT", LogFormat.RAW.name()).apply();
            }
        }
        LogFormat previousFormat = loadLastLogFormat();
        if (!newFormat.equals(previousFormat)) {
            CLog.i("DeviceLogHandler", null, TextHelper.concatObjectPair("format change: ", previousFormat, " -> ", newFormat), null);
            prefs.edit().putString("LAST_LOG_FORMAT", newFormat.name()).apply();
            return true;
        } else {
            TextHelper.logVerboseObject("format unchanged: ", newFormat, "DeviceLogHandler");
            return false;
        }
    }

    /**
     * Returns null when nothing is stored or the stored name matches no LogFormat constant, which
     * checkFormatChange treats as a change.
     */
    public LogFormat loadLastLogFormat() {
        LogFormat previousFormat = null;
        String savedFormat = prefs.getString("LAST_LOG_FORMAT", null);
        if (savedFormat != null) {
            try {
                previousFormat = LogFormat.valueOf(savedFormat);
            } catch (Exception e) {
                // do nothing
            }
        }
        return previousFormat;
    }
}
