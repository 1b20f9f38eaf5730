/*
 * Contract for log sinks that write, flush, rotate and close log files.
 */
package com.talvario.sdk.clog;

import java.io.IOException;

public interface LogWriter {
    void write(LogEntry o);
    void close() throws IOException;
    LogFormat getFormat();
    boolean needsRotation();
    void rotate();
    void flush() throws IOException;
}
