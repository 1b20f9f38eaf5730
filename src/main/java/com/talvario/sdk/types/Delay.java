package com.talvario.sdk.types;

/** NONE runs a remote task now, OK lets the scheduler skip it if it ran recently, FORCED always runs it. */
public enum Delay {
    NONE,
    OK,
    FORCED
}
