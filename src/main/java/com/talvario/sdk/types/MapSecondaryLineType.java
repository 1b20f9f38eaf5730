package com.talvario.sdk.types;

public enum MapSecondaryLineType {
    DEFAULT,
    DISTRACTED
}
