package com.talvario.sdk.types;

public enum DriverSchedule {
    ON_DUTY,
    OFF_DUTY
}
