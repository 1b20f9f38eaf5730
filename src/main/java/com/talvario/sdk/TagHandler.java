package com.talvario.sdk;

/**
 * Receives tags delivered by a pending tag request.
 */
public interface TagHandler {
    /**
     * Called with a found tag.
     *
     * @param tag the tag scan record
     */
    void handleTag(BtScanRecord tag);
}
