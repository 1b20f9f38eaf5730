/*
 * File helpers for directory listings and ages, recursive deletion, UTF-8 text input and output,
 * compression, and JSON loaded from assets. compressFile and readFileToString work as a pair.
 * compressFile writes a GZIP stream, or a two-byte marker followed by a BZIP2 stream.
 * readFileToString locates files by their .gz or .bz2 suffix and removes the same layers. Both
 * text readers join lines from readLine without separators, so multi-line content comes back as a
 * single line.
 */
package com.talvario.sdk.util;

import android.content.Context;

import com.talvario.sdk.CLog;
import com.talvario.sdk.types.CompressionType;

import app.text.TextHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.bzip2.CBZip2InputStream;
import org.apache.tools.bzip2.CBZip2OutputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    /**
     * Each entry becomes "[name,age=ms]", with age measured from now, for example
     * "[log.txt,age=1500]". An empty directory yields "empty".
     */
    public static String getDirList(File dir) {
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        File[] files = dir.listFiles();
        for (File file : files) {
            long age = now - file.lastModified();
            sb.append(TextHelper.newBuilderFrom("[").append(file.getName()).append(",age=").append(age).append("]"));
        }
        return (files.length > 0) ? sb.toString() : "empty";
    }

    public static void dumpDirList(String tag, File dir, String name) {
        CLog.i(tag, null, TextHelper.buildPair(name, ": ").append(getDirList(dir)).toString(), null);
    }

    /**
     * Returns the age of the oldest file directly in the directory.
     */
    public static long getAgeOfOldestFile(File dir) {

        long now = System.currentTimeMillis();
        File[] files = dir.listFiles();

        // Starting at 0 means an empty directory returns 0. Files whose modification time is later
        // than now also contribute nothing.
        long maxAge = 0L;

        for (File file : files) {
            long age = now - file.lastModified();

            if (age > maxAge) {
                maxAge = age;
            }
        }

        return maxAge;
    }

    /**
     * Walks the tree and removes all files.
     *
     * @return file count including directories
     */
    public static int cleanDir(String tag, File dir) {

        // Removes everything inside dir but keeps dir itself. The count covers every file and
        // subdirectory actually deleted.
        String name = dir.getName();

        int len = 0;
        File[] files = dir.listFiles();

        for (File file : files) {
            len += cleanAndRemoveDir(file);
        }

        CLog.v(tag, "deleted " + len + " files from " + name);

        return len;
    }

    /**
     * Walks the tree and removes all files.
     *
     * @return file count including directories
     */
    public static int cleanAndRemoveDir(File dir) {

        int len = 0;

        // Children go first because File.delete fails on a non-empty directory. Only successful
        // deletions count, so a directory holding two files yields 3.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();

            for (File file : files) {
                len += cleanAndRemoveDir(file);
            }
        }

        if (dir.delete()) {
            len += 1;
        }

        return len;
    }

    public static void writeStringToPlaintextFile(File file, String s) throws IOException {
        // Replaces any existing content. Try-with-resources closes the writer and the stream
        // beneath it.
        try (OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            os.write(s);
        }
    }

    public static String readPlaintextFileAsString(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            StringBuffer sb = new StringBuffer();
            String line = reader.readLine();
            // Line separators are dropped, so a file containing "a\nb" reads back as "ab".
            while (line != null) {
                sb.append(line);
                line = reader.readLine();
            }
            return sb.toString();
        }
    }

    public static String readFileToString(String tag, File dir, String name, CompressionType compressionType) throws IOException {

        // Locks on the File object itself. Other callers are excluded only if they synchronize on
        // that same instance.
        synchronized (dir) {
            File file = null;

            // For UNKNOWN, the code tries the plain name, then name.gz, then name.bz2, and takes
            // the first that exists. If only report.gz exists, it is read as GZIP. If none exist,
            // the method returns null.
            if (compressionType == CompressionType.UNKNOWN) {
                CompressionType type;
                file = new File(dir, name);
                if (file.exists()) {
                    type = CompressionType.NONE;
                } else {
                    file = new File(dir, name + ".gz");
                    if (file.exists()) {
                        type = CompressionType.GZIP;
                    } else {
                        file = new File(dir, name + ".bz2");
                        if (file.exists()) {
                            type = CompressionType.BZIP2;
                        } else {
                            CLog.w(tag, "File does not exist name=" + name, null);
                            return null;
                        }
                    }
                }

                compressionType = type;
            } else if (compressionType == CompressionType.GZIP) {
                file = new File(dir, name + ".gz");

            } else if (compressionType == CompressionType.BZIP2) {
                file = new File(dir, name + ".bz2");

            } else if (compressionType == CompressionType.NONE) {
                file = new File(dir, name);
            }

            CLog.d(tag, "readFile " + file.getAbsolutePath() + " exists=" + file.exists());

            // For an explicit type, existence is not checked first, so a missing file surfaces
            // here as FileNotFoundException.
            InputStream is = new FileInputStream(file);
            try {
                if (compressionType == CompressionType.GZIP) {
                    is = new GZIPInputStream(is);
                }
                if (compressionType == CompressionType.BZIP2) {

                    // skip the "BZ" header bytes written by compressFile
                    is.read();
                    is.read();
                    is = new CBZip2InputStream(is, false);
                }

                // Decodes with the platform default charset, unlike the UTF-8 plaintext helpers
                // above.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuffer sb = new StringBuffer();
                String line = reader.readLine();
                while (line != null) {
                    sb.append(line);
                    line = reader.readLine();
                }
                reader.close();
                return sb.toString();
            } finally {
                is.close();
            }
        }
    }

    public static void compressFile(String tag, File inFile, File outFile, CompressionType compressionType) {

        byte[] buffer = new byte[64 * 1024];

        try {
            if (outFile.exists()) { // this shouldn't happen but just in case...
                CLog.w(tag, "compress file found existing file name=" + outFile, null);
                outFile.delete();
            }

            BufferedInputStream in = new BufferedInputStream(new FileInputStream(inFile));
            FileOutputStream fos = null;
            BufferedOutputStream out;

            try {
                fos = new FileOutputStream(outFile);
                // Any type other than GZIP, NONE included, takes the BZIP2 branch.
                if (compressionType == CompressionType.GZIP) {
                    out = new BufferedOutputStream(new GZIPOutputStream(fos));

                } else {
                    fos.write("BZ".getBytes()); // header that readFileToString skips again
                    out = new BufferedOutputStream(new CBZip2OutputStream(fos, 3));
                }

                // Copies through the 64 KiB buffer until read returns -1 at the end of input.
                int len = in.read(buffer);
                while (len > 0) {
                    out.write(buffer, 0, len);
                    len = in.read(buffer);
                }
                in.close();
                // Closing out finishes the compressed stream, including the GZIP trailer or the
                // last BZIP2 block, before the finally block closes the underlying streams.
                out.close();
            } finally {
                in.close();
                if (fos != null) {
                    fos.close();
                }
            }

            CLog.d(tag, "compressed OK in=" + inFile.getName() + " out=" + outFile.getName());

        } catch (FileNotFoundException e) {
            TextHelper.logWarnObject("FileNotFoundException reading file ", inFile, tag, null);

        } catch (IOException e) {
            CLog.w(tag, TextHelper.newBuilderFrom("IOException compressing file ").append(inFile.getName()).append(" ex=").append(e.toString()).toString(), null);

        } catch (Exception e) {
            CLog.w(tag, TextHelper.newBuilderFrom("Exception compressing file ").append(inFile.getName()).append(" ex=").append(e.toString()).toString(), null);
        }
    }

    public static int getFileCount(String tag, File dir) {
        try {
            // listFiles returns null for a path that is missing or not a directory. The resulting
            // exception is caught and reported as a count of 0.
            return dir.listFiles().length;
        } catch (Exception e) {
            CLog.w(tag, TextHelper.newBuilderFrom("getFileCount ex=").append(e.getMessage()).toString(), null);
            return 0;
        }
    }

    public static JSONObject loadJSONFromAsset(Context context, String jsonFileName) {
        String json = null;
        try {
            // Reads the whole asset into memory in 8 KiB chunks, then decodes it as UTF-8.
            InputStream is = context.getAssets().open(jsonFileName);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] buffer = new byte[8192];

            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            is.close();

            json = new String(bos.toByteArray(), "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        // Returns null if the asset cannot be read or its text is not a JSON object. Both failures
        // are only printed as stack traces.
        JSONObject obj = null;
        try {
            obj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

}
