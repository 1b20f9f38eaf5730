/*
 * Records locations for one drive at a time into a file in the app's private "pending" directory,
 * then thins and gzips that file when the drive ends. Callers hand TripLocationEvents to
 * enqueueEvent, which starts one background thread on first use; that thread takes events from the
 * queue and passes each to handleEvent. A location for a new drive id closes the previous drive's
 * file and opens a new one, and an event with a null location for the open drive closes it.
 * Closing keeps roughly max_view_locations lines in driveId.gz and deletes the raw file, while
 * deleteDrive and cleanPendingDir remove files from the caller's thread.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.SimpleLocation;
import com.talvario.sdk.util.FileUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

/**
 * Writes trip locations into per-drive files and compresses them when a drive is closed.
 */

public class CurrentTripRecorder {
    private static final String TAG = "CurrentTripRecorder";

    public static CurrentTripRecorder instance;
    public final Context context;
    /**
     * Set once by the first enqueueEvent and never reset, so later calls do not start another
     * thread.
     */
    public Thread processorThread;
    /**
     * enqueueEvent empties this queue before adding, so events not yet taken by the processor
     * thread are dropped in favour of the newest one.
     */
    public final LinkedBlockingQueue<TripLocationEvent> pendingEvents = new LinkedBlockingQueue<>();

    public OutputStreamWriter currentDriveWriter;
    public String currentDriveId;
    public File currentDriveFile;
    public File pendingDir;

    public CurrentTripRecorder(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized because both the processor thread and callers of deleteDrive or cleanPendingDir
     * may create the directory handle first.
     */
    private synchronized File getPendingDir() {
        if (pendingDir == null) {
            pendingDir = context.getDir("pending", Context.MODE_PRIVATE);
        }
        return pendingDir;
    }

    private void openCurrentDriveFile() {
        CLog.v(TAG, "openCurrentDriveFile");
        // The raw file is named by the bare drive id; its compressed copy adds ".gz" to the same
        // name.
        currentDriveFile = new File(getPendingDir(), currentDriveId);
        try {
            // FileOutputStream truncates an existing file with this name. If opening fails, writer
            // and file stay null, so writeLine skips every location of that drive and closing
            // compresses nothing.
            currentDriveWriter = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(currentDriveFile)));
        } catch (FileNotFoundException e) {
            CLog.e(TAG, "Could not open current drive file", e);
            currentDriveWriter = null;
            currentDriveFile = null;
        }
    }

    public void enqueueEvent(TripLocationEvent event) {
        // Any events still waiting are discarded, so only the newest event is sure to be handled.
        int pending = pendingEvents.size();
        if (pending > 0) {
            CLog.w(TAG, "clearing queue, size=" + pending, null);
            pendingEvents.clear();
        }
        pendingEvents.add(event);
        // The lock keeps two concurrent first calls from each starting a processor thread.
        synchronized (this) {
            if (processorThread == null) {
                CLog.i(TAG, null, "Starting StateChangeProcessor", null);
                processorThread = new Thread(new StateChangeProcessor(), "CurrentTripProcessor");
                processorThread.start();
            }
        }
    }

    public void cleanPendingDir() {
            FileUtils.cleanDir(TAG, getPendingDir());
    }

    //region singleton
    public static synchronized CurrentTripRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new CurrentTripRecorder(context);
        }
        return instance;
    }
    //endregion

    private void handleEvent(TripLocationEvent event) {
        // Four cases: same drive with a location appends a line; same drive with null closes it;
        // another drive with null is ignored; another drive with a location closes the old file,
        // opens a new one and appends.
        if (currentDriveId != null && currentDriveId.equals(event.driveId)) {
            if (event.location == null) {
                // null is the sentinel to indicate we should close the current drive file
                closeCurrentDriveFile();
                CLog.i(TAG, null, "Closed " + currentDriveId, null);
                currentDriveId = null;
                return;
            }
        } else {
            if (event.location == null) {
                // a close for a drive that is not open has nothing to close
                return;
            }
            // we are starting a new trip close the old files
            closeCurrentDriveFile();
            currentDriveId = event.driveId;
            openCurrentDriveFile();
        }
        // Each location becomes one JSON line, which is what the line-based thinning in
        // compressCurrentDriveFile relies on.
        String json = GsonHelper.getGson().toJson(event.location, SimpleLocation.class);
        writeLine(json);
    }

    private void writeLine(String line) {
        if (currentDriveWriter != null) {
            try {
                currentDriveWriter.write(line + "\n");
                // Flushing after each line pushes every location to the file as it arrives instead
                // of leaving it in the buffer.
                currentDriveWriter.flush();
            } catch (IOException e) {
                CLog.e(TAG, "writeToCurrentDriveFile", e);
            }
        }
    }

    private void closeCurrentDriveFile() {
        CLog.v(TAG, "closeCurrentDriveFile");
        try {
            if (currentDriveWriter != null) {
                currentDriveWriter.flush();
                currentDriveWriter.close();
                // Compression reads currentDriveFile, so it must run here, before the finally
                // block clears that field.
                compressCurrentDriveFile();
            }
        } catch (FileNotFoundException e) {
            CLog.w(TAG, "closeCurrentDriveFile " + e.getMessage(), null);
        } catch (IOException e) {
            CLog.e(TAG, "closeCurrentDriveFile writer close", e);
        } finally {
            currentDriveWriter = null;
            currentDriveFile = null;
        }
    }


    /**
     * Works in two passes: the first counts lines in the raw file, the second writes a thinned
     * copy to driveId.gz and then the raw file is deleted.
     */
    private void compressCurrentDriveFile() throws IOException {
        CLog.v(TAG, "compressCurrentDriveFileWithFiltering");
        // first determine how many lines there are
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(currentDriveFile)));
        String line;
        int index = 0;
        int before = 0;
        try {
            line = reader.readLine();
            while (line != null) {
                before++;
                line = reader.readLine();
            }
        } finally {
            reader.close();
        }

        // The limit comes from the max_view_locations preference and falls back to 250.
        int maxLocations = Sp.getPreferenceAsPositiveInteger(Sp.get(), 250, "max_view_locations", "250");
        float skip = 1f;
        if (before > maxLocations) {
            // With 1000 lines and a limit of 250, skip is 4.0 and indices 0, 4, 8, up to 996 are
            // kept, plus the last line at 999, giving 251 lines; with 250 lines or fewer, skip
            // stays 1 and every line is kept.
            skip = 1f * before / maxLocations;
        }

        // now write only the lines we need to
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(currentDriveFile)));
        File zippedDriveFile = new File(getPendingDir(), currentDriveId + ".gz");

        try {
            BufferedWriter gzwriter = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(zippedDriveFile))));
            try {
                line = reader.readLine();
                float nextKeep = 0;
                while (line != null) {
                    // nextKeep grows by skip only when a line is written, and comparing against
                    // its floor handles fractional steps: with skip 1.2 it runs 0, 1.2, 2.4, 3.6,
                    // 4.8, 6.0, so indices 0 to 4 and 6 are kept and 5 is skipped.
                    if (index == 0 || index == before - 1 || index == Math.floor(nextKeep)) {
                        // always write the first and last line, otherwise a line every skip times
                        gzwriter.write(line + "\n");
                        nextKeep += skip;
                    }
                    index++;
                    line = reader.readLine();
                }
            } finally {
                gzwriter.close();
            }
        } finally {
            reader.close();
        }

        CLog.v(TAG, "compressCurrentDriveFileWithFiltering before=" + before
                + " after=" + index
                + " skip=" + skip);

        // delete the full trip file since we have now compressed it
        currentDriveFile.delete();
    }

    /**
     * Tries both the compressed and the raw file for the drive, since a drive that was never
     * closed has only a raw file.
     */
    public void deleteDrive(String driveId) {
        File driveFile = new File(getPendingDir(), driveId + ".gz");
        boolean deletedCompressed = driveFile.delete();
        driveFile = new File(getPendingDir(), driveId);
        boolean deletedLegacy = driveFile.delete();
        // logged only when something is actually deleted
        if (deletedCompressed || deletedLegacy) {
            CLog.i(TAG, null, "delete driveId=" + driveId
                        + " raw=" + deletedLegacy
                        + " gzip=" + deletedCompressed, null);
        }
    }

    /**
     * Handles one event at a time in arrival order; take blocks while the queue is empty, and only
     * an interrupt ends the loop.
     */
    private class StateChangeProcessor implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    TripLocationEvent event = pendingEvents.take();
                    handleEvent(event);
                }
            } catch (InterruptedException e) {
                CLog.w(TAG, "StateChangeProcessor interrupted", null);
            }
        }
    }
}
