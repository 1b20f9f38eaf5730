/*
 * Sends log lines at info, warn and error level to logcat and to a device log written by a
 * DeviceLogHandler on its own HandlerThread, while the debug and verbose methods write nothing.
 * Every writing method funnels into writeToLog, which strips line breaks, echoes to logcat when
 * verbose logcat is on or the level is above info, and posts each entry as a message to the
 * handler. The static handler, preferences and verbose flag are shared state read and changed
 * under the CLog class lock, and init or start configures them once until reset clears them. The
 * di methods skip a key's message when it equals the last one remembered in lastLogged.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.work.WorkManager;

import com.talvario.sdk.clog.CLogEnv;
import com.talvario.sdk.clog.CLogLevel;
import com.talvario.sdk.clog.DeviceInfo;
import com.talvario.sdk.clog.DeviceLogHandler;
import com.talvario.sdk.clog.LogEntry;
import com.talvario.sdk.cms.VeracodeKt;
import com.talvario.sdk.internal.types.EventSource;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class CLog
{
    /**
     * Maps a tagKey label to the last message di logged for it; it is a concurrent map because it
     * is read and changed outside the class lock from any calling thread.
     */
    public static final Map<String, String> lastLogged = new ConcurrentHashMap<>();

    /**
     * Null until enableVerboseLogcat or start sets it; start writes FALSE only when it is still
     * null, so a choice made before start survives.
     */
    public static Boolean logcatVerbose = null;

    /**
     * Tags longer than this are shortened in writeToLog before they reach logcat or the device
     * log.
     */
    public static int maxTagLength = 23;

    public static synchronized boolean isLogcatVerbose() {
        // An unset flag counts as off.
        if (logcatVerbose == null) {
            return false;
        } else {
            return logcatVerbose;
        }
    }

    /**
     * For tag "Net-Upload" and key "state" the label is "Net-state"; a tag without '-' is used
     * whole, so tags sharing the prefix before '-' share labels.
     */
    public static String tagKey(String tag, String key) {
        // only the part of the tag before the first '-' is used
        return tag.split("-")[0] + "-" + key;
    }

    /**
     * Logs "key: message" at info level, clearing the remembered value for the key.
     * @param tag a string for the class or subsystem
     */
    public static void i(String tag, String message)
    {
        // The message is passed on with no key and no prefix, so nothing in lastLogged is touched.
        writeToLog(CLogLevel.INFO, tag, null, message, null, null);
    }

    /**
     * Logs "key: message" at info level and forgets the value remembered for this key.
     * @param tag a string for the class or subsystem
     */
    public static void i(String tag, String key, String message)
    {
        // The label is cleared here and null is passed as the key below, so the next di call for
        // this key logs even an unchanged value.
        lastLogged.remove(tagKey(tag, key));
        i(tag, null, key + ": " + message, null);
    }

    /**
     * Avoid excessive logging, by only logging entities whose value has changed.
     */
    public static void di(String tag, String key, String message)
    {
        di(tag, key, message, null);
    }

    /**
     * Avoid excessive logging, by only logging entities whose value has changed;
     * an unchanged value is not logged.
     */
    public static void di(String tag, String key, String message, EventSource reason)
    {
        // A null message throws NullPointerException at the equals call below. Example: di("Net",
        // "state", "on") logs "state: on" and remembers "on"; a second "on" writes nothing; "off"
        // logs and replaces it.
        String label = tagKey(tag, key);
        if (message.equals(lastLogged.get(label)))
        {
            String full = key + ": " + message;
            CLogLevel level = CLogLevel.DEBUG;
        }
        else
        {
            lastLogged.put(label, message);
            i(tag, null, key + ": " + message, reason);
        }
    }

    public static void i(String tag, String key, String message, EventSource reason)
    {
        // Unlike the other overloads this passes the key, which makes writeToLog clear that key's
        // remembered di value.
        writeToLog(CLogLevel.INFO, tag, key, message, null, reason);
    }

    public static void d(String tag, String message) {
        // debug entries are discarded
        CLogLevel level = CLogLevel.DEBUG;
    }

    public static void d(String tag, String message, EventSource reason) {
        // debug entries are discarded
        CLogLevel level = CLogLevel.DEBUG;
    }

    public static void v(String tag, String message) {
        // verbose entries are discarded
        CLogLevel level = CLogLevel.VERBOSE;
    }

    public static void v(String tag, String message, EventSource reason) {
        // verbose entries are discarded
        CLogLevel level = CLogLevel.VERBOSE;
    }

    /**
     * Warn and error entries always reach logcat as well as the device log; verbose logcat only
     * adds the event text.
     */
    public static void w(String tag, String message) {
        writeToLog(CLogLevel.WARN, tag, null, message, null, null);
    }

    public static void w(String tag, String message, EventSource reason) {
        writeToLog(CLogLevel.WARN, tag, null, message, null, reason);
    }

    public static void e(String tag, String message) {
        writeToLog(CLogLevel.ERROR, tag, null, message, null, null);
    }

    public static void e(String tag, String message, EventSource reason) {
        writeToLog(CLogLevel.ERROR, tag, null, message, null, reason);
    }

    /**
     * The throwable's stack trace is appended to the logcat text as "stack=..." and the throwable
     * itself goes into the LogEntry.
     */
    public static void e(String tag, String message, Throwable throwable) {
        writeToLog(CLogLevel.ERROR, tag, null, message, throwable, null);
    }

    public static void e(String tag, String message, Throwable throwable, EventSource reason) {
        writeToLog(CLogLevel.ERROR, tag, null, message, throwable, reason);
    }

    /**
     * Writes an entry at INFO level or above: to logcat when verbose logcat is on or the level is
     * above INFO, and always to the device log.
     */
    public static void writeToLog(
            CLogLevel level,
            String tag,
            String key,
            String message,
            Throwable throwable,
            EventSource reason) {
        // Level, tag and message must be present; key, throwable and reason may be null.
        DebugUtils.checkForNullArguments(level, tag, message);
        // Debug and verbose must not reach here; the d and v methods write nothing and so never
        // call it.
        if (level == CLogLevel.DEBUG || level == CLogLevel.VERBOSE) {
            throw new IllegalArgumentException(String.format("Unacceptable log level: %1$s.  writeToLog can only be called at INFO level or above", level));
        }

        // Line breaks are removed from tag, message and key so an entry cannot span several log
        // lines, and the tag is cut to maxTagLength characters.
        String safeTag = StringUtils.getShortenedString(VeracodeKt.stripCrlf(tag),maxTagLength);
        String safeMessage = VeracodeKt.stripCrlf(message);
        String safeKey = VeracodeKt.stripCrlf(key);

        if (safeTag == null)
        {
            throw new IllegalArgumentException("tag cannot be null");
        }
        long now = Clock.now();
        Long shortUserId;
        boolean verboseLogcat;
        Handler writer;
        // The handler, user id and verbose flag are read together under the same lock that reset,
        // start and enableVerboseLogcat hold, so one entry sees one consistent state; deviceLogger
        // creates a handler thread here if none exists yet.
        synchronized (CLog.class) {
            writer = deviceLogger();
            if (persistentSp != null) {
                // Before start has set persistentSp the id is null; after it, a missing stored id
                // reads as 0.
                shortUserId = persistentSp.getLong("short_user_id", 0L);
            } else {
                shortUserId = null;
            }

            verboseLogcat = (logcatVerbose != null && logcatVerbose) ;
        }
        if (safeKey != null) {
            // Logging with a key clears that key's di memory, so the next di call for it logs
            // again.
            lastLogged.remove(tagKey(safeTag, safeKey));
        }

        String throwableStr = "";
        if (throwable != null) {
            StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            throwable.printStackTrace(printWriter);
            throwableStr = "stack=" + result.toString();
        }

        String reasonStr = "";
        // The event JSON is built only when verbose logcat is on, since only the logcat line uses
        // it; the LogEntry gets the reason object itself.
        if (reason != null && verboseLogcat) {
            reasonStr = "event: " + reason.toJsonEntryEvent().toString();
        }

        // Info entries reach logcat only with verbose logcat; warn and error always do.
        if (verboseLogcat || level != CLogLevel.INFO) {
            String logCatMessage = StringUtils.join(" ", new String[]{
                    threadTag(),
                    safeMessage,
                    reasonStr,
                    throwableStr
            });

            switch (level) {
                case WARN:
                    Log.w(safeTag, logCatMessage);
                    break;
                case ERROR:
                    Log.e(safeTag, logCatMessage);
                    break;
                case INFO:
                    Log.i(safeTag, logCatMessage);
                    break;
                default:
                    // Only WARN, ERROR and INFO pass the earlier check, so this branch is reached
                    // only by a level added later.
                    throw new IllegalArgumentException("Unhandled log level: " + level);
            }
        }

        Message message1 = Message.obtain();
        // Code 3 carries a LogEntry; the handler thread writes it later, so the thread id and
        // stack trace are captured here on the calling thread.
        message1.what = 3;
        LogEntry message2;
        message2 = new LogEntry(now, shortUserId, Thread.currentThread().getId(),
                level, safeTag, safeMessage, reason, null,
                Thread.currentThread().getStackTrace(), throwable);
        message1.obj = message2;
        writer.sendMessage(message1);
    }

    public static String threadTag()
    {
        // For thread id 42 this gives "(42)", which prefixes each logcat line.
        return "(" + Thread.currentThread().getId() + ")";
    }


    /**
     * Set lazily by deviceLogger or by start, and cleared by reset after its looper is quit.
     */
    public static DeviceLogHandler deviceLogHandler;

    public static DeviceLogHandler deviceLogger()
    {
        // Not synchronized itself; writeToLog and init call it while holding the CLog class lock,
        // so two callers on these paths cannot create two threads.
        if (deviceLogHandler == null)
        {
            CLogLevel level = CLogLevel.VERBOSE;
            HandlerThread handlerThread = new HandlerThread("DeviceLogWriter");
            handlerThread.start();
            deviceLogHandler = new DeviceLogHandler(handlerThread.getLooper());
        }
        return deviceLogHandler;
    }

    /**
     * Clears the logging state and stops the log writer thread.
     */
    public static synchronized void reset()
    {
        deviceLogHandlerInitialized = false;
        persistentSp = null;
        lastLogged.clear();
        if (deviceLogHandler != null) {
            // Quitting the looper ends the DeviceLogWriter thread and drops messages still queued;
            // a later writeToLog starts a fresh thread, which gets no code 1 setup message until
            // start runs again.
            deviceLogHandler.getLooper().quit();
            deviceLogHandler = null;
        }
        // After reset logcat echo is off until enableVerboseLogcat or start sets the flag again.
        logcatVerbose = null;
    }

    public static synchronized void enableVerboseLogcat(boolean isDebug)
    {
        logcatVerbose = isDebug;
    }

    public static SharedPreferences persistentSp;
    public static boolean deviceLogHandlerInitialized = false;

    public static synchronized void init(Context context)
    {
        // Only the first call after process start or reset does the setup; later calls return at
        // once.
        if (deviceLogHandlerInitialized) {
            return;
        }
        // Time before shipping logs, read from preferences with a default of 6 hours, which is
        // 21600000 ms.
        long timeBeforeShipMs = Sp.getPreferenceAsLong(Sp.get(context),
                TimeUnit.HOURS.toMillis(6L),
                "clog_time_before_ship_msecs",
                "21600000");
        CoreEnv ce = new DefaultCoreEnv(context);
        // Log files go to the app-private "logs" and "logs-upload" directories; mode 0 is
        // Context.MODE_PRIVATE.
        start(new CLogEnv(context.getDir("logs", 0),
                       context.getDir("logs-upload", 0),
                       ce.getPersistedSp(),
                       ce.getInternalConfiguration().getRequestedDeviceLogFormat(),
                       new DeviceInfo(
                       android.os.Process.myPid(),
                       Build.VERSION.RELEASE,
                       Build.VERSION.SDK_INT + "",
                       "android",
                       ce.getConfiguration().getDeviceID(),
                       ce.getConfiguration().getAppVersion(),
                       ce.getConfiguration().getSdkVersion()),
               timeBeforeShipMs,
               WorkManager.getInstance(context)),
                deviceLogger(),
                RemoteActionDispatcher.get(new DefaultCoreEnv(context)));
    }

    public static synchronized void start(CLogEnv env, DeviceLogHandler handler, RemoteActionDispatcher remoteActions)
    {
        if (deviceLogHandlerInitialized) {
            return;
        }
        // init passes deviceLogger(), so entries queued before start share the handler that now
        // receives the environment.
        deviceLogHandler = handler;
        persistentSp = env.getPersistentSp();
        if (logcatVerbose == null)
        {
            logcatVerbose = Boolean.FALSE;
        }

        // The environment is sent as code 1 only to a handler that reports not being initialized;
        // queued on the same thread, it is handled after entries already posted.
        if (!deviceLogHandler.isInitialized()) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = env;
            deviceLogHandler.sendMessage(msg);
        }

        deviceLogHandlerInitialized = true;

        // A remote "upload_device_logs" action rotates the log and schedules an upload.
        remoteActions.registerHandler("upload_device_logs",
        new ActionHandler()
        {
            @Override
            public void onAction(RemoteAction action)
            {
                CLog.rotate(true);
            }
        });
    }

    /**
     * Rotates the device log and, if requested, schedules an upload.
     * @param uploadImmediately if true, an upload is scheduled after rotating.
     */
    public static synchronized void rotate(boolean uploadImmediately)
    {
        // Before any handler exists there is nothing to rotate, so nothing is logged or sent.
        if (deviceLogHandler == null) {
            return;
        }
        CLog.i("CLog", "rotate");
        // Code 2 is queued ahead of the code 5 upload request, and the single handler thread
        // processes them in that order, so the upload follows the rotation.
        deviceLogHandler.sendEmptyMessage(2);
        if (uploadImmediately)
        {
            scheduleUpload();
        }
    }

    public static synchronized void scheduleUpload()
    {
        Handler writer = deviceLogHandler;
        if (writer == null)
        {
            return;
        }
        // Code 5 requests an upload; nothing is sent when no handler exists.
        writer.sendEmptyMessage(5);
    }

    public static void log(CLogLevel level, String tag, String message, EventSource reason) {}

}
