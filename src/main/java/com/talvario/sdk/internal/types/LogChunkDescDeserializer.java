package com.talvario.sdk.internal.types;

import d.e.d.g_2;
import d.e.d.h_2;
import d.e.d.i_2;
import d.e.d.k_2;

import java.lang.reflect.Type;

/**
 * Builds a LogChunkDesc from the "start_offset" and "length" JSON members only.
 */
public class LogChunkDescDeserializer implements h_2<LogChunkDesc> {
    @Override
    public LogChunkDesc deserialize(i_2 json, Type typeOfT, g_2 context) {
        k_2 jsonObject = json.h();
        long startOffset = jsonObject.a.get("start_offset").j();
        int length = jsonObject.a.get("length").f();
        // The two-argument constructor restarts currentOffset at start_offset. No stored progress
        // is read.
        return new LogChunkDesc(startOffset, length);
    }
}
