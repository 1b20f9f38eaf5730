package com.talvario.sdk.types;

public enum BatteryState {
    OK,
    LOW,
    POWER_SAVE
}
