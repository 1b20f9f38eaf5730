/*
 * Simplest EventSource: it emits an event that carries only the given type, with null as the
 * second argument.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.clog.JsonEntryEvent;

public class TypedEventSource implements EventSource {

    public final String type;

    public TypedEventSource(String type) {
        this.type = type;
    }

    @Override
    public JsonEntryEvent toJsonEntryEvent() {
        return new JsonEntryEvent(type, null);
    }
}
