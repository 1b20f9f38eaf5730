/*
 * Detects slow work on background threads. A MonitoredHandlerThread installs a LooperMonitor as
 * its looper's message logger. The monitor times each dispatched message from the looper's ">>>"
 * line to its "<<<" line, tagged with the last label set through MonitoredHandler.setEvent, and
 * logs the time at a level chosen by thresholds. timedAwait applies the same short and long
 * thresholds to CountDownLatch waits. When CRASH_ON_INCORRECT_NETWORK_USE is set, threads not
 * allowed network access get a StrictMode policy that kills the process on any network call. The
 * static delays and flags are mutable; threads read them at construction, timedAwait on each call.
 */
package com.talvario.sdk.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Printer;

import com.talvario.sdk.CLog;
import com.talvario.sdk.Clock;

import app.text.TextHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ConcurrentUtils {

    public static boolean CRASH_ON_INCORRECT_NETWORK_USE;

    // delays for monitoring handlers and awaits
    public static long SHORT_NETWORK_DELAY = 8 * 1000;
    public static long LONG_NETWORK_DELAY = 15 * 1000;
    public static long SHORT_LOCAL_DELAY = 2 * 1000;
    public static long LONG_LOCAL_DELAY = 5 * 1000;

    public static boolean VERBOSE_LATCH_AWAIT;
    public static boolean VERBOSE_HANDLER_EVENTS;

    /**
     * The policy is per thread and binds only the calling thread. penaltyLog records the violation
     * before penaltyDeath ends the process.
     */
    public static void disallowNetwork() {
        CLog.i(Thread.currentThread().getName(), null, "disallowing network operations on thread", null);
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectNetwork()
                .penaltyLog()
                .penaltyDeath()    // kill the app
                .build());
    }

    public static class MonitoredHandlerThread extends HandlerThread {

        public final LooperMonitor monitor;
        public final boolean isNetworkPermitted;

        public MonitoredHandlerThread(String name, boolean isNetworkPermitted) {
            // Network threads get 8 s and 15 s thresholds, local threads 2 s and 5 s, taken from
            // the static fields at construction.
            this(name, isNetworkPermitted, isNetworkPermitted ? SHORT_NETWORK_DELAY : SHORT_LOCAL_DELAY,
                    isNetworkPermitted ? LONG_NETWORK_DELAY : LONG_LOCAL_DELAY);
        }

        public MonitoredHandlerThread(String name, boolean isNetworkPermitted, long shortDelay, long longDelay) {
            super(name);
            this.isNetworkPermitted = isNetworkPermitted;
            monitor = new LooperMonitor(shortDelay, longDelay);
        }

        @Override
        public void onLooperPrepared() {
            super.onLooperPrepared();

            // onLooperPrepared runs on the new thread once its looper exists. That is why the
            // StrictMode policy and the message logger attach to this thread and not to its
            // creator.
            if (!isNetworkPermitted && CRASH_ON_INCORRECT_NETWORK_USE) {
                disallowNetwork();
            }

            // From here on the looper calls monitor.println before and after each message it
            // dispatches.
            getLooper().setMessageLogging(monitor);

        }

        public void setEvent(String event) {
            monitor.setEvent(event);
        }
    }

    public static class LooperMonitor implements Printer {

        public final long shortDelay;
        public final long longDelay;
        public final boolean isMainThread;

        public long startTime;
        public String event;

        public LooperMonitor(long shortDelay, long longDelay) {
            this.shortDelay = shortDelay;
            this.longDelay = longDelay;

            // Evaluated on the constructing thread. For MonitoredHandlerThread that is the
            // creator, not the looper thread, so println does its own check on the current thread.
            isMainThread = (Looper.myLooper() == Looper.getMainLooper());

        }

        @Override
        public void println(String s) {
            if (s == null) {
                return;
            }

            long now = Clock.uptimeMillis();
            boolean isMainThread = (Looper.myLooper() == Looper.getMainLooper());

            // Start of a dispatch, so the time is recorded. Start lines from the main thread are
            // not logged.
            if (s.startsWith(">>>")) {
                startTime = now;
                if (!isMainThread) {
                    CLog.v(tag(), s + " now=" + now);
                }
            } else if (s.startsWith("<<<")) {

                // startTime > 0 skips an end line whose start was not seen. For example, on a
                // network thread a dt of 20000 logs an error and 10000 a warning. A dt of 3000
                // logs only when VERBOSE_HANDLER_EVENTS is set, and then at verbose level off the
                // main thread only.
                long dt = now - startTime;
                if (startTime > 0 && (VERBOSE_HANDLER_EVENTS || dt > shortDelay)) {
                    String msg = TextHelper.newBuilderFrom("event=").append(event).append(" delay=").append(dt).toString();

                    if (dt > longDelay) {
                        CLog.e(tag(), "Long running " + msg);
                    } else if (dt > shortDelay) {
                        CLog.w(tag(), "Long running " + msg, null);
                    } else if (!isMainThread) {
                        CLog.v(tag(), msg);
                    }
                }

                // The label is cleared at the end of each dispatch, so it describes at most one
                // message.
                startTime = 0;
                event = null;
            } else {
                CLog.e(tag(), "Unexpected msg: " + s);
            }
        }

        // default tag for the current thread
        public String tag() {
            return Thread.currentThread().getName();
        }

        public void setEvent(String event) {
            this.event = event;
        }

    }

    public static class MonitoredHandler extends Handler {
        public final String TAG;

        public MonitoredHandler(String TAG, Looper looper) {
            super(looper);
            this.TAG = TAG;
        }

        public void setEvent(String event) {
            CLog.v(TAG, event);
            ((MonitoredHandlerThread)getLooper().getThread()).setEvent(event);
        }
    }

    /**
     * Rather like CountdownLatch#await except it times itself and reports
     * long-running operations.
     */
    public static boolean timedAwait(CountDownLatch latch, String tag, String msg) throws InterruptedException {
        // Uses a 10-second timeout and the local thresholds.
        return timedAwait(latch, tag, msg, 10, TimeUnit.SECONDS, false);
    }

    public static long sTimedAwaitCounter = 1;

    /**
     * Rather like CountdownLatch#await except it times itself and reports
     * long-running operations.
     */
    public static boolean timedAwait(CountDownLatch latch, String tag, String msg, long timeout, TimeUnit unit, boolean isNetworkPermitted) throws InterruptedException {
        long start = Clock.elapsedRealtime();

        long id;
        // Ids cycle through 1 to 1023 under the class lock. They let the "waiting" and "delay" log
        // lines of one wait be paired.
        synchronized (ConcurrentUtils.class) {
            id = sTimedAwaitCounter;
            sTimedAwaitCounter++;

            if (sTimedAwaitCounter >= 1024) {
                sTimedAwaitCounter = 1;
            }
        }

        CLog.v(tag, msg +  " id=" + id + " waiting");

        // Returns false on timeout, and the delay is still logged. An InterruptedException
        // propagates without the delay line.
        boolean ok = latch.await(timeout, unit);

        long finish = Clock.elapsedRealtime();
        long delay = finish - start;

        String s = msg + " id=" + id + " delay=" + delay;

        long longDelay = (isNetworkPermitted) ? LONG_NETWORK_DELAY : LONG_LOCAL_DELAY;
        long shortDelay = (isNetworkPermitted) ? SHORT_NETWORK_DELAY : SHORT_LOCAL_DELAY;
        // With local thresholds, a 6000 ms wait logs an error and 3000 ms a warning. Shorter waits
        // log at info when VERBOSE_LATCH_AWAIT is set, otherwise at verbose.
        if (delay > longDelay) {
            CLog.e(tag, s);
        } else if (delay > shortDelay) {
            CLog.w(tag, s, null);
        } else if (VERBOSE_LATCH_AWAIT) {
            CLog.i(tag, null, s, null);
        } else {
            CLog.v(tag, s);
        }

        return ok;
    }
}
