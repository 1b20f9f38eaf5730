package com.talvario.sdk.types;

/** UNKNOWN asks the reader to detect the type from the file header. */
public enum CompressionType {
    NONE,
    GZIP,
    BZIP2,
    UNKNOWN
}
