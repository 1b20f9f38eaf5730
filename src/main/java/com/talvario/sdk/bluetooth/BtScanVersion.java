/*
 * Enumerates scan version labels that carry no data or behaviour of their own.
 */
package com.talvario.sdk.bluetooth;

public enum BtScanVersion {
    BT4,
    BT5,
    BT8,
    MOCK,
    TEST,
    RESUMED
}
