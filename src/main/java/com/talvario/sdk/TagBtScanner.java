/*
 * Scanner for tag scans, whose filter payloads are fetched from TagController on each startScan
 * call, so they can change between registrations.
 */
package com.talvario.sdk;

import com.talvario.sdk.bluetooth.CmtScanCallback;

import java.util.List;

public class TagBtScanner extends BtScanner {

    public TagBtScanner(final CoreEnv env,
                        final CmtScanCallback scanCallback) {
        super(env, BtScanType.TAG, scanCallback);
    }

    @Override
    public List<byte[]> getManufacturerData() {
        return TagController.getManufacturerData(env.getContext(), "BtScan5TagScanner");
    }
}
