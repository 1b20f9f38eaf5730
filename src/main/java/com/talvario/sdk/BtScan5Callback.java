/*
 * Receives Bluetooth LE scan results and failures for one scan type, turns each valid result into
 * a BtScanRecord and passes it to the tag handler. It also keeps the failure and restart state
 * that a registrar reads. onScanFailed sets scanFailed, and a valid result or recordRestart clears
 * it, while isRestartDue spaces re-registrations further apart as restartCount grows. On a first
 * failure it may ask the bootstrapper to toggle Bluetooth, but no more often than the configured
 * interval.
 */
package com.talvario.sdk;

import android.bluetooth.le.ScanCallback;
import android.os.SystemClock;

import com.talvario.sdk.bluetooth.CmtScanCallback;
import com.talvario.sdk.bluetooth.CmtScanRecord;
import com.talvario.sdk.bluetooth.CmtScanResult;

import app.text.TextHelper;

import java.util.List;
import java.util.Locale;

/**
 * Scan callback for Bluetooth 5 scans.
 */
public class BtScan5Callback extends CmtScanCallback {
    private static final String TAG = "BtScan5Callback";

    /**
     * This counter is shared by all instances; each constructor takes the next value, starting at
     * 0, as its instanceId for toString.
     */
    public static int instanceCounter;
    public final BtScanType scanType;

    public final int instanceId;

    public final TagHandler tagHandler;

    public final InternalConfiguration configuration;

    private static final long ONSCANFAILED_BT_TOGGLE_DELAY = 3000;

    /**
     * Time of the last requested toggle on the uptimeMillis clock; 0 lets the first failure toggle
     * once uptime exceeds the interval.
     */
    public long lastToggleTime = 0;

    public final BtScanBootstraper bootstrapper;

    /**
     * Set by the first failure and kept until recordRestart or a valid scan result clears it;
     * while set, it also blocks repeated failure handling.
     */
    public boolean scanFailed = false;

    /**
     * Measured on the elapsedRealtime clock, unlike lastToggleTime.
     */
    public long lastRestartMillis = 0;

    public int restartCount = 0;

    public BtScan5Callback(BtScanType scanType, TagHandler tagHandler, InternalConfiguration configuration,
                           BtScanBootstraper bootstrapper)
    {
        this.scanType = scanType;
        this.instanceId = instanceCounter++;
        this.tagHandler = tagHandler;
        this.configuration = configuration;
        this.bootstrapper = bootstrapper;
    }

    public boolean isRestartDue() {

        // Despite the name, this value is in milliseconds: 60000 times 1.05 to the power
        // restartCount. That gives 60000 ms with 0 restarts and about 97734 ms after 10.
        final double minutesNeeded = Math.pow(1.05, restartCount) * 60000.0;

        // While lastRestartMillis is still 0, this is the whole time since boot, so the first
        // restart is due once the device has been up for over a minute.
        final long elapsed = SystemClock.elapsedRealtime() - lastRestartMillis;
        return elapsed > minutesNeeded;
    }

    /**
     * Called by the registrar after a successful registration; raising restartCount lengthens the
     * next wait that isRestartDue requires.
     */
    public void recordRestart() {
        scanFailed = false;
        ++restartCount;
        lastRestartMillis = SystemClock.elapsedRealtime();
    }

    public boolean isScanFailed() {
        return scanFailed;
    }

    /**
     * Batched results are only logged; tags are handled through onScanResult.
     */
    @Override
    public void onBatchScanResults(List<CmtScanResult> list) {
        TextHelper.logVerboseObject("onBatchScanResults ", list, TAG);
    }

    @Override
    public void onScanFailed(int i) {
        // SCAN_FAILED_ALREADY_STARTED is ignored entirely and leaves scanFailed unchanged.
        if (i != ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
            // avoid handling duplicate failures
            if (scanFailed) {
                return;
            }

            CLog.e(TAG, "onScanFailed " + i);
            scanFailed = true;

            // toggle Bluetooth if allowed and not toggled too recently
            if (bootstrapper != null) {
                final long intervalThreshold = configuration.getBtToggleIntervalMillis();
                // A threshold of zero or less turns the toggle off.
                if(intervalThreshold>0) {
                    final long currentTime = SystemClock.uptimeMillis();
                    // Example: with a threshold of 600000 ms and the last toggle at uptime 1000000
                    // ms, a failure at 1500000 ms gives 500000, which is not enough, so only a log
                    // line is written.
                    final boolean canScheduleNext = ((currentTime - lastToggleTime) > intervalThreshold);
                    if (canScheduleNext) {
                        bootstrapper.scheduleBtToggle("onScanFailed", ONSCANFAILED_BT_TOGGLE_DELAY);
                        lastToggleTime = currentTime;
                    } else {
                        CLog.di(TAG,"onScanFailed","Too soon since Bluetooth was toggled",null);
                    }
                } else {
                    CLog.di(TAG,"onScanFailed","Restarting Bluetooth on scan failed not allowed",null);
                }
            }
        }
    }

    @Override
    public void onScanResult(int callbackType, CmtScanResult cmtScanResult) {
        CLog.v(TAG, "onScanResult");

        // Reject if scan record is null
        final CmtScanRecord record = cmtScanResult.getScanRecord();
        if (record == null) {
            CLog.w(TAG, "Scan record is null", null);
            return;
        }

        // Reject if bluetooth device or bluetooth device's address is null.
        if (cmtScanResult.getDevice() == null || cmtScanResult.getDevice().getAddress() == null) {
            CLog.w(TAG, "Bluetooth device or bluetooth device's address is null", null);
            return;
        }

        // Report successful scan result
        scanFailed = false;

        final BtScanRecord btScanRecord = new BtScanRecord(
                cmtScanResult.getDevice().getAddress().toLowerCase(Locale.US),
                record.getBytes(),
                cmtScanResult.getRssi(),
                cmtScanResult.getBtScanVersion());

        TextHelper.logVerboseObject("onScanResult ", btScanRecord, TAG);
        // dispatch result to tag handler
        tagHandler.handleTag(btScanRecord);
    }

    @Override
    public String toString() {
        final StringBuilder sb = TextHelper.newBuilder("[");
        sb.append(scanType);
        sb.append("-");
        return TextHelper.appendIntString(sb, instanceId, "]");
    }
}
