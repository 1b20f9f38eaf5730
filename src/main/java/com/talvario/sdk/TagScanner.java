/*
 * Runs a repeating Bluetooth LE scan on a background thread and reports matching tag addresses to
 * a callback on the main thread. startTagScan launches a duty-cycle thread; on each pass it
 * reports the tag the status manager says is connected, scans for 14 seconds, then stops the scan
 * for 1 second. A scan record matches when its 16 bytes starting at offset 9 equal one of the
 * configured UUIDs. The connected-tag path and the scan callback share seenTags, so an address is
 * delivered once until reset clears the set. stopTagScan interrupts and joins the thread before
 * stopping the scan.
 */
package com.talvario.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.talvario.sdk.bluetooth.CmtBluetoothAdapter;
import com.talvario.sdk.bluetooth.CmtBluetoothDevice;
import com.talvario.sdk.bluetooth.CmtBluetoothManager;
import com.talvario.sdk.bluetooth.CmtBluetoothProvider;
import com.talvario.sdk.bluetooth.CmtBluetoothType;
import com.talvario.sdk.internal.types.TagScannerCallback;
import com.talvario.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TagScanner {
    private static final String TAG = "TagScanner";

    public final Context context;
    public final TagScannerCallback callback;
    public final Handler handler;
    /**
     * Shared with each TagLeScanCallback as seenAddresses, and always guarded by synchronizing on
     * the set itself rather than on lock.
     */
    public final Set<String> seenTags = new HashSet<>();
    public final List<byte[]> uuids;
    public final boolean matchesGeneric;
    /**
     * Guards creating, interrupting and joining dutyCycleThread, so start and stop calls from
     * different threads do not race.
     */
    public final Object lock = new Object();
    public final TagStatusManager tagStatusManager;

    public Thread dutyCycleThread;
    public TagLeScanCallback leScanCallback;

    /**
     * With a null or empty list, the scanner falls back to the generic and LINKME UUIDs and turns
     * generic matching on. Otherwise generic matching is on only if some entry equals the generic
     * UUID by content, since Arrays.equals compares elements rather than references.
     */
    public TagScanner(Context context, List<byte[]> uuids, TagScannerCallback callback) {
        this.context = context;
        this.callback = callback;
        this.tagStatusManager = TagStatusManager.get(new DefaultCoreEnv(context));
        // Bound to the main looper, so every callback.handleTag call runs on the main thread,
        // whichever thread found the tag.
        handler = new Handler(Looper.getMainLooper());
        if (uuids != null && !uuids.isEmpty()) {
            this.uuids = uuids;
            boolean containsGeneric = false;
            for (byte[] uuid : uuids) {
                if (Arrays.equals(uuid, TagConstants.DRIVEWELL_GENERIC_UUID)) {
                    containsGeneric = true;
                    break;
                }
            }
            matchesGeneric = containsGeneric;
            CLog.d(TAG, "match generic beacon " + matchesGeneric);
        } else {
            this.uuids = new ArrayList<>();
            this.uuids.add(TagConstants.DRIVEWELL_GENERIC_UUID);
            this.uuids.add(TagConstants.LINKME_UUID);
            matchesGeneric = true;
        }
    }

    public void reset() {
        synchronized (seenTags) {
            seenTags.clear();
        }
    }

    public void startTagScan() {
        CLog.i(TAG, null, "startTagScan", null);
        synchronized (lock) {
            // A new thread is created only when none exists or the previous one has finished, so
            // repeated start calls never run two cycles at once.
            if (dutyCycleThread == null || !dutyCycleThread.isAlive()) {
                dutyCycleThread = new Thread(new DutyCycleRunnable(), "BluetoothDutyCycleThread");
                dutyCycleThread.start();
            }
        }
    }

    public void stopTagScan() {
        CLog.i(TAG, null, "stopTagScan", null);
        synchronized (lock) {
            if (dutyCycleThread != null) {
                dutyCycleThread.interrupt();
                try {
                    // The interrupt wakes whichever sleep the loop is in. Joining waits until the
                    // loop has exited, so it cannot restart the scan after this method stops it.
                    dutyCycleThread.join();
                } catch (InterruptedException e) {
                    CLog.v(TAG, "stopTagScan " + e.getMessage());
                }
                dutyCycleThread = null;
            }
        }
        // Called after the join because an interrupt during the 14-second sleep leaves the scan
        // running.
        startOrStopLeScan(false);
    }

    @SuppressLint("MissingPermission")
    private void startOrStopLeScan(boolean start) {
        CLog.v(TAG, "startStopScan: start=" + start);

        CmtBluetoothManager manager = CmtBluetoothProvider.getCmtBluetoothManager(context, CmtBluetoothType.REAL);

        final CmtBluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        // Each call fetches the manager again. With no adapter or no BLUETOOTH_ADMIN grant, the
        // call only logs, and neither start nor stop takes effect.
        if (adapter == null) {
            CLog.w(TAG, "startStopScan: null adapter", null);
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            CLog.w(TAG, "startStopScan: missing BLUETOOTH_ADMIN permission", null);
        } else if (start) {
            // A fresh callback is made on each start. The adapter's stop call needs this same
            // instance, so it is kept in leScanCallback until the scan is stopped.
            leScanCallback = new TagLeScanCallback(uuids, matchesGeneric, seenTags, handler, callback);
            adapter.startLeScan(leScanCallback);
            CLog.v(TAG, "startStopScan: started");
        } else if (leScanCallback != null) {
            adapter.stopLeScan(leScanCallback);
            leScanCallback = null;
            CLog.v(TAG, "startStopScan: stopped");
        } else {
            CLog.w(TAG, "Cannot stop scanning when mScanResponseHandler is null", null);
        }
    }

    private void reportConnectedTag() {
        String tag = tagStatusManager.getConnectedTagMacAddress();
        if (tag != null) {
            CLog.i(TAG, null, "Connected to " + tag, null);
            reportTag(tag);
        } else {
            CLog.d(TAG, "Not connected");
        }
    }

    private void notifyTag(String address) {
        callback.handleTag(address);
    }

    /**
     * Dedupes devices already reported since the last reset.
     */
    private void reportTag(String address) {
        // The check and the add happen under one monitor, so two threads reporting the same
        // address produce a single notification. The post happens after the monitor is released.
        synchronized (seenTags) {
            if (seenTags.contains(address)) {
                return;
            }
            seenTags.add(address);
        }

        handler.post(() -> notifyTag(address));
    }

    private class DutyCycleRunnable implements Runnable {
        @Override
        public void run() {
            CLog.i(TAG, null, "BluetoothDutyCycleThread: starting", null);

            try {
                // Thread.interrupted clears the flag as it reads it. The loop ends either here or
                // through the InterruptedException thrown by a sleep.
                while (!Thread.interrupted()) {
                    CLog.v(TAG, "BluetoothDutyCycleThread on");

                    reportConnectedTag();
                    startOrStopLeScan(true);

                    // One pass takes about 15 seconds: 14 seconds scanning and 1 second idle.
                    Thread.sleep(14000);

                    // stop BLE scan
                    CLog.v(TAG, "BluetoothDutyCycleThread off");
                    startOrStopLeScan(false);

                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                CLog.v(TAG, "BluetoothDutyCycleThread " + e);
            }

            CLog.i(TAG, null, "BluetoothDutyCycleThread: exiting", null);
        }
    }

    private static class TagLeScanCallback implements CmtBluetoothAdapter.LeScanCallback {
        public final List<byte[]> uuids;
        public final boolean matchesGeneric;
        public final Set<String> seenAddresses;
        public final Handler handler;
        public final TagScannerCallback callback;

        public TagLeScanCallback(List<byte[]> uuids, boolean matchesGeneric, Set<String> seenAddresses, Handler handler, TagScannerCallback callback) {
            this.uuids = uuids;
            this.matchesGeneric = matchesGeneric;
            this.seenAddresses = seenAddresses;
            this.handler = handler;
            this.callback = callback;
        }

        private void notifyTag(String address) {
            callback.handleTag(address);
        }

        @Override
        public void onLeScan(CmtBluetoothDevice device, int rssi, byte[] scanRecord) {
            CLog.v(TAG, "checking " + StringUtils.getHex(scanRecord, ":"));
            // Offsets 9 through 24 must exist, so a record needs at least 25 bytes; a 24-byte
            // record is ignored.
            if (scanRecord == null || scanRecord.length < 9 + 16) {
                return;
            }
            boolean found = false;
            // Every entry is compared over 16 bytes, so each UUID must be at least 16 bytes long.
            for (byte[] uuid : uuids) {
                found = true;
                for (int i = 0; i < 16; i++) {
                    if (scanRecord[9 + i] != uuid[i]) {
                        found = false;
                        break;
                    }
                }
                if (found) break;
            }
            // This runs only when no exact match was found. It compares UUID index 0 and then
            // jumps to index 3, so it checks record offsets 9 and 12 through 24 and lets offsets
            // 10 and 11 take any value.
            if (!found && matchesGeneric) {
                found = true;
                for (int i = 0; i < 16; i++) {
                    if (scanRecord[9 + i] != TagConstants.DRIVEWELL_GENERIC_UUID[i]) {
                        found = false;
                        break;
                    }
                    if (i == 0) i = 2; // bytes 1 and 2 are not compared against the generic uuid
                }
            }
            if (found) {
                // The address is lowercased with a fixed locale, so the same device always gives
                // the same deduplication key.
                String address = device.getAddress().toLowerCase(Locale.US);
                CLog.v(TAG, "MATCH! " + address);

                synchronized (seenAddresses) {
                    if (seenAddresses.contains(address)) {
                        return;
                    }
                    seenAddresses.add(address);
                }

                // Like reportTag, this posts to the main-thread handler rather than calling the
                // callback on the scan thread.
                handler.post(() -> notifyTag(address));
            }
        }
    }
}
