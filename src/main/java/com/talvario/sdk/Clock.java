package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import com.talvario.FilterEngine.FilterEngineIF;

/**
 * Source of wall clock and elapsed time. Elapsed time can be mocked for tests, and the wall
 * clock can be aligned to server time.
 */
public final class Clock {
    /** the boot-relative time at which we started counting */
    public long bootElapsedNanos;
    /** the wall clock time when counting started */
    public long wallClockStartMillis;

    /** If >= 0, pretend the elapsed time since boot is this. */
    public long mockElapsedNanos = -1L;

    public static Clock instance;

    /**
     * Pairs a wall clock reading with a boot-relative reading. mockElapsedNanos is still -1 here,
     * so the boot reading is real.
     */
    public Clock() {
        wallClockStartMillis = System.currentTimeMillis();
        bootElapsedNanos = elapsedNanos();
        CLog.v("Clock", "abs_start_ms=" + wallClockStartMillis + " since_boot_ns=" + bootElapsedNanos);
    }

    /** Returns the mocked elapsed time if set, else elapsedRealtimeNanos(). */
    @SuppressLint("NewApi")
    private long elapsedNanos() {
        if (mockElapsedNanos >= 0)
            return mockElapsedNanos;
        return SystemClock.elapsedRealtimeNanos();
    }

    /**
     * Advances the mocked elapsed time by the given milliseconds, starting the mock if it was not set.
     */
    public synchronized static void addMockElapsedRealTimeMillis(long dt)
    {
        if (instance == null) {
            instance = new Clock();
        }
        if (instance.mockElapsedNanos == -1) {
            // Converts ms to ns, for example 5 ms to 5,000,000 ns. The first call starts the mock
            // at dt rather than at the real elapsed time.
            instance.mockElapsedNanos = dt * 1000000;
        } else {
            instance.mockElapsedNanos += dt * 1000000;
        }
    }

    /** Returns the mocked elapsed time in ms if set, else elapsedRealtime(). */
    private long elapsedMillis() {
        // Integer division drops sub-millisecond parts.
        if (mockElapsedNanos >= 0)
            return mockElapsedNanos / 1000000;
        return SystemClock.elapsedRealtime();
    }

    public static synchronized long elapsedRealtime() {
        if (Clock.instance == null)
            Clock.instance = new Clock();

        return Clock.instance.elapsedMillis();
    }

    /**
     * Returns FilterEngine's clock when it is available and time is not mocked, else {@link #now()}.
     */
    public static long getFilterEngineClock() {
        if (Clock.instance == null)
            Clock.instance = new Clock();

        final FilterEngineIF fe = Fe.getMaybeNull();

        // When time is mocked, the FilterEngine clock is ignored so callers see mocked time.
        if (fe != null && Clock.instance.mockElapsedNanos < 0)
        {
            try {
                return fe.getClock();
            } catch (Exception e) {
                CLog.e("Clock", "exception thrown when trying to access filterengine clock: " + e.getMessage(), e);
                throw new RuntimeException(e);
            }
        }
        else
            return Clock.now();
    }

    /** Return the current wall clock time. */
    public synchronized static long now()
    {
        if (Clock.instance == null) Clock.instance = new Clock();
        if (instance.mockElapsedNanos >= 0) {
            Clock i = Clock.instance;
            // Mocked time ignores bootElapsedNanos. With a start of 1,000,000 ms and 5,000 ms
            // mocked, this returns 1,005,000.
            return i.wallClockStartMillis + i.elapsedMillis();
        }
        Clock i = Clock.instance;
        return i.toWallClockMillis(i.elapsedNanos());
    }

    public synchronized static void setMockElapsedRealTimeMillis(long dt) {
        if (Clock.instance == null) Clock.instance = new Clock();
        // Immediately after this, now() returns the current wall time plus dt.
        instance.bootElapsedNanos = 0;
        instance.wallClockStartMillis = System.currentTimeMillis();
        instance.mockElapsedNanos = dt * 1000000;
    }

    public static void sleep(long timeMillis) throws InterruptedException {
        boolean mocked;
        // The lock is released before sleeping so other Clock callers are not held up.
        synchronized (Clock.class){
            if (Clock.instance == null) Clock.instance = new Clock();
            mocked = Clock.instance.mockElapsedNanos >= 0;
        }
        if (mocked) {
            // Mocked sleep returns at once and just advances mocked time.
            Clock.addMockElapsedRealTimeMillis(timeMillis);
        } else {
            Thread.sleep(timeMillis);
        }
    }

    /** Wraps uptimeMillis, but returns the mocked elapsed time when mocking is active. */
    public synchronized static long uptimeMillis()
    {
        if (Clock.instance == null) Clock.instance = new Clock();
        Clock i = Clock.instance;
        if (i.mockElapsedNanos >= 0)
            return Clock.instance.elapsedMillis();
        return SystemClock.uptimeMillis();
    }

    /**
     *
     * @param boottimeNanos a boot-relative time in nanoseconds
     * @return an absolute wall clock time in UNIX epoch ms.
     */
    private long toWallClockMillis(long boottimeNanos)
    {
        // For example, a start of 2,000,000,000 ns and a reading of 5,000,000,000 ns give a 3,000
        // ms delta.
        long boottime_delta = (boottimeNanos - bootElapsedNanos) / 1000000;
        return wallClockStartMillis + boottime_delta;
    }

    /**
     * sets Clock to align with server time.
     * @param serverTimeMillis
     */
    public static void setTimeFromServer(long serverTimeMillis) {

        long old_ts = Clock.now();
        long new_ts;

        synchronized (Clock.class) {
            if (instance == null) {
                instance = new Clock();
            }
            instance.wallClockStartMillis = serverTimeMillis;
            // From here on, now() is serverTimeMillis plus the time elapsed since this call. When
            // time is mocked, now() adds the whole mocked elapsed time instead.
            instance.bootElapsedNanos = instance.elapsedNanos();
            new_ts = Clock.now();
        }
        CLog.i("Clock", "setTimeFromServer old=" + old_ts + " new=" + new_ts);
    }
}
