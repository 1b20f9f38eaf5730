package com.talvario.sdk.types;

public enum CustomerStatus {
    Trial,
    PolicyHolder
}
