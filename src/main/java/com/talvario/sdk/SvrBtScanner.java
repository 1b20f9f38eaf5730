/*
 * Scanner for SVR scans, whose manufacturer-data filters come from three fixed UUID constants.
 */
package com.talvario.sdk;

import com.talvario.sdk.bluetooth.CmtScanCallback;
import com.talvario.sdk.util.TagUtils;

import java.util.ArrayList;
import java.util.List;

public class SvrBtScanner extends BtScanner {

    public final List<byte[]> manufacturerData = new ArrayList<>();

    public SvrBtScanner(final CoreEnv env,
                        final CmtScanCallback scanCallback) {
        super(env, BtScanType.SVR, scanCallback);
        // The three payloads are built once here, and the same list is returned on every
        // startScan, giving three filters.
        manufacturerData.add(TagUtils.getManufactureData(TagConstants.SVR_UUID_ACTIVE));
        manufacturerData.add(TagUtils.getManufactureData(TagConstants.SVR_UUID_PARKED));
        manufacturerData.add(TagUtils.getManufactureData(TagConstants.SVR_UUID_INACTIVE));
    }

    @Override
    public List<byte[]> getManufacturerData() {
        return manufacturerData;
    }
}
