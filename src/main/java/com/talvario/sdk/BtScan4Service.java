/*
 * Runs a repeating Bluetooth LE scan loop for SVR beacons and tags on its own HandlerThread.
 * onCreate sets running, starts the thread, resolves dependencies and queues either RUN_SCAN or
 * SELF_STOP. ScanLoopHandler then alternates 17-second scans with 3-second pauses until
 * runScanLoop returns false, at which point the service stops itself. Each start command pushes a
 * ten-minute SELF_STOP further out. running is guarded by the service monitor and scanHandler by
 * handlerLock, because both the main thread and the scan thread touch them.
 */
package com.talvario.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.talvario.sdk.bluetooth.CmtBluetoothAdapter;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.util.TagUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BtScan4Service extends Service {
    private static final String TAG = "BtScan4Service";
    public static final long SELF_STOP_DELAY_MS = TimeUnit.MINUTES.toMillis(10);
    public static int instanceCount = 0;
    /**
     * Each instance takes the next counter value as its ID for log lines.
     */
    public final int instanceId = instanceCount++;
    public boolean running = false;

    public Context context;
    public BtScan4Dispatcher scanCallback;
    public CmtBluetoothAdapter bluetoothAdapter;
    // guards scanHandler
    public final Object handlerLock = new Object();
    /**
     * Null until startScanThread runs, and set back to null by stopScanThread.
     */
    public ScanLoopHandler scanHandler;
    public TagController tagController;
    public SvrTagHandler svrManager;
    public StillnessDetector stillnessDetector;
    public UserManager userManager;
    public Configuration configuration;

    public BtScan4Service() {
    }

    /**
     * Dependency-injecting constructor. Because context is set here, onCreate skips its own
     * lookups.
     */
    public BtScan4Service(Context context,
                          UserManager userManager,
                          Configuration configuration,
                          StillnessDetector stillnessDetector,
                          TagController tagController,
                          SvrTagHandler svrManager) {
        this.context = context;
        this.userManager = userManager;
        this.configuration = configuration;
        this.stillnessDetector = stillnessDetector;
        this.tagController = tagController;
        this.svrManager = svrManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public boolean isTagConnected() {
        return TagController.isConnected();
    }

    public boolean isTagConnecting() {
        return TagController.isConnecting();
    }

    public void startScanThread() {
        synchronized (handlerLock) {
            // Idempotent: a second call while a handler exists does nothing.
            if (scanHandler == null) {
                HandlerThread scanThread = new HandlerThread("CmtBtScan4");
                scanThread.start();
                // getLooper blocks until the new thread has prepared its looper, so the handler is
                // bound to a live looper.
                Looper bleLooper = scanThread.getLooper();
                scanHandler = new ScanLoopHandler(bleLooper);
            }
        }
    }

    public void stopScanThread() {
        synchronized (handlerLock) {
            if (scanHandler != null) {
                // Clear outstanding invokes of scan loop and dismantle event looper
                scanHandler.removeCallbacksAndMessages(null);
                // quitSafely lets the message currently being handled finish before the looper
                // exits.
                scanHandler.getLooper().quitSafely();

                // Wait for the scan thread to finish unless we are running on it
                if (!"CmtBtScan4".equals(Thread.currentThread().getName())) {
                    try {
                        Thread scanThread = scanHandler.getLooper().getThread();
                        // If the join is interrupted, the error is logged and the handler is still
                        // cleared.
                        scanThread.join();
                    } catch (InterruptedException ex) {
                        CLog.e(TAG, "stopHandler", ex);
                    }
                }

                scanHandler = null;
            }
        }
    }

    public boolean stopScanning() {
        try {
            // A missing adapter or a denied permission returns false and skips resetting the
            // callback's listeners.
            bluetoothAdapter.stopLeScan(scanCallback);
        } catch (NullPointerException ex) {
            CLog.w(TAG, "Null adapter in Bt4Scan: " + ex.getMessage(), null);
            return false;
        } catch (SecurityException ex) {
            CLog.w(TAG, "Security error in Bt4Scan: " + ex.getMessage(), null);
            return false;
        }

        // Listeners are reset only after the adapter has accepted the stop.
        stopScanCallback(scanCallback);

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the thread starts, so the first RUN_SCAN already sees isRunning() as true.
        synchronized (this) {
            running = true;
        }

        startScanThread();

        // The system uses the no-arg constructor, which leaves context null, so dependencies are
        // looked up here.
        if (context == null) {
            Context appContext = getApplicationContext();
            context = appContext;
            userManager = UserManager.get(appContext);
            configuration = AppConfiguration.getConfiguration(appContext);
            stillnessDetector = StillnessDetector.get(appContext);
            tagController = TagController.get(appContext);
            svrManager = SvrTagHandler.getInstance(appContext);
        }
        
        bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter == null) {
            CLog.w(TAG, "Cannot access Bt adapter", null);
            // With no adapter or missing permissions, no scan is queued, and SELF_STOP shuts the
            // service down.
            scanHandler.sendEmptyMessage(ScanLoopHandler.SELF_STOP);
        } else if (!TagUtils.hasScanPermissions(context)) {
            CLog.w(TAG, "Missing permissions", null);
            scanHandler.sendEmptyMessage(ScanLoopHandler.SELF_STOP);
        } else {
            scanHandler.sendEmptyMessage(ScanLoopHandler.RUN_SCAN);
        }

        CLog.i(TAG, null, "created id=" + instanceId, null);
    }

    @Override
    public void onDestroy() {
        stopScanThread();
        if (scanCallback != null) {
            stopScanning();
        }

        synchronized (this) {
            running = false;
        }

        CLog.i(TAG, null, "destroyed id=" + instanceId, null);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Stop the service after a timeout unless another start command pushes it back
        CLog.v(TAG, "scheduling SELF_STOP for " + SELF_STOP_DELAY_MS);
        // Removing the old SELF_STOP leaves only one pending. For example, starts at minute 0 and
        // minute 4 move the stop to minute 14.
        scanHandler.removeMessages(ScanLoopHandler.SELF_STOP);
        scanHandler.sendEmptyMessageDelayed(ScanLoopHandler.SELF_STOP, SELF_STOP_DELAY_MS);

        CLog.v(TAG, "onStartCommand " + (intent != null ? intent.getAction() : "") + " pid=" + android.os.Process.myPid());

        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which the log line below allows for.
        return START_STICKY;
    }

    public boolean runScanLoop(int counter) {
        boolean result = false;
        if (!isRunning()) {
            return result;
        }

        // Logs every sixth scan at info level (counters 0, 6, 12, …) and the rest at verbose.
        if ((counter % 6) == 0) {
            CLog.i(TAG, null, "ScanLoopHandler id=" + instanceId + " " + counter, null);
        } else {
            CLog.v(TAG, "ScanLoopHandler id=" + instanceId + " " + counter);
        }

        DriveDetectorType detectorType = configuration.getActiveDriveDetector();
        boolean hasUser = userManager.isAuthenticated();
        boolean isEnabled = hasUser && TagUtils.canBtScan(context);
        boolean canScanSvr = hasUser && configuration.isSvrEnabled();
        boolean canScanTag = hasUser && ((detectorType == DriveDetectorType.TAG) ||
                (detectorType == DriveDetectorType.EXTERNAL_WITH_TAG));
        boolean isStill = stillnessDetector.isStill();
        // A scan needs an authenticated user, Bluetooth scanning capability, at least one target
        // (SVR or tag), and a device that is not still.
        if (isEnabled && ((canScanSvr || canScanTag) && !isStill)) {
            // Returning false here also stops the service through the handler.
            if (isTagConnecting()) {
                CLog.i(TAG, null, "skipping scan while connecting", null);
                return result;
            }

            boolean doTxScan = canScanSvr;
            boolean doTagScan = canScanTag && !isTagConnected();
            // For example, a tag-only setup with the tag already connected has nothing to scan, so
            // the loop ends.
            if (!doTxScan && (!canScanTag || isTagConnected())) {
                CLog.i(TAG, null, "terminating scan: connected", null);
                return result;
            }

            result = startScan(doTagScan, doTxScan);
        }

        return result;
    }

    public boolean startScan(boolean doTagScan, boolean doTxScan) {
        List<PendingTagRequest> scanSources = buildScanSources(doTagScan, doTxScan);
        // Each scan gets a new dispatcher, and stopScanning always stops the most recent one.
        scanCallback = new BtScan4Dispatcher(scanSources);
        try {
            bluetoothAdapter.startLeScan(scanCallback);
            return true;
        } catch (NullPointerException ex) {
            CLog.w(TAG, "Null adapter in Bt4Scan: " + ex.getMessage(), null);
        } catch (SecurityException ex) {
            CLog.w(TAG, "Security error in Bt4Scan: " + ex.getMessage(), null);
        }

        return false;
    }

    /**
     * Adds the SVR source, with its three fixed UUIDs, before the tag source when both are
     * requested; with neither requested the list is empty.
     */
    public List<PendingTagRequest> buildScanSources(boolean doTagScan, boolean doTxScan) {
        List<PendingTagRequest> scanSources = new ArrayList<>();
        if (doTxScan) {
            List uuidsToScan = new ArrayList<>();
            uuidsToScan.add(TagConstants.SVR_UUID_ACTIVE);
            uuidsToScan.add(TagConstants.SVR_UUID_PARKED);
            uuidsToScan.add(TagConstants.SVR_UUID_INACTIVE);
            PendingTagRequest request = new PendingTagRequest("svr", svrManager, uuidsToScan);
            scanSources.add(request);
        }

        if (doTagScan) {
            List uuidsToScan = TagController.getScanUuids(context, TAG);
            PendingTagRequest request = new PendingTagRequest("tag", tagController, uuidsToScan);
            scanSources.add(request);
        }

        return scanSources;
    }

    public CmtBluetoothAdapter getBluetoothAdapter() {
        return TagUtils.getCmtBluetoothAdapter(context);
    }

    public void stopScanCallback(BtScan4Dispatcher callback) {
        callback.resetListeners();
    }

    class ScanLoopHandler extends Handler {
        private static final int RUN_SCAN = 1000;
        private static final int STOP_SCAN = 1001;
        private static final int SELF_STOP = 1002;

        /**
         * Counts only successful scans, and runScanLoop uses it to set the log cadence.
         */
        public int scanCount;

        public ScanLoopHandler(Looper backgroundLooper) {
            super(backgroundLooper);
            scanCount = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            CLog.v(TAG, "handleMessage " + msg.what);
            switch (msg.what) {
                case RUN_SCAN: {
                    // On success a scan runs for 17 s, then STOP_SCAN waits 3 s before the next
                    // RUN_SCAN, giving one cycle about every 20 s.
                    if (runScanLoop(scanCount)) {
                        scanCount++;
                        sendEmptyMessageDelayed(STOP_SCAN, 17000);
                    } else {
                        CLog.i(TAG, null, "ScanLoopHandler: stopping id=" + BtScan4Service.this.instanceId, null);
                        // stopSelf leads to onDestroy, which quits this thread and stops any
                        // active scan.
                        stopSelf();
                    }
                    break;
                }
                case STOP_SCAN:
                    stopScanning();
                    sendEmptyMessageDelayed(RUN_SCAN, 3000);
                    break;
                // May fire in the middle of a scan; onDestroy stops the scan whenever a callback
                // exists.
                case SELF_STOP:
                    CLog.i(TAG, null, "Exiting id=" + BtScan4Service.this.instanceId + " due to timeout", null);
                    stopSelf();
                    break;
                default:
                    CLog.w(TAG, "Unexpected message type " + msg.what, null);
            }
        }
    }
}
