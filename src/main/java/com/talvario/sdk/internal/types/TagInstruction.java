package com.talvario.sdk.internal.types;

/** A server-signed value (base64) to write to a tag characteristic; null characteristic means the command one. */
public class TagInstruction {
    public String characteristic;
    public String data;

    @Override
    public String toString() {
        return "TagInstruction{characteristic=" + characteristic + ", data=" + data + '}';
    }
}
