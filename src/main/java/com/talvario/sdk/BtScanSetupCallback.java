package com.talvario.sdk;

/** Result of registering or unregistering a Bluetooth scan. */
public interface BtScanSetupCallback {
    void onSuccess();

    void onFailure(Exception e);
}
