/*
 * Static Bluetooth helpers: permission-gated access to the SDK's Cmt Bluetooth wrapper and to the
 * platform BluetoothManager and BluetoothAdapter, checks for whether a scan can start, and byte
 * packing for company ids, MAC addresses and manufacturer data. canBtScan first calls
 * hasScanPermissions, then isBtEnabled, which goes through getCmtBluetoothAdapter and
 * getCmtBluetoothManager. A missing BLUETOOTH permission becomes a null at each getter, and each
 * caller shown here checks for that null. The class holds no mutable state, only static constants.
 */
package com.talvario.sdk.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.talvario.sdk.CLog;
import com.talvario.sdk.TagConstants;
import com.talvario.sdk.bluetooth.CmtBluetoothAdapter;
import com.talvario.sdk.bluetooth.CmtBluetoothManager;
import com.talvario.sdk.bluetooth.CmtBluetoothProvider;
import com.talvario.sdk.bluetooth.CmtBluetoothType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class TagUtils {
    /**
     * Bluetooth implementation looked up by the name "REAL" and passed to CmtBluetoothProvider on
     * every manager lookup in this class.
     */
    public static final CmtBluetoothType CMT_BLUETOOTH_TYPE = CmtBluetoothType.valueOf("REAL");
    public static final String TAG = "TagUtils";

    /**
     * Only BLUETOOTH is checked here, not BLUETOOTH_ADMIN, so a non-null result does not mean
     * scanning is permitted.
     */
    public static CmtBluetoothManager getCmtBluetoothManager(Context c) {
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return CmtBluetoothProvider.getCmtBluetoothManager(c, CMT_BLUETOOTH_TYPE);
    }

    public static CmtBluetoothAdapter getCmtBluetoothAdapter(Context c) {
        CmtBluetoothManager m = getCmtBluetoothManager(c);
        if (m == null) {
            return null;
        }
        return m.getAdapter();
    }

    /**
     * Permissions are checked before the adapter, so a device without them logs only the
     * permission message and never touches the adapter.
     */
    public static boolean canBtScan(Context c) {
        if (!hasScanPermissions(c)) {
            CLog.v(TAG, "canBtScan: missing permissions");
            return false;
        }

        return isBtEnabled(c);
    }

    /**
     * Checks only that BLUETOOTH and BLUETOOTH_ADMIN are granted; no hardware feature is queried.
     */
    public static boolean deviceSupportsBTLE(Context c) {
        return ContextCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean useBt5Apis() {
        return true;
    }

    public static boolean hasScanPermissions(Context c) {
        // Without the minimal location permission from PermissionUtils the Bluetooth permissions
        // are not even checked.
        if (!PermissionUtils.hasMinimalGpsPermission(c)) {
            return false;
        }

        // Location permission implied above
        return ContextCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A null adapter, from a missing permission or a missing manager, counts as disabled.
     */
    public static boolean isBtEnabled(Context c) {
        CmtBluetoothAdapter a = getCmtBluetoothAdapter(c);
        if (a == null) {
            CLog.v(TAG,"canBtScan: null adapter");
            return false;
        }
        boolean enabled = a.isEnabled();
        CLog.v(TAG,"canBtScan: enabled=" + enabled);
        return enabled;
    }

    /**
     * Platform service, bypassing the Cmt wrapper but using the same BLUETOOTH permission gate.
     */
    public static BluetoothManager getManager(Context c) {
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Null when the permission is missing or the system returns no Bluetooth service.
     */
    public static BluetoothAdapter getAdapter(Context c) {
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return null;
        }
        return manager.getAdapter();
    }

    /**
     * Null or zero returns the generic constant array itself, not a copy; any positive id gets a
     * copy with the id stored little-endian in bytes 1 and 2, e.g. 0x0102 gives byte 1 = 0x02 and
     * byte 2 = 0x01. Negative ids throw.
     */
    public static byte[] getCompanyUuid(Short companyId) {
        if (companyId == null || companyId == 0) {
            return TagConstants.DRIVEWELL_GENERIC_UUID;
        } else {
            if (companyId < 0) {
                throw new RuntimeException("getCompanyUuid: cannot be negative " + companyId);
            }
            byte[] uuid = Arrays.copyOf(TagConstants.DRIVEWELL_GENERIC_UUID, TagConstants.DRIVEWELL_GENERIC_UUID.length);
            uuid[1] = (byte) (companyId & 0x00ff);
            uuid[2] = (byte) (companyId >> 8 & 0x00ff);
            return uuid;
        }
    }

    /**
     * Records shorter than 12 bytes give -1. Otherwise bytes 10 and 11 are read little-endian,
     * e.g. 0x02 then 0x01 gives 0x0102 = 258.
     */
    public static short getCompanyId(byte[] scanRecord) {
        if (scanRecord == null || scanRecord.length < 12) {
            return -1;
        }
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(scanRecord[10]);
        buffer.put(scanRecord[11]);
        return buffer.getShort(0);
    }

    /**
     * Six bytes: two fixed prefix bytes, then major and minor each low byte first, e.g. major
     * 0x1234 gives 0x34, 0x12.
     */
    public static byte[] getMacFromMajorMinor(short major, short minor) {
        ByteBuffer buffer = ByteBuffer.allocate(6);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // fixed two-byte prefix, then major and minor in little-endian order
        buffer.put((byte) 76);
        buffer.put((byte) -72);
        buffer.put((byte) (major & 0x00ff));
        buffer.put((byte) ((major & 0xff00) >> 8));
        buffer.put((byte) (minor & 0x00ff));
        buffer.put((byte) ((minor & 0xff00) >> 8));
        return buffer.array();
    }

    /**
     * Output is two bytes longer than the input; an empty record gives just the two header bytes.
     */
    public static byte[] getManufactureData(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        byte[] data = new byte[2 + scanRecord.length];
        // prepend two fixed header bytes
        data[0] = 02;
        data[1] = 21;
        for (int i = 0; i < scanRecord.length; i++) {
            data[i + 2] = scanRecord[i];
        }
        return data;
    }

    /**
     * Bytes are rendered as hex joined by colons through StringUtils.getHex.
     */
    public static String getHexString(byte[] bytes) {
        return StringUtils.getHex(bytes, ":");
    }

    /**
     * True only when the running package name equals the literal exactly.
     */
    public static boolean isDiscoveryInsureApp(Context ctx) {
        return "za.co.discovery.insure.drivingapp".equals(ctx.getPackageName());
    }


}
