/*
 * Holds one tag request: its name, its payloads, the handler that receives the result, and at most
 * one found tag. setTag stores the tag, and deliverTag passes it to the handler once and then
 * clears it, so another call does nothing until setTag runs again.
 */
package com.talvario.sdk;

import java.util.List;

public class PendingTagRequest {
    public final List<byte[]> payloads;
    public final String name;
    public final TagHandler handler;
    public BtScanRecord tag;

    public PendingTagRequest(String name, TagHandler handler, List<byte[]> payloads) {
        this.name = name;
        this.handler = handler;
        this.payloads = payloads;
    }

    public void setTag(BtScanRecord tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        // Produces "[name,handler]" and leaves out the payloads and the tag.
        StringBuilder s = new StringBuilder("[");
        s.append(this.name).append(",");
        s.append(this.handler).append("]");
        return s.toString();
    }

    public void deliverTag() {
        if (tag != null) {
            handler.handleTag(tag);
            tag = null;
        }
    }
}
