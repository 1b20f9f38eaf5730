package com.talvario.sdk.tuple;

import com.talvario.sdk.Clock;

import java.util.HashMap;
import java.util.Map;

/** A device event with its time and optional details; rowId is its id in the events database. */
public class DeviceEventTuple {
    public transient long rowId;
    public final long ts;
    public final DeviceEvent event;
    public final Long lastEventEndTs;
    public final Integer count;
    public final Map<String, Object> blob;

    public DeviceEventTuple(DeviceEvent event) {
        this(event, (Map<String, Object>) null);
    }

    public DeviceEventTuple(DeviceEvent event, Map<String, Object> blob) {
        this(0L, Clock.now(), event, null, null, blob);
    }

    public DeviceEventTuple(DeviceEvent event, String key, Object value) {
        this(event, singleEntry(key, value));
    }

    public DeviceEventTuple(long rowId, long ts, DeviceEvent event, Long lastEventEndTs, Integer count, Map<String, Object> blob) {
        this.rowId = rowId;
        this.ts = ts;
        this.event = event;
        this.lastEventEndTs = lastEventEndTs;
        this.count = count;
        this.blob = blob;
    }

    private static Map<String, Object> singleEntry(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Override
    public String toString() {
        return "DeviceEventTuple{rowId=" + rowId + ", ts=" + ts + ", event=" + event + ", lastEventEndTs="
                + lastEventEndTs + ", count=" + count + ", blob=" + blob + '}';
    }
}
