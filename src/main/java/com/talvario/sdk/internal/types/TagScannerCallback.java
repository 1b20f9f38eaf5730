package com.talvario.sdk.internal.types;

/** Told about each tag address a scan finds. */
public interface TagScannerCallback {
    void handleTag(String address);
}
