/*
 * Writes formatted log entries to one active file named "clog" in the write directory and hands
 * finished files to an upload directory. Each entry goes through write, which lazily opens an
 * appending writer via getWriter and formats the entry with the RAW or JSON formatter chosen at
 * construction. A file index kept in SharedPreferences is raised each time a new file is started
 * and is stamped on every line. needsRotation reports when the file on disk has grown large. close
 * appends a closing header and then calls rotate, which compresses the file, moves the archive to
 * the upload directory and clears the write directory. Every method that checks the thread must be
 * called from the thread that built the writer.
 */
package com.talvario.sdk.clog;

import android.content.SharedPreferences;
import android.util.Log;

import com.talvario.sdk.CLog;
import com.talvario.sdk.Clock;
import com.talvario.sdk.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileLogWriter implements LogWriter {

    final public File logDir;
    final public File uploadDir;
    final public SharedPreferences prefs;
    /**
     * Reloaded from preferences each time a writer is opened, so it carries across process
     * restarts; it stays 0 until the first getWriter.
     */
    public long fileIndex = 0;
    final public LogFormat format;
    final public LogLineFormatter formatter;
    final public DeviceInfo deviceInfo;

    // last entry that was written. used to help decide whether to write a header.
    public LogEntry lastEntry;
    /**
     * Null until getWriter opens the current file and again after close; close uses it to tell
     * whether a file is open.
     */
    public OutputStreamWriter writer = null;
	// CLog was designed as single-threaded, store the ID of the thread created (presumably) on to ensure we don't get calls
	// from another thread
	final public long ownerThreadId;

    public FileLogWriter(File logDir, File uploadDir, SharedPreferences prefs, LogFormat format, DeviceInfo deviceInfo) {
        this.logDir = logDir;
        this.uploadDir = uploadDir;
        this.prefs = prefs;
        this.format = format;
        // For any format other than RAW or JSON, only a warning is logged and formatter stays
        // null.
        LogLineFormatter candidate = null;
        switch (format) {
            case RAW:   candidate = new RawLogFormatter(); break;
            case JSON:  candidate = new JsonLogFormatter(); break;
            default:
                CLog.w("CLogger", "Unexpected logformat "+this.format,null);
        }
        formatter = candidate;
        this.deviceInfo = deviceInfo;
        // Captured here, so the constructing thread is the only one later allowed through
        // assertSingleThread.
        this.ownerThreadId = Thread.currentThread().getId();
        FileUtils.dumpDirList("CLogger", uploadDir, "log-upload");
        FileUtils.dumpDirList("CLogger", logDir, "log-write");
    }

	private void assertSingleThread() {
		long threadId = Thread.currentThread().getId();
		if (ownerThreadId != threadId) {
			throw new RuntimeException("CLogger supports single-threaded access. Called from thread " + threadId + " instead of " + ownerThreadId);
		}
	}

    @Override
    public void write(LogEntry entry) {
		assertSingleThread();
        // Recorded before getWriter so that, when this write starts a new file, the opening header
        // is built from this entry.
        this.lastEntry = entry;
        try {
            // An IOException is caught below and not rethrown, so callers never see write failures
            // and the line is lost.
            getWriter().write(formatter.format(entry, deviceInfo, fileIndex));
        }
        catch (IOException e) {
            // only failures of warning and error lines are reported
            CLogLevel level = entry.level;
            if (level == CLogLevel.WARN || level == CLogLevel.ERROR ) {
                Log.e("CLogger", "Failed to write "+entry.level+" log line "+entry.tag+" "+e);
            }
        }
    }

    @Override
    public void close() throws IOException {
		assertSingleThread();
        if (writer != null) {
            // A non-null writer means getWriter has run, and that needs a prior write or a
            // non-null lastEntry, so lastEntry is set here.
            String line = formatter.formatHeader("CLogger", lastEntry, false, deviceInfo, fileIndex);
            try {
                writer.write(line);
                writer.flush();
            } finally {
                // The field is cleared before closing, so even if close throws, the next getWriter
                // opens a fresh stream instead of reusing a closed one.
                OutputStreamWriter w = writer;
                writer = null;
                w.close();
            }
            // Skipped when the header write, flush or close throws, because the exception leaves
            // the method first.
            rotate();
        }
    }

    @Override
    public LogFormat getFormat() {
        return this.format;
    }

    @Override
    public boolean needsRotation() {
        File currentFile = currentFile();
        if (!currentFile.exists()) {
            return false;
        }
        // Size is read from disk, so bytes still held in the buffered writer are not counted;
        // 5221376 bytes or more needs rotation, and a missing file never does.
        boolean needsRotation = (currentFile.length() >= 5221376L);
        return needsRotation;
    }

    public File newArchiveFile() {
        // The archive name is the current clock value followed by the archive suffix.
        return new File(logDir, Clock.now() + CLogConstants.ARCHIVE_SUFFIX);
    }

    public File currentFile() {
        return new File(logDir, "clog");
    }

    @Override
    public void flush() throws IOException {
		assertSingleThread();
		if (lastEntry != null) {
            // don't bother to getWriter() if we haven't written anything... this avoids
            // a flurry of creating CLOG files with no useful info
            getWriter().flush();
        }
    }

    public OutputStreamWriter getWriter() throws IOException {
        if (writer == null) {
            File currentFile = currentFile();
            boolean isNewFile = !currentFile.exists();

            // The stored index is reloaded on every open but only incremented and saved when the
            // file did not exist yet. Example: stored 7 and no "clog" file gives this file index
            // 8, and 8 is saved; an existing file keeps index 7.
            fileIndex = prefs.getLong("clog_file_index_key", 0);
            writer = openWriter(currentFile);
            // isNewFile was taken before openWriter creates the file, so the open header goes only
            // into fresh files.
            if (isNewFile) {
                fileIndex++;
                prefs.edit().putLong("clog_file_index_key", fileIndex).apply();
                String line = formatter.formatHeader("CLogger", lastEntry, true, deviceInfo, fileIndex);
                writer.write(line);
            }
        }
        return writer;
    }

    private OutputStreamWriter openWriter(File currentFile) throws FileNotFoundException {
        // Opens in append mode behind a buffer, so lines reach disk only when flush or close runs
        // or the buffer fills.
        return new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(currentFile, true)));
    }

    @Override
    public void rotate() {
		assertSingleThread();
        File writeFile = currentFile();
        // With no current file, only the directory clean-up below runs.
        if (writeFile.exists()) {

            File compressArchive = newArchiveFile();

            FileUtils.compressFile("CLogger", writeFile, compressArchive, CLogConstants.COMPRESSION_TYPE);
            // The plain file is removed as soon as compression returns, before the archive is
            // moved.
            writeFile.delete();

            File uploadFile = new File(uploadDir, compressArchive.getName());
            // renameTo reports failure by returning false rather than throwing; one retry follows
            // after a one-second pause on the calling thread.
            if (!compressArchive.renameTo(uploadFile)) {
                // the move failed; wait a moment and try once more
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e("CLogger", "finalizeRotation", e);
                }

                if (compressArchive.renameTo(uploadFile)) {
                    Log.i("CLogger", "Rotation succeeded on second attempt");
                } else {
                    Log.w("CLogger", "Rotation failed on second attempt! File will be deleted");
                }
            }
        }

        // clean the current directory.
        int numDeleted = FileUtils.cleanDir("CLogger", logDir);
        if (numDeleted > 0) {
            Log.i("CLogger", "Successfully deleted " + numDeleted + " old files in write directory");
        }
    }
}
