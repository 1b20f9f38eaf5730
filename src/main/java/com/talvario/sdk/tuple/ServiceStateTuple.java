package com.talvario.sdk.tuple;

/** State of the recording service. */
public class ServiceStateTuple {
    public final String state;
    public final boolean foreground;

    public ServiceStateTuple(String state, boolean foreground) {
        this.state = state;
        this.foreground = foreground;
    }

    @Override
    public String toString() {
        return "ServiceStateTuple{state=" + state + ", foreground=" + foreground + '}';
    }
}
