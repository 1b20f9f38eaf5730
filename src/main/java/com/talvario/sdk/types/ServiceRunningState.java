package com.talvario.sdk.types;

public enum ServiceRunningState {
    RUNNING,
    NOT_RUNNING
}
