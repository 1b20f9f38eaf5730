package com.talvario.sdk.tuple;

/** A screen or shutdown event. */
public class UITuple {
    public enum UIEvent { SCREEN_ON_LOCKED, SCREEN_ON_UNLOCKED, SCREEN_OFF_LOCKED, SCREEN_OFF_UNLOCKED, SHUTDOWN }

    public final UIEvent event;

    public UITuple(UIEvent event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return "UITuple{event=" + event + '}';
    }
}
