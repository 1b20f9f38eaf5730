package com.talvario.sdk.clog;

import com.talvario.sdk.types.CompressionType;

/** File naming and compression of rotated device logs. */
public final class CLogConstants {
    public static final String LOG_FILENAME_EXTENSION = ".bz2";
    /** Archives are named by time plus this suffix, so the uploader finds them by the extension. */
    public static final String ARCHIVE_SUFFIX = LOG_FILENAME_EXTENSION;
    public static final CompressionType COMPRESSION_TYPE = CompressionType.BZIP2; // CLogUploader posts them as Content-Encoding: bzip2

    private CLogConstants() {
    }
}
