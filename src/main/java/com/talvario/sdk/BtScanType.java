package com.talvario.sdk;

/** What a Bluetooth scan looks for: linked tags or SVR beacons. */
public enum BtScanType {
    TAG,
    SVR
}
