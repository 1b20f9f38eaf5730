/*
 * Moves finished filter-engine files from an input directory into bzip2 archives in an output
 * directory, deleting each input once it is compressed. compressPending lists and timestamp-sorts
 * the inputs, then waits up to three passes while the newest file still matches the newest dataset
 * row from BackendNotifier. It leaves the newest file out of the round. With maxBytes above zero,
 * it packs several inputs into each archive and reports the grouping through mergeDatasets. If
 * that mode is off or throws, compressFallback writes one archive per file through compressFile,
 * trying each file up to three times.
 */
package com.talvario.sdk;

import com.talvario.sdk.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.bzip2.CBZip2OutputStream;

public class FileCompressor {
    /**
     * Size threshold for one bulk archive, counted in uncompressed input bytes plus separators. A
     * value of zero or less skips bulk mode.
     */
    public final long maxBytes;
    public final BackendNotifier notifier;
    public final File inputDir;
    public final File outputDir;

    public FileCompressor(BackendNotifier backendNotifier, File input, File output, long maxBytes) {
        this.notifier = backendNotifier;
        this.inputDir = input;
        this.outputDir = output;
        this.maxBytes = maxBytes;
    }

    private void reserved(String s) {
    }

    /**
     * Compresses filter-engine files into the output directory.
     *
     * @return false if there was nothing to compress or the filter engine was not ready
     */
    public boolean compressPending() {
        List<TimestampedFile> files = new ArrayList<>();
        boolean usedBulk = false;

        // Each pass lists the directory again, so files that appear or vanish during the
        // one-second waits are picked up. Files with unparseable names or unreadable contents are
        // deleted here rather than retried.
        for (int waitForFilterTryCount = 0; waitForFilterTryCount < 3; ++waitForFilterTryCount) {
            File[] toCompress = inputDir.listFiles();
            if (toCompress == null) {
                CLog.w("TickCompressor", "FIL dir is null", null);
                return false;
            }

            if (toCompress.length == 0) {
                CLog.w("TickCompressor", "FIL dir is empty", null);
                return false;
            }

            files.clear();
            for (File f : toCompress) {
                TimestampedFile timestampedFile = TimestampedFile.fromFile(f, "TickCompressor");
                if (timestampedFile == null) {
                    CLog.e("TickCompressor", new StringBuilder("Failed to include ").append(f.getName()).append(", deleting").toString());
                    f.delete();
                } else {
                    files.add(timestampedFile);
                }
            }

            if (files.size() == 0) {
                CLog.w("TickCompressor", "FIL dir: no files left to compress", null);
                return false;
            }

            Collections.sort(files);
            // wait while the newest file is still the latest dataset
            TimestampedFile lastValidFile = files.get(files.size() - 1);
            String lastDriveId = notifier.getLastDatasetId();
            // The newest file is treated as still being written while its name equals the newest
            // dataset id. For example, with inputs "100" and "200" and last dataset "200", the
            // method waits; with last dataset "300" or null, it proceeds at once.
            boolean waitForFilterEngine = lastDriveId != null && lastValidFile.file.getName().equals(lastDriveId);
            if (!waitForFilterEngine) {
                CLog.v("TickCompressor", "waitForFilterEngine, ready i=" + waitForFilterTryCount);
                break;
            }

            // On the third pass (index 2) the wait gives up and returns false without compressing
            // anything.
            if (waitForFilterTryCount == 2) {
                CLog.w("TickCompressor", new StringBuilder("waitForFilterEngine, not ready ").append(FileUtils.getDirList(inputDir)).toString(), null);
                return false;
            }

            CLog.v("TickCompressor", "waitForFilterEngine, not ready i=" + waitForFilterTryCount);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                CLog.e("TickCompressor", "run", e);
                Thread.currentThread().interrupt();
                return false;
            }
        }

        // the newest file is not compressed in this round
        files.remove(files.size() - 1);

        // Example with maxBytes 100 and inputs A (60 bytes), B (50) and C (30). A opens A.bz2 at
        // 60 bytes. B adds a newline and the count reaches 111, so A.bz2 is closed. C opens C.bz2
        // at 30 bytes and is closed after the loop. mergeMap ends up as A→A, B→A, C→C.
        if (this.maxBytes > 0) {
            FileOutputStream fileOutputStream = null;
            BufferedInputStream bufferedInputStream = null;
            try {
                BufferedOutputStream bufferedOutputStream = null;
                long currentBytes = 0;
                Map<String, String> mergeMap = new HashMap<>();
                String outputFilename = null;
                for (TimestampedFile timestampedFile : files) {
                    // A null stream means no archive is open. A new archive takes its name from
                    // the first file it holds.
                    if (bufferedOutputStream == null) {
                        outputFilename = timestampedFile.file.getName();
                        File outputFile = new File(outputDir, timestampedFile.file.getName() + ".bz2");
                        fileOutputStream = new FileOutputStream(outputFile);
                        // Ant's CBZip2OutputStream does not write the "BZ" magic itself, so those
                        // two bytes are written before the compressed stream starts.
                        fileOutputStream.write(("BZ").getBytes());
                        CBZip2OutputStream bZip2OutputStream = new CBZip2OutputStream(fileOutputStream, 9);
                        bufferedOutputStream = new BufferedOutputStream(bZip2OutputStream, 3);
                        CLog.d("TickCompressor", "opened output file " + outputFile.getName());
                        currentBytes = 0;
                    } else {
                        // empty line
                        byte[] emptyLine = ("\n").getBytes();
                        // Files after the first one in an archive are separated by a newline, and
                        // the newline counts toward maxBytes.
                        currentBytes += emptyLine.length;
                        bufferedOutputStream.write(emptyLine);
                    }

                    byte[] buffer = new byte[65536];
                    bufferedInputStream = new BufferedInputStream(new FileInputStream(timestampedFile.file));
                    while (true) {
                        int bytesRead = bufferedInputStream.read(buffer);
                        if (bytesRead <= 0) break;
                        currentBytes += bytesRead;
                        // usedBulk is reset on every read and becomes true only at the end of the
                        // try block. So a failure anywhere in bulk mode sends the whole list to
                        // compressFallback.
                        usedBulk = false;
                        bufferedOutputStream.write(buffer, 0, bytesRead);
                    }
                    bufferedInputStream.close();
                    CLog.d("TickCompressor", "Wrote " + timestampedFile.file + " to " + outputFilename + " total=" + currentBytes);
                    // Maps each input name to the name of its archive's first file, and
                    // mergeDatasets later renames the dataset rows to match.
                    mergeMap.put(timestampedFile.file.getName(), outputFilename);

                    // The size check runs only after a whole file is written, so an archive can
                    // exceed maxBytes by up to one file.
                    if (currentBytes >= maxBytes) {
                        CLog.d("TickCompressor", "closed output file " + outputFilename + " in loop");
                        bufferedOutputStream.close();
                        bufferedOutputStream = null;
                    }
                }
                if (bufferedOutputStream != null) {
                    CLog.d("TickCompressor", "closed output file " + outputFilename + " outside loop");
                    bufferedOutputStream.close();
                }

                // delete de-facto-compressed input files only if compression output succeeded
                for (TimestampedFile timestampedFile : files) {
                    timestampedFile.file.delete();
                }

                notifier.mergeDatasets(mergeMap);
                usedBulk = true;
            } catch (Exception e) {
                CLog.e("TickCompressor", "bulk", e);
                closeQuietly(bufferedInputStream);
                closeQuietly(fileOutputStream);
            }
        }

        if (!usedBulk) {
            compressFallback(files);
        }

        // true means a round ran, even if some files failed in the fallback.
        return true;
    }

    /**
     * Compresses one file at a time.
     */
    private void compressFallback(List<TimestampedFile> files) {
        CLog.i("TickCompressor", null, "fallback: start", null);

        for (TimestampedFile timestampedFile : files) {
            try {
                int attempt = 0;
                // Up to three attempts per file, with a one-second pause after each failure,
                // including the last one.
                for (; attempt < 3; ++attempt) {
                    if (compressFile(timestampedFile.file)) {
                        CLog.i("TickCompressor", null, "compressAndMoveOneFile OK file=" + timestampedFile.file.getName(), null);
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt stops the whole fallback and restores the interrupt flag.
                        // The remaining files stay in the input directory.
                        CLog.e("TickCompressor", "fallback", e);
                        Thread.currentThread().interrupt();
                        return;
                    }
                }

                // a file that failed all three attempts stays for the next run
                if (attempt < 3) {
                    timestampedFile.file.delete();
                }
            } catch (Exception e) {
                // An unexpected exception skips only this file, and the loop continues with the
                // next one.
                CLog.e("TickCompressor", "fallback", e);
            }
        }

        CLog.v("TickCompressor", "fallback: end");
    }

    private boolean compressFile(File file) {
        // An empty input produces no archive but counts as success, so the fallback then deletes
        // it.
        if (file.length() == 0) {
            CLog.d("TickCompressor", "skipping empty filter engine file " + file.getName());
            return true;
        }

        FileOutputStream fileOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            File outputFile = new File(outputDir, file.getName() + ".bz2");
            fileOutputStream = new FileOutputStream(outputFile);
            // compressor name prefix
            String prefix = "BZ";
            fileOutputStream.write(prefix.getBytes());
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            CBZip2OutputStream bZip2OutputStream = new CBZip2OutputStream(fileOutputStream, 9);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(bZip2OutputStream, 3);
            byte[] buffer = new byte[65536];
            while (true) {
                int bytesRead = bufferedInputStream.read(buffer);
                if (bytesRead <= 0) break;
                bufferedOutputStream.write(buffer, 0, bytesRead);
            }
            bufferedInputStream.close();
            // Closing the buffered stream finishes the bzip2 stream and closes fileOutputStream
            // beneath it. The second close of each stream in the finally block has no effect.
            bufferedOutputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            CLog.e("TickCompressor", new StringBuilder("FileNotFoundException reading file ").append(file.getName()).toString(), e);
        } catch (IOException e) {
            CLog.e("TickCompressor", new StringBuilder("IOException compressing file ").append(file.getName()).toString(), e);
        } finally {
            closeQuietly(bufferedInputStream);
            closeQuietly(fileOutputStream);
        }
        return false;
    }

    /**
     * Ignores null and swallows IOException, so a failed close does not replace the error already
     * being handled.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing more can be done with this stream
        }
    }
}
