/*
 * Runs every scan-state decision on one background handler thread. Public methods post messages
 * (ping, restart, restart-if-elapsed, linking start/end, Bluetooth toggle), and ScanHandler then
 * recomputes whether tag and SVR scanning should run from authentication, configuration,
 * stillness, linking and tag connection state, and starts or stops each registrar to match. A
 * restart first stops scanning and re-applies the state 5 seconds later; pings and other restarts
 * that arrive in between are ignored. A receiver registered in the constructor turns stillness,
 * service-running, permission and app foreground/background broadcasts into these messages, and a
 * user id of zero or less triggers a ping. The instance is a process-wide singleton, and its
 * shared flags are read and written through synchronized accessors.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.talvario.sdk.bluetooth.CmtBluetoothAdapter;
import com.talvario.sdk.internal.types.BtScanRestart;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.util.ConcurrentUtils;

import java.util.List;

/**
 * The lifecycle manager for BT scanning.
 *
 * Enables or disables scanning, optionally starting {@link BtScan4Service}.
 * Manages 2 {@link BtScanRegistrar}s: {@link TagBtScanRegistrar} and {@link SvrBtScanRegistrar}.
 *
 * Tag scanning is stopped as soon as tag connects.
 * Tag scanning is restarted when stillness is detected, which triggers a restart.
 *
 */
public class BtScanBootstraper {

    private static final String TAG = "BtScanBootstraper";

    /**
     * Message "what" codes that ScanHandler.handleMessage switches on; they only need to be
     * distinct within this handler.
     */
    private static final int RESTART_IF_ELAPSED = 1001;
    private static final int RESTART = 1002;
    private static final int RESTART_COMPLETED = 1003;
    private static final int TOGGLE_OFF = 1004;
    private static final int TOGGLE_ON = 1005;
    private static final int BT5_FAIL = 1006;
    private static final int PING = 1000;
    private static final int LINKING_START = 1007;
    private static final int LINKING_END = 1008;

    public final CoreEnv env;
    public final TagEnvironment btContext; // shared between {@link TagBtScanRegistrar} and {@link SvrBtScanRegistrar}

    /**
     * Set once by registerReceiver; a non-null value means registration has already happened.
     */
    public BroadcastReceiver lifecycleReceiver;
    public ScanHandler handler;
    /**
     * SystemClock.uptimeMillis() of the last toggle that scheduleBtToggle accepted; it throttles
     * toggles to one per 30 seconds.
     */
    public long lastToggleTime = 0L;
    public boolean uiInForeground = false;

    public SvrBtScanRegistrar svrRegistrar = null;
    public TagBtScanRegistrar tagRegistrar = null;
    /**
     * These record the last decision made by applyScanState, not whether a registrar actually
     * started.
     */
    public boolean svrScanning = false;
    public boolean tagScanning = false;

    private synchronized void setTagScanning(boolean tagScanning) {
        this.tagScanning = tagScanning;
    }

    /**
     * Assigned by the first call to either get overload; later calls return it and ignore their
     * arguments.
     */
    public static BtScanBootstraper instance;

    public BtScanBootstraper(CoreEnv env, TagEnvironment btContext) {
        this.env = env;
        this.btContext = btContext;
        env.getUserManager().subscribe(new OnNextObserver<Long>() {
            @Override
            public void onNext(Long uid) {
                // A uid of zero or less makes scanning be re-evaluated through a ping; a positive
                // uid does nothing here.
                if (uid <= 0) {
                    ping();
                }
            }
        });
        // Registering in the constructor means the lifecycle receiver exists as soon as the
        // singleton does.
        registerReceiver();
    }

    /**
     * Owns the scan decision state (linking, restarting, lastRestartTime, lastState,
     * tagScanStarted, scanSequence), which handleMessage and applyScanState change on the
     * handler's looper thread.
     */
    class ScanHandler extends Handler {


        public int scanSequence = 0; // for logging

        public ScanHandler(Looper looper) {
            super(looper);
        }

        /**
         * Becomes true the first time the idle job is scheduled while tag detection is enabled.
         */
        public boolean tagScanStarted = false;
        public boolean linking = false;
        public boolean restarting = false;
        /**
         * Clock.now() taken when the last restart completed; RESTART_IF_ELAPSED compares against
         * it.
         */
        public long lastRestartTime = 0L;
        /**
         * The previous state string; only a change from it, or a change in a scan decision, is
         * logged at info level.
         */
        public String lastState = null;

        /**
         * When the internal configuration enables all triggers, every trigger passes; otherwise
         * the six triggers listed below are dropped and every other trigger, such as DEVICE_STILL
         * or SERVICE_START, may restart.
         */
        private boolean isRestartAllowed(BtScanRestart trigger) {
            if (env.getInternalConfiguration().isAllRestartTriggersEnabled()) {
                return true;
            }

            switch(trigger) {
                case SCREEN_ON:
                case BLUETOOTH_HEADSET:
                case BLUETOOTH_A2DP:
                case WIFI_LOST:
                case BATTERY_CHARGING:
                case POWER_CONNECTED:
                    CLog.d(TAG, "Ignoring trigger " + trigger);
                    return false;
                default:
                    return true;
            }
        }

        /**
         * This applies the scan configuration and may start BtScan4Service
         */
        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(Message msg) {
            // Read once per message: RESTART_COMPLETED stores it, and RESTART_IF_ELAPSED compares
            // against the stored value.
            long now = Clock.now();

            switch(msg.what) {
                case PING:
                    CLog.v(TAG, "msg PING");
                    // Coalesces any queued pings into this one evaluation.
                    removeMessages(PING);
                    if (restarting) {
                        CLog.v(TAG, "Ignoring PING because currently restarting");
                        return;
                    }
                    // A ping re-applies the state with scanning allowed and never counts as a
                    // service start.
                    applyScanState(true, false, BtScanRestart.PING_SCAN);
                    break;
                case RESTART_IF_ELAPSED:
                    CLog.v(TAG, "msg RESTART_IF_ELAPSED");
                    removeMessages(RESTART_IF_ELAPSED);
                    if (restarting) {
                        CLog.v(TAG, "Ignoring RESTART_IF_ELAPSED because currently restarting");
                        return;
                    }
                    // Example: last restart completed at 100000 and now is 200000, so 100000 <
                    // 120000 and the message is ignored; at 230000 the gap is 130000 and control
                    // falls through into RESTART.
                    if (now - lastRestartTime < 120000L) {
                        CLog.v(TAG, "Ignoring RESTART_IF_ELAPSED because not enough time elapsed");
                        return;
                    }
                    // fall through
                case RESTART: {
                    CLog.v(TAG, "msg RESTART isServiceStart=" + msg.arg1);
                    // A restart supersedes pending restarts and pings, because its completion
                    // re-applies the whole state anyway.
                    removeMessages(RESTART);
                    removeMessages(RESTART_IF_ELAPSED);
                    removeMessages(PING);

                    if (restarting) {
                        CLog.v(TAG, "Ignoring RESTART because currently restarting");
                        return;
                    }

                    // obj carries the trigger; arg1 is 1 only when the lifecycle receiver sent
                    // this for a running service.
                    BtScanRestart trigger = (BtScanRestart) msg.obj;
                    if (!isRestartAllowed(trigger)) {
                        CLog.i(TAG, null, (msg.what == RESTART ? "RESTART" : "RESTART_IF_ELAPSED") + " trigger " + trigger +
                                " is disabled", null);
                        return;
                    }

                    // restarting stays true until RESTART_COMPLETED, and PING and RESTART are
                    // ignored in between; linking and toggle messages are still handled.
                    restarting = true;
                    // Stop phase: allowBtScan false makes canBtScan false, so both registrars are
                    // stopped whatever the other inputs are.
                    applyScanState(false, false, trigger);
                    Message msgCompleted = Message.obtain();
                    msgCompleted.what = RESTART_COMPLETED;
                    msgCompleted.arg1 = msg.arg1;
                    msgCompleted.obj = trigger;
                    // After 5 seconds the completion message turns scanning back on, carrying the
                    // same service-start flag and trigger.
                    sendMessageDelayed(msgCompleted, 5000L);
                    break;
                }
                case RESTART_COMPLETED: {
                    CLog.v(TAG, "msg RESTART_COMPLETED isServiceStart=" + msg.arg1);
                    restarting = false;
                    // The restart interval is measured from completion, not from when the restart
                    // began.
                    lastRestartTime = now;
                    boolean isServiceStart = (msg.arg1 == 1);
                    applyScanState(true, isServiceStart, (BtScanRestart) msg.obj);
                    break;
                }
                case BT5_FAIL:
                    CLog.v(TAG, "msg BT5_FAIL");
                    // Reports a scan failure through the tag registrar, which is created if it
                    // does not exist yet.
                    this.resetTagRegistrar();
                    break;
                case LINKING_START:
                    CLog.v(TAG, "msg LINKING_START");
                    // While linking is true, applyScanState sets both shouldTagScan and
                    // shouldSvrScan to false until LINKING_END clears it.
                    linking = true;
                    applyScanState(false, false, BtScanRestart.TAG_LINKING_START);
                    break;
                case LINKING_END:
                    CLog.v(TAG, "msg LINKING_END");
                    linking = false;
                    applyScanState(true, false, BtScanRestart.TAG_LINKING_END);
                    break;
                case TOGGLE_OFF: {
                    CLog.v(TAG, "msg TOGGLE_OFF");
                    CmtBluetoothAdapter adapter = btContext.getCmtBluetoothAdapter();

                    if (adapter == null) {
                        CLog.w(TAG, "Toggle_off: no adapter", null);
                        return;
                    }
                    if (!btContext.hasAdminPermission()) {
                        CLog.w(TAG, "Toggle_off: no BLUETOOTH_ADMIN permission", null);
                        return;
                    }

                    // An enabled adapter is turned off and TOGGLE_ON follows 5 seconds later; a
                    // disabled one gets TOGGLE_ON at once, so either way the sequence ends with an
                    // attempt to enable.
                    if (adapter.isEnabled()) {
                        CLog.i(TAG, null, "Toggle_off: turning BT off", null);
                        adapter.disable();
                        sendEmptyMessageDelayed(TOGGLE_ON, 5000L);
                    } else {
                        sendEmptyMessage(TOGGLE_ON);
                    }
                    break;
                }
                case TOGGLE_ON: {
                    CLog.v(TAG, "msg TOGGLE_ON");
                    CmtBluetoothAdapter adapter = btContext.getCmtBluetoothAdapter();

                    if (adapter == null) {
                        CLog.w(TAG, "Toggle_on: no adapter", null);
                        return;
                    }

                    CLog.i(TAG, null, "Toggle_on: turning BT on", null);
                    // enable is called only when the adapter is off, so a TOGGLE_ON on an enabled
                    // adapter has no effect.
                    if (!adapter.isEnabled()) {
                        adapter.enable();
                    }
                    break;
                }
                default:
                    CLog.w(TAG, "Unhandled message ID: " + msg.what, null);
                    break;
            }
        }

        public void resetTagRegistrar() {
            getTagRegistrar().notifyScanFailed();
        }

        /**
         * Recomputes the wanted state from current inputs on every call instead of tracking
         * deltas, so any message can call it. allowBtScan false forces a stop, isServiceStart lets
         * the service start regardless of the API and foreground checks, and trigger is only
         * logged.
         */
        private void applyScanState(boolean allowBtScan, boolean isServiceStart, BtScanRestart trigger) {
            // The value is captured before incrementing and identifies this pass in the logs and
            // in registrar start/stop calls.
            final int sequenceCounter = scanSequence;

            // rotate between 0..255 for log readability
            ++scanSequence;
            // Example: 255 increments to 256, which wraps to 0.
            if (scanSequence >= 0x100) {
                scanSequence = 0;
            }

            final boolean isAuth = env.getUserManager().isAuthenticated();
            // Every enable flag requires authentication, so an unauthenticated user turns all
            // scanning off.
            final boolean svrEnabled = isAuth && env.getConfiguration().isSvrEnabled();
            final boolean canBtScan =  isAuth && allowBtScan && btContext.canBtScan();
            DriveDetectorType driveDetector = env.getConfiguration().getActiveDriveDetector();
            // Tag detection counts as enabled only for the TAG and EXTERNAL_WITH_TAG drive
            // detectors.
            final boolean tagEnabled = isAuth && (driveDetector == DriveDetectorType.TAG
                    || driveDetector == DriveDetectorType.EXTERNAL_WITH_TAG);
            final boolean isStill = btContext.getStillnessDetector().isStill();
            final boolean tripRecordingEnabled = env.isTripRecordingEnabled();
            final TagConnectionState connectionState = btContext.getTagController().getConnectionState();

            // Tag scanning needs tag detection enabled, no linking, a disconnected tag, a moving
            // device and trip recording on. SVR scanning instead needs no tag connection in
            // progress and ignores connection state and trip recording.
            final boolean shouldTagScan = tagEnabled && !linking
                    && connectionState == TagConnectionState.DISCONNECTED
                    && !isStill
                    && tripRecordingEnabled;
            final boolean shouldSvrScan = svrEnabled && !linking
                    && !TagController.isConnecting()
                    && !isStill;

            // Capped at 25, so on API 26 and later the check SDK_INT <= bgSrvApi is false and
            // starting the service depends on foreground or service start. Example: a configured
            // 30 becomes 25, and a device on API 24 passes since 24 <= 25.
            final int bgSrvApi = Math.min(env.getInternalConfiguration().getBgServiceApiLevel(), 25);
            // Here bt8Only only appears in the logged state.
            final boolean bt8Only  = Build.VERSION.SDK_INT >= 26 && env.getInternalConfiguration().isBt8Only();

            final boolean isUiInForeground = isUiInForeground();

            final String incomingState = "onReceive isAuth=" + isAuth +
                    " tagEnabled=" + tagEnabled +
                    " shouldSvrScan=" + shouldSvrScan +
                    " svrEnabled=" + svrEnabled +
                    " allowBtScan=" + allowBtScan +
                    " canBtScan=" + canBtScan +
                    " shouldTagScan=" + shouldTagScan +
                    " connectionState=" + connectionState +
                    " isStill=" + isStill +
                    " tripRecordingEnabled=" + tripRecordingEnabled +
                    " bgSrvApi=" + bgSrvApi +
                    " bt8Only=" + bt8Only +
                    " isLinkingActive=" + linking +
                    " isUiInForeground=" + isUiInForeground +
                    " onServiceStart=" + isServiceStart +
                    " trigger=" + trigger;

            // log state changes at info level, repeated states at debug level
            if (shouldTagScan != isTagScaning() || shouldSvrScan != isSvrScanning() || !incomingState.equals(lastState)) {
                CLog.i(TAG, null, sequenceCounter + " " + incomingState, null);
            } else {
                CLog.d(TAG, sequenceCounter + " " + incomingState);
            }
            lastState = incomingState;

            // The decisions are recorded before the registrars are touched, so the getters reflect
            // what should run.
            setSvrScanning(shouldSvrScan);
            setTagScanning(shouldTagScan);

            // The tag manager is stopped whenever SVR is disabled or scanning is impossible,
            // independent of shouldSvrScan.
            if (!svrEnabled || !canBtScan) {
                btContext.getTagManager().stop();
            }

            try {
                // Permission state is read once and passed to both stop calls.
                final boolean hasScanPermission = btContext.hasScanPermissions();

                if (shouldSvrScan && canBtScan) {
                    // getSvrRegistrar creates the registrar on first start; the stop branch checks
                    // hasSvrRegistrar so that no registrar is created just to stop it.
                    getSvrRegistrar().start(sequenceCounter);
                } else {
                    if (hasSvrRegistrar()) {
                        getSvrRegistrar().stop(sequenceCounter, hasScanPermission);
                    } else {
                        CLog.di(TAG, "startStopBtScanSvr", "SVR never initialized", null);
                    }
                }

                if (canBtScan && shouldTagScan) {
                    // The tag controller is enabled before its registrar starts and disabled
                    // before it stops.
                    btContext.getTagController().setEnabled(true);
                    getTagRegistrar().start(sequenceCounter);
                } else {
                    btContext.getTagController().setEnabled(false);
                    if (hasTagRegistrar()) {
                        getTagRegistrar().stop(sequenceCounter, hasScanPermission);
                    } else {
                        CLog.di(TAG, "startStopBtScanTag", "Tag never initialized", null);
                    }
                }
            } catch (InterruptedException ex) {
                // An interruption is only logged; the service, shutdown and idle-job steps below
                // still run.
                CLog.e(TAG, "Unexpectedly interrupted", ex);
            }

            // The service starts only when a scan is wanted and the API level allows background
            // services, the UI is in the foreground, or the pass comes from a running service.
            if ((Build.VERSION.SDK_INT <= bgSrvApi) || isUiInForeground || isServiceStart) {
                if (shouldSvrScan || shouldTagScan) {
                    CLog.v(TAG, "start service");
                    Intent intent = new Intent(env.getContext(), BtScan4Service.class);
                    try {
                        env.getContext().startService(intent);
                    } catch (IllegalStateException ise) {
                        CLog.e(TAG, "Unable to launch service", ise);
                        // A failed start returns early, which skips the tag shutdown, idle-job and
                        // forced-Bluetooth steps below.
                        return;
                    }
                }
            }

            if (!tagEnabled) {
                TagController.shutdown();
            }

            // The idle job is scheduled on the first pass with tag detection enabled and again on
            // every stop-phase pass, for example a restart's stop or LINKING_START, because
            // allowBtScan is then false.
            if ((!allowBtScan || !tagScanStarted) && tagEnabled) {
                btContext.getStillnessDetector().scheduleIdleJob();
                tagScanStarted = true;
            }

            // BT_DISABLED is not counted as a non-start reason here
            if (tagEnabled && !canBtScan && btContext.getTagController().getConnectionState() == TagConnectionState.DISCONNECTED && !isStill &&
                    env.getInternalConfiguration().isForceBtOnEnabled()) {
                // If Bluetooth being off is the only reason tracking cannot start, a toggle is
                // requested in 10 seconds, and scheduleBtToggle drops it when another toggle was
                // accepted in the last 30 seconds.
                List<NonStartReasons> reasons = env.getNonStartReasons();
                reasons.remove(NonStartReasons.BT_DISABLED);
                if (reasons.isEmpty()) {
                    CmtBluetoothAdapter adapter = btContext.getCmtBluetoothAdapter();
                    if (adapter != null && !adapter.isEnabled()) {
                        scheduleBtToggle("FORCE_BT_ON", 10000L);
                    }
                }
            }
        }
    }

    /**
     * Creates the handler thread lazily, once; every public message sender calls this first
     * because handler is null until then, and the method is synchronized so concurrent callers
     * cannot create two threads.
     */
    private synchronized void ensureHandler() {
        if (handler == null) {
            CLog.v(TAG, "creating handler");
            HandlerThread thread = new ConcurrentUtils.MonitoredHandlerThread("BtScanBootstraper", false);
            thread.start();
            handler = new ScanHandler(thread.getLooper());
        }
    }

    /**
     * The first call to either overload wins; CLog is initialized only when the instance is
     * created.
     */
    public synchronized static BtScanBootstraper get(Context appContext) {
        if (instance == null) {
            CLog.init(appContext);
            instance = new BtScanBootstraper(new DefaultCoreEnv(appContext), new TagEnvironment(appContext));
        }
        return instance;
    }

    /**
     * Same as the overload above, but the caller supplies the environments.
     */
    public synchronized static BtScanBootstraper get(CoreEnv env, TagEnvironment btContext) {
        if (instance == null) {
            CLog.init(env.getContext());
            instance = new BtScanBootstraper(env, btContext);
        }
        return instance;
    }

    private void registerReceiver() {
        if (lifecycleReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.talvario.ACTION_USER_ACTIVITY_STILL");
            filter.addAction("com.talvario.action.ACTION_SERVICE_RUNNING");
            filter.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
            filter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND");
            filter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND");

            lifecycleReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    switch (intent.getAction()) {
                        case "com.talvario.ACTION_USER_ACTIVITY_STILL":
                            CLog.v(TAG, "Received ACTION_USER_ACTIVITY_STILL");
                            // Stillness goes through restart, so it is still subject to
                            // isRestartAllowed and the restarting guard.
                            restart(BtScanRestart.DEVICE_STILL);
                            break;
                        case "com.talvario.action.ACTION_SERVICE_RUNNING":
                            boolean isRunning =
                                    intent.getBooleanExtra("com.talvario.extra.EXTRA_IS_SERVICE_RUNNING", false);
                            CLog.v(TAG, "Received ACTION_SERVICE_RUNNING isRunning=" + isRunning);

                            if (isRunning) {
                                ensureHandler();
                                Message msg = Message.obtain();
                                msg.what = RESTART;
                                // arg1 = 1 marks a service start, which RESTART_COMPLETED passes
                                // on as isServiceStart so the service may be started from the
                                // background.
                                msg.arg1 = 1;
                                msg.obj = BtScanRestart.SERVICE_START;
                                handler.sendMessage(msg);
                            }
                            break;
                        case "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED":
                            CLog.v(TAG, "Received ACTION_LOCATION_PERMISSION_CHANGED");
                            ping();
                            break;
                        case "com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND":
                            CLog.v(TAG, "onEnterForeground");
                            // The flag is set before the ping so that the next evaluation sees the
                            // UI as visible.
                            setUiInForeground(true);
                            // do status update now that we're visible again.
                            ping();
                            break;
                        case "com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND":
                            CLog.v(TAG, "onEnterBackground");
                            // Going to the background sends no ping; the new value takes effect at
                            // the next evaluation.
                            setUiInForeground(false);
                            break;
                        default:
                            CLog.w(TAG, "Unhandled action: " + intent.getAction(), null);
                            break;
                    }
                }
            };
            env.getLocalBroadcastManager().registerReceiver(lifecycleReceiver, filter);
        }

    }

    public synchronized boolean isUiInForeground() {
        return uiInForeground;
    }

    public synchronized void setUiInForeground(boolean uiInForeground) {
        if (uiInForeground != this.uiInForeground) {
            CLog.i(TAG, null, "isUiInForeground " + this.uiInForeground + "->" + uiInForeground, null);
            this.uiInForeground = uiInForeground;
        }
    }

    /**
     * Calls within 30000 ms of the last accepted toggle are ignored, and lastToggleTime changes
     * only on accepted calls. Example: accepted at 100000, a call at 120000 is dropped and one at
     * 131000 is accepted. A pending TOGGLE_OFF is replaced, so the latest delay wins.
     */
    public synchronized void scheduleBtToggle(String reason, long delayMillis) {
        ensureHandler();

        long now = SystemClock.uptimeMillis();
        if (now - lastToggleTime < 30000) {
            CLog.v(TAG, "toggle: " + reason + " (ignored)");
            return;
        }

        lastToggleTime = now;

        CLog.i(TAG, null, "toggle: " + reason, null);
        handler.removeMessages(TOGGLE_OFF);
        handler.sendEmptyMessageDelayed(TOGGLE_OFF, delayMillis);
    }


    public synchronized void restart(BtScanRestart trigger) {
        CLog.d(TAG, "restart");
        ensureHandler();
        Message msg = Message.obtain();
        msg.what = RESTART;
        msg.arg1 = 0;
        msg.obj = trigger;
        handler.sendMessage(msg);
    }

    /**
     * Sent immediately like restart, but the handler acts on it only if at least 2 minutes have
     * passed since the last completed restart.
     */
    public synchronized void restartIfElapsed(BtScanRestart trigger) {
        CLog.d(TAG, "restartIfElapsed");
        ensureHandler();
        Message msg = Message.obtain();
        msg.what = RESTART_IF_ELAPSED;
        msg.arg1 = 0;
        msg.obj = trigger;
        handler.sendMessage(msg);
    }

    /**
     * Duplicate pings are not removed here; handling PING clears any that are still queued.
     */
    public synchronized void ping() {
        CLog.d(TAG, "ping");
        ensureHandler();
        handler.sendEmptyMessage(PING);
    }

    /**
     * Pending start and end messages are cancelled so that only the latest linking state is
     * processed.
     */
    public synchronized void tagLinkingEnd() {
        ensureHandler();
        handler.removeMessages(LINKING_START);
        handler.removeMessages(LINKING_END);
        handler.sendEmptyMessage(LINKING_END);
    }

    public synchronized void tagLinkingStart() {
        ensureHandler();
        handler.removeMessages(LINKING_START);
        handler.removeMessages(LINKING_END);
        handler.sendEmptyMessage(LINKING_START);
    }

    public synchronized BtScanRegistrar getTagRegistrar() {
        if (tagRegistrar == null) {
            // The tag registrar receives this bootstrapper, while the SVR registrar gets null for
            // that argument.
            tagRegistrar = TagBtScanRegistrar.create(env, btContext, this);
        }
        return tagRegistrar;
    }

    public synchronized BtScanRegistrar getSvrRegistrar() {
        if (svrRegistrar == null) {
            svrRegistrar = SvrBtScanRegistrar.create(env, btContext, null);
        }
        return svrRegistrar;
    }

    public synchronized boolean hasTagRegistrar() {
        return tagRegistrar != null;
    }

    public synchronized boolean hasSvrRegistrar() {
        return svrRegistrar != null;
    }

    public synchronized boolean isTagScaning() {
        return tagScanning;
    }

    private synchronized void setSvrScanning(boolean scanning) {
        this.svrScanning = scanning;
    }

    public synchronized boolean isSvrScanning() {
        return svrScanning;
    }

}
