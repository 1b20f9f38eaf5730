package com.talvario.sdk.types;

public enum Heartbeat {
    FOREGROUND
}
