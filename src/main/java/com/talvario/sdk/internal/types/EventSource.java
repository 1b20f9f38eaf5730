/*
 * Contract for objects convertible to a JsonEntryEvent, plus two drive event type names.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.clog.JsonEntryEvent;

public interface EventSource {

    String EVENT_TYPE_DRIVE_START = "cmt_drive_start";
    String EVENT_TYPE_DRIVE_STOP = "cmt_drive_stop";

    JsonEntryEvent toJsonEntryEvent();
}
