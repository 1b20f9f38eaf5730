/*
 * Pairs a file with a timestamp parsed from its name, so a list of these sorts oldest first.
 */
package com.talvario.sdk;

import java.io.File;

public class TimestampedFile implements Comparable<TimestampedFile> {
    public final File file;
    public final long createTime;

    public TimestampedFile(File file, long time) {
        this.file = file;
        this.createTime = time;
    }

    @Override
    public int compareTo(TimestampedFile other) {
        // Orders by createTime ascending. It compares the values instead of subtracting them, so
        // very far-apart timestamps cannot overflow into the wrong sign.
        return this.createTime < other.createTime ? -1 : (this.createTime == other.createTime ? 0 : 1);
    }

    @Override
    public String toString() {
        return new StringBuilder("[file=").append(this.file.getName()).append(", createTime=").append(this.createTime).append("]").toString();
    }

    /**
     * True for files shorter than two bytes.
     */
    public boolean isTooSmall() {
        return this.file.length() < 2;
    }

    public static TimestampedFile fromFile(File file, String tag) {
        long ts;
        try {
            // The name with ".bz2" removed is parsed as a long, so "12345.bz2" gives 12345, while
            // "12345.tmp" fails and returns null. Existence and readability are then checked, and
            // each failure is logged under the caller's tag and returns null.
            ts = Long.parseLong(file.getName().replace(".bz2", ""));
        } catch (NumberFormatException nfe) {
            CLog.e(tag, new StringBuilder("Failed to parse timestamp from upload file=").append(file.getName()).toString(), nfe);
            return null;
        }
        if (!file.exists()) {
            CLog.e(tag, new StringBuilder("Non-existent upload file=").append(file.getName()).toString());
            return null;
        }
        if (!file.canRead()) {
            CLog.e(tag, new StringBuilder("Cannot read upload file=").append(file.getName()).toString());
            return null;
        }
        return new TimestampedFile(file, ts);
    }
}
