package com.talvario.sdk.types;

public enum CompetitionMode {
    ACTIVE,
    NOT_ACTIVE
}
