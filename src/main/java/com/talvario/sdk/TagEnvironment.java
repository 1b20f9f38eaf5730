/*
 * Keeps one Context and passes it to TagUtils helpers and to the static get or getInstance
 * accessors of the stillness detector, tag handler and tag controller. Callers reach adapters,
 * managers and permission checks through this one object without handling the Context themselves.
 */
package com.talvario.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.talvario.sdk.bluetooth.CmtBluetoothAdapter;
import com.talvario.sdk.bluetooth.CmtBluetoothManager;
import com.talvario.sdk.util.TagUtils;

/**
 * Wraps the interactions with the Android context needed to carry out BLE operations
 */
public class TagEnvironment {

    public final Context context;

    public TagEnvironment(Context appContext) {
        this.context = appContext;
    }

    public boolean canBtScan() {
        return TagUtils.canBtScan(context);
    }

    public BluetoothAdapter getAdapter() {
        return TagUtils.getAdapter(context);
    }

    public CmtBluetoothAdapter getCmtBluetoothAdapter() {
        return TagUtils.getCmtBluetoothAdapter(context);
    }

    public CmtBluetoothManager getCmtBluetoothManager() {
        return TagUtils.getCmtBluetoothManager(context);
    }

    public StillnessDetector getStillnessDetector() {
        return StillnessDetector.get(context);
    }

    public SvrTagHandler getTagManager() {
        return SvrTagHandler.getInstance(context);
    }

    public TagController getTagController() {
        return TagController.get(context);
    }

    /**
     * Unlike the scan checks, which go through TagUtils, this check uses ContextCompat directly
     * and is true only when BLUETOOTH_ADMIN is granted.
     */
    public boolean hasAdminPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasScanPermissions() {
        return TagUtils.hasScanPermissions(context);
    }
}
