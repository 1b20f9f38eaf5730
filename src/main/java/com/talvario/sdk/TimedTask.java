/*
 * Times a dispatched job from construction to onFinished and logs the duration at a level chosen
 * by how long the job took.
 */
package com.talvario.sdk;

import com.talvario.sdk.util.ConcurrentUtils;

public class TimedTask extends DispatchJob {
    public final String tag;
    public final String description;
    public final long startTime;
    private static final String PREFIX = "com.talvario.bgtripdetector.";

    public TimedTask(String tag, String description) {
        this.startTime = Clock.elapsedRealtime();
        this.tag = tag;
        this.description = description;
    }

    @Override
    public void onFinished() {
        long duration = Clock.elapsedRealtime() - this.startTime;
        String descr = new StringBuilder("finished").append(" id=").append(this.id).append(" duration=").append(duration).append(" ").append(this.description.replace(PREFIX, "")).toString();
        // Durations above LONG_LOCAL_DELAY are logged as errors, above SHORT_LOCAL_DELAY as
        // warnings, and anything shorter as verbose. The package prefix is stripped from the
        // description before logging.
        if (duration > ConcurrentUtils.LONG_LOCAL_DELAY) {
            CLog.e(this.tag, descr);
        } else if (duration > ConcurrentUtils.SHORT_LOCAL_DELAY) {
            CLog.w(this.tag, descr, null);
        } else {
            CLog.v(this.tag, descr);
        }
    }
}
