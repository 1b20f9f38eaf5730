package com.talvario.sdk.tuple;

/** A phone call state change. */
public class TelephoneTuple {
    public enum TelephoneEvent { CALL_STATE_IDLE, CALL_STATE_RINGING, CALL_STATE_OFFHOOK, CALL_STATE_UNAVAILABLE }

    public final TelephoneEvent event;

    public TelephoneTuple(TelephoneEvent event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return "TelephoneTuple{event=" + event + '}';
    }
}
