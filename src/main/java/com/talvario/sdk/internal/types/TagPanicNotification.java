package com.talvario.sdk.internal.types;

import java.util.Arrays;

/** A panic notification packet from a tag: type 9, then the trigger source. */
public class TagPanicNotification {
    public final byte trigger;
    public final byte[] data;

    public TagPanicNotification(byte[] data) {
        if (data == null || data.length < 2 || data[0] != 9) {
            throw new IllegalArgumentException("Not a panic notification: " + Arrays.toString(data));
        }
        this.trigger = data[1];
        this.data = data.clone();
    }

    @Override
    public String toString() {
        return "TagPanicNotification{trigger=" + trigger + ", data=" + Arrays.toString(data) + '}';
    }
}
