/*
 * Keeps one Bluetooth LE connection to a tag alive from connect to close, and moves its data into
 * the filter engine. GATT callbacks are turned into messages for a ConnectionHandler that runs on
 * its own looper thread, so setup, log pulls and close run one at a time there. Setup follows a
 * fixed chain: MSG_CONNECT, GATT connect, service discovery, runStartSequence (authorize, write
 * device id, read status, set clock, apply instructions, OTA), server registration, trip-log pull,
 * missing-log pull, second OTA, then periodic pulls and keepalives. Any disconnect or abort goes
 * through closeConnection, which empties the queue and posts MSG_FINISH_CLOSE_CONNECTION after a
 * delay scaled by consecutive failures.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.bluetooth.CmtBluetoothDevice;
import com.talvario.sdk.bluetooth.CmtBluetoothGatt;
import com.talvario.sdk.bluetooth.CmtBluetoothGattCallback;
import com.talvario.sdk.internal.types.FilterEngineException;
import com.talvario.sdk.internal.types.LogChunk;
import com.talvario.sdk.internal.types.LogChunkDesc;
import com.talvario.sdk.internal.types.RegisterTagConnection;
import com.talvario.sdk.internal.types.TagConnectionAttemptResult;
import com.talvario.sdk.internal.types.TagConnectionRequest;
import com.talvario.sdk.internal.types.TagConnectionResponse;
import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.internal.types.TagInstruction;
import com.talvario.sdk.internal.types.TagPanicNotification;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.TagEncryptionMode;
import com.talvario.sdk.types.TagException;
import com.talvario.sdk.util.ConcurrentUtils;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.ImpactUtil;
import com.talvario.sdk.util.MathUtil;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TagUtils;

import com.google.gson.reflect.TypeToken;
import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The state fields are public and read from several threads. connectionState is read and written
 * only under this object's monitor; most other state is changed on the handler thread.
 */
public class TagConnectionManager {

    private static final String TAG = "TagConnectionManager";

    /**
     * runStartSequence looks this service up on the discovered GATT; without it, setup stops
     * before any characteristic is used.
     */
    private static final UUID tagServiceUuid = UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95");

    /**
     * Most commands written by this class go to this characteristic: device id, note version,
     * clock, keepalive, GPS, panic, activation and Wi-Fi.
     */
    private static final UUID commandCharacteristicUuid = UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C");

    /**
     * Kept as a String because applyInstructions compares instruction.characteristic to it with
     * equals. That comparison is case-sensitive, so a server instruction must use exactly this
     * lower-case text to be routed to key installation.
     */
    public static final String authCharacteristicUuid;

    /**
     * Notifications on this characteristic carry the tag's event packets; the first byte selects
     * impact, disconnect request, panic or status.
     */
    private static final UUID accelerometerCharacteristicUuid = UUID.fromString("A5BC4B30-0D1E-4AB7-9C66-7C6E76398972");

    /**
     * Optional in runStartSequence: if the tag lacks it, setup goes on without audio.
     */
    private static final UUID audioCharacteristicUuid = UUID.fromString("B7374B79-12EF-4B6D-A717-EF1194B10729");

    public static final int connectDelayMillis;

    public static final int servicesDelayMillis;

    static {
        authCharacteristicUuid = "9736cbd5-3f0c-476b-8a39-ed0c72885bce";
        TagUtils.useBt5Apis();
        // Both delays come out as 100 ms. scaleByFailures multiplies them by 1 to 3 before they
        // are used as message delays.
        connectDelayMillis = 100;
        TagUtils.useBt5Apis();
        servicesDelayMillis = 100;
    }

    /**
     * Default keepalive period in ms. Each MSG_CONNECT replaces the handler's copy with the
     * internal configuration value, and a value of 0 or less turns periodic keepalives off.
     */
    private static final int KEEPALIVE_PERIOD = 60000;

    /**
     * Default ceiling in ms for the close delay in closeConnection. With 15 consecutive failures
     * the delay would be 15000 ms, but it is cut to 10000. MSG_CONNECT replaces this with the
     * configured value.
     */
    private static final int KEEPALIVE_CLOSE_DELAY_CAP = 10000;

    // messages

    private static final int MSG_ON_TAG_NOTIFY_PANIC = 1005;

    /**
     * The message codes are not listed in the order they are handled. Only their uniqueness
     * matters, because handleMessage switches on msg.what and removeMessages/hasMessages match by
     * code.
     */
    private static final int MSG_UPDATE_TAG_CLOCK = 1019;

    private static final int MSG_ON_TAG_NOTIFY_IMPACT = 1004;

    private static final int MSG_PULL_IMPACT_LOG = 1020;

    private static final int MSG_ON_SERVICES_DISCOVERED = 1003;

    private static final int MSG_ON_DISCONNECTED = 1002;

    private static final int MSG_DISCONNECT = 1001;

    private static final int MSG_CONNECT = 1000;

    private static final int MSG_ON_CONNECTED__START_SETUP = 1008;

    private static final int MSG_FINISH_CLOSE_CONNECTION = 1007;

    private static final int MSG_KEEP_ALIVE_PERIODIC = 1006;

    private static final int MSG_ON_CONNECTED__RTC_START = 1015;

    private static final int MSG_ON_CONNECTED__RTC_RESPONSE = 1009;

    private static final int MSG_ON_CONNECTED__RTC_ERROR = 1010;

    private static final int MSG_ON_CONNECTED__RTC_COMPLETE = 1011;

    private static final int MSG_ON_CONNECTED__SECOND_OTA = 1014;

    private static final int MSG_ON_CONNECTED__PULL_TRIP_LOG = 1012;

    private static final int MSG_ON_CONNECTED__PULL_TRIP_LOG_PERIODIC = 1017;

    private static final int MSG_ON_LOCATION_RECEIVED = 1018;

    private static final int MSG_ON_CONNECTED__PULL_MISSING_LOG = 1013;

    private static final int MSG_ON_CONNECTED__SETUP_COMPLETED = 1016;

    private static final int MSG_START_IMPACT_SUBSCRIPTION = 1021;

    private static final int MSG_STOP_IMPACT_SUBSCRIPTION = 1022;

    /**
     * Supplies configuration, the filter engine, shared preferences, the context and the events
     * manager for the whole connection.
     */
    public final CoreEnv env;

    public final TagEnvironment bluetoothProvider;

    /**
     * Not cleared by closeConnection. connectToDevice compares the next address with it to choose
     * between reusing the GATT and resetting the failure count. onGattConnected and
     * onServicesDiscovered2 ignore callbacks whose lower-cased device address differs from it, so
     * callers must pass lower-case addresses.
     */
    public String tagMacAddress;

    public final TagListener tagEventDispatcher;

    public final TagDb tagDb;

    public final ConnectionHandler handler;

    /**
     * Goes DISCONNECTED → CONNECTING → DISCOVERING → INITIALIZING → CONNECTED → DISCONNECTING →
     * DISCONNECTED. Read it through getConnectionState and change it through setConnectionState,
     * both of which lock this object.
     */
    public TagConnectionState connectionState = TagConnectionState.DISCONNECTED;

    /**
     * Set by connectToDevice and set to null by closeConnection after disconnect and close. A
     * non-null value with the same address lets connectToDevice try gatt.connect() again instead
     * of creating a new GATT.
     */
    public CmtBluetoothGatt gatt;

    public BluetoothGattCharacteristic commandCharacteristic;

    public BluetoothGattCharacteristic accelCharacteristic = null;

    public BluetoothGattCharacteristic audioCharacteristic = null;

    /**
     * Set once by abort() and cleared only when the next MSG_CONNECT is handled. While it is set,
     * isAborting makes callbacks, setup steps and log pulls stop.
     */
    public boolean aborting = false;

    public final TagStatusManager tagStatusManager;

    public final GattCallback gattCallback = new GattCallback();

    /**
     * connectToDevice increments it on every attempt and resets it to 0 when the address changes.
     * closeConnection resets it only after a CONNECTED session that lasted more than 5 s. It
     * scales setup delays (scaleByFailures) and the close delay.
     */
    public int consecutiveFailures = 0;

    public final ImpactManagerObservable impactMonitor;

    /**
     * Reference count of callers that asked for high connection priority. changeConnectionPriority
     * talks to the GATT only on the 0→1 and 1→0 steps.
     */
    public int highPriorityCount = 0;

    public final PassThruRequester requester;

    public final TagConnectionWatchdog watchdog;

    /**
     * One report object, reused for every attempt: startConnection resets it per connect.
     * closeConnection pushes it to the filter engine as JSON and uses its duration and success
     * flag.
     */
    public final TagConnectionAttemptResult connectionReport;

    public final TagSynchronousAccess tagAccess;

    public final TagLogTransfer logTransfer;

    public final OtaFirmwareUpdater otaUpdater;

    public TagConnectionManager(CoreEnv env, TagEnvironment bluetoothProvider, TagListener tagEventDispatcher,
        TagStatusManager tagStatusManager, TagDb tagDb,
        TagSynchronousAccess tagAccess,
        ImpactManagerObservable impactAlertManager, PassThruRequester requester) {
        // Builds the default log-transfer and OTA helpers over the same tagAccess, so every tag
        // I/O goes through one synchronous access object.
        this(env, bluetoothProvider, tagEventDispatcher, tagStatusManager, tagDb, tagAccess, impactAlertManager, requester, new TagLogTransfer(tagAccess), new OtaFirmwareUpdater(tagAccess));
    }

    public TagConnectionManager(CoreEnv env, TagEnvironment bluetoothProvider, TagListener tagEventDispatcher,
            TagStatusManager tagStatusManager, TagDb tagDb, TagSynchronousAccess tagAccess,
            ImpactManagerObservable impactAlertManager, PassThruRequester requester,
            TagLogTransfer logTransfer, OtaFirmwareUpdater otaUpdater)
    {
        this.env = env;
        this.bluetoothProvider = bluetoothProvider;
        this.tagStatusManager = tagStatusManager;
        this.tagEventDispatcher = tagEventDispatcher;
        this.tagDb = tagDb;
        this.impactMonitor = impactAlertManager;
        this.requester = requester;
        this.watchdog = new TagConnectionWatchdog(this);
        this.connectionReport = new TagConnectionAttemptResult();
        this.tagAccess = tagAccess;
        this.logTransfer = logTransfer;
        this.otaUpdater = otaUpdater;
        // tagAccess gets the log-transfer handler here, before any connection, so transferLog
        // calls made during setup already have it.
        tagAccess.setLogTransferHandler(logTransfer);
        // Handler work, including runStartSequence with its tag writes and sleeps, runs on this
        // dedicated thread rather than on the caller's thread.
        HandlerThread ht = new ConcurrentUtils.MonitoredHandlerThread("CmtTagConnectionManager", false);
        ht.start();
        Looper looper = ht.getLooper();
        handler = new ConnectionHandler(looper);
        // Queued instead of called directly, so the impact subscription and its impactSubscription
        // field are set up on the handler thread.
        handler.sendEmptyMessage(MSG_START_IMPACT_SUBSCRIPTION);
    }

    /**
     * Failure is rethrown as FilterEngineException, which must be unchecked since no throws clause
     * is declared. In runStartSequence it lands in the generic catch, so the start sequence stops
     * at this step.
     */
    private void flagTagSeriesBreak2() {
        try {
            env.getFilterEngine().flagTagSeriesBreak();
        } catch (Exception e) {
            CLog.e(TAG, "exception thrown when trying to flag tag series break to filterengine: " + e.getMessage());
            throw new FilterEngineException(e);
        }
    }

    /**
     * Only queues MSG_DISCONNECT. The close itself runs later on the handler thread, and
     * closeConnection does nothing if the state is already DISCONNECTING or DISCONNECTED.
     */
    public void requestDisconnect() {
        CLog.v(TAG, "disconnect requested");
        handler.sendEmptyMessage(MSG_DISCONNECT);
    }

    public void requestDelayedDisconnect(long delayMs) {
        CLog.v(TAG, "disconnect requested with delayMs=" + delayMs);
        // A close already running removes this pending message, because closeConnection calls
        // removeCallbacksAndMessages(null).
        handler.sendEmptyMessageDelayed(MSG_DISCONNECT, delayMs);
    }

    /**
     * Synchronized and guarded by the state, so only one connect is accepted until the previous
     * connection reaches DISCONNECTED. The state turns CONNECTING at once, which makes a second
     * concurrent call see a non-DISCONNECTED state and be ignored. The GATT work starts 1 s later,
     * when MSG_CONNECT is handled.
     */
    public synchronized void connect(String newTagMacAddress) {
        TagConnectionState state = getConnectionState();
        if (state != TagConnectionState.DISCONNECTED) {
            CLog.w(TAG, "Ignoring connect request while " + state, null);
            return;
        }
        setConnectionState(TagConnectionState.CONNECTING);
        Message msg = Message.obtain();
        msg.what = MSG_CONNECT;
        msg.obj = newTagMacAddress;
        handler.sendMessageDelayed(msg, 1000L);
    }

    /**
     * Always queued. The handler drops it unless the state is CONNECTED and the registered tag
     * reported an LPWAN device type above 0 (postLocationToTag).
     */
    public void onLocationReceived(Location location) {
        CLog.v(TAG, "onLocationReceived " + location);
        Message msg = Message.obtain();
        msg.what = MSG_ON_LOCATION_RECEIVED;
        msg.obj = new LocationMessage(location);
        handler.sendMessage(msg);
    }

    /**
     * Packs the device id into a 17-byte command: byte 0 is the opcode, and bytes 1..16 come from
     * the first 32 hex digits after dashes are removed. Each digit pair becomes one byte, high
     * digit first; for example "3f" gives 0x3F. With an even-length id shorter than 32 digits, the
     * bytes not reached stay 0.
     */
    private boolean writeDeviceId() {
        String deviceIdStr = env.getConfiguration().getDeviceID();
        deviceIdStr = deviceIdStr.replace("-", "");
        int N = deviceIdStr.length();
        byte[] id = new byte[17];
        CLog.i(TAG, null, "converting deviceid " + StringUtils.getShortenedString(deviceIdStr) + " to binary", null);

        int val, desPos = 1;
        id[0] = 4;  // device id command
        for (int sPos = 0; sPos < 32; sPos += 2) {
            if (sPos < N) {
                val = Character.digit(deviceIdStr.charAt(sPos), 16);
                val = val << 4;
                val += Character.digit(deviceIdStr.charAt(sPos + 1), 16);
                id[desPos] = (byte)val;
            }
            desPos++;
        }
        return tagAccess.write(commandCharacteristic, id, TagSynchronousAccess.WriteMode.Authenticated);
    }

    /**
     * Runs inside the Bluetooth callbacks. Most events are only forwarded to the handler as
     * messages, so state changes stay on the handler thread. Raw accelerometer and audio data are
     * pushed to the filter engine right here.
     */
    private class GattCallback extends CmtBluetoothGattCallback {

        /**
         * Read from preferences on each STATE_CONNECTED. When false, accelerometer packets are not
         * pushed raw, but opcode handling below still runs.
         */
        public boolean telematicsLoggingEnabled = true;

        @Override
        public void onCharacteristicChanged(CmtBluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // isAborting is also true in DISCONNECTED and DISCONNECTING, so notifications that
            // arrive after a close are dropped.
            if (isAborting()) {
                return;
            }
            TagConnectionState state = getConnectionState();
            if (state == TagConnectionState.CONNECTED) {
                watchdog.pet("charChanged");
                tagEventDispatcher.onConnected();
            }

            // Decryption runs first, so onLogNotify and the opcode checks below read the
            // characteristic after tagAccess has processed the packet.
            tagAccess.decryptPacket(characteristic);

            tagAccess.onLogNotify(characteristic);
            // Every accelerometer packet is pushed raw, whatever its opcode. The first byte then
            // picks the event; unknown opcodes are only pushed.
            if (characteristic == accelCharacteristic) {
                byte[] data = characteristic.getValue();
                if (telematicsLoggingEnabled) {
                    try {
                        env.getFilterEngine().pushRawTagPacket(data, tagMacAddress);
                    } catch (Exception e) {
                        CLog.e(TAG, "exception thrown when trying to push raw tag packet to filterengine: " + e.getMessage());
                        throw new FilterEngineException(e);
                    }
                }
                // A packet that parseImpact cannot read (null) is dropped without a message. A
                // valid one goes to onImpactAlert on the handler thread.
                if (data[0] == 2) { // impact
                    TagImpactData impactData = ImpactUtil.parseImpact(data);
                    if (impactData == null) {
                        return;
                    }
                    Message msg = Message.obtain();
                    msg.what = MSG_ON_TAG_NOTIFY_IMPACT;
                    msg.obj = impactData;
                    handler.sendMessage(msg);
                } else if (data[0] == 5) { // disconnect request
                    CLog.i(TAG, null, "Tag requested we close connection now", null);
                    // Goes into the same MSG_DISCONNECT path as requestDisconnect, so the close
                    // report and delays are the same as for a local disconnect.
                    Message.obtain(handler, MSG_DISCONNECT).sendToTarget();
                } else if (data[0] == 9) { // panic
                    CLog.i(TAG, null, "Tag sent PANIC ALERT", null);
                    try {
                        Message msg = Message.obtain();
                        msg.what = MSG_ON_TAG_NOTIFY_PANIC;
                        // If TagPanicNotification cannot be built from the packet, the exception
                        // is logged here and no panic message is sent.
                        msg.obj = new TagPanicNotification(data);
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        CLog.e(TAG, "Tag sent PANIC ALERT: failure", e);
                    }
                } else if (data[0] == 7) { // status
                    CLog.i(TAG, null, "Tag sent STATUS", null);
                    // Status packets go to the listener as raw bytes. This is separate from the
                    // full status block read by pullTagStatus.
                    tagEventDispatcher.onDataReceived(data);
                }
            } else if (characteristic == audioCharacteristic) {
                CLog.v(TAG, "Got audio stream data");
                tagEventDispatcher.onDisconnected();
                try {
                    FilterEngineIF feif = env.getFilterEngine();
                    byte[] data = characteristic.getValue();
                    // The chunk is Base64-encoded and placed in a one-element "data" array, with
                    // fixed content type and source strings, then added to the "tag_audio" list.
                    String json = String.format("{ \"content_type\": \"%s\",\"source\": \"%s\",\"data\": [\"%s\"] }", "audio/speex", "stalk_mic", Base64.encodeToString(data, Base64.DEFAULT));
                    feif.pushJSONListEntry("tag_audio", json);
                } catch (Exception e) {
                    CLog.e(TAG, "exception thrown when trying to push tag_audio json entry to filterengine: " + e.getMessage());
                    throw new FilterEngineException(e);
                }
            }
        }

        /**
         * Every read result goes to tagAccess, failures included. The watchdog is petted only on
         * GATT_SUCCESS, so failing reads do not count as activity.
         */
        @Override
        public void onCharacteristicRead(CmtBluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (isAborting()) {
                return;
            }
            tagAccess.readNotify(characteristic, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                watchdog.pet("read");
            }
        }

        @Override
        public void onCharacteristicWrite(CmtBluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (isAborting()) {
                return;
            }
            // Unlike reads, every write callback pets the watchdog, whatever its status.
            tagAccess.writeNotify(characteristic, status);

            watchdog.pet("write");
        }

        /**
         * The address is lower-cased with Locale.US before it goes into the message.
         * onGattConnected compares it with tagMacAddress by exact equals.
         */
        @Override
        public void onConnectionStateChange(CmtBluetoothGatt gatt, int status, int profileState) {
            String address = null;
            if (gatt != null) {
                CmtBluetoothDevice device = gatt.getDevice();
                if (device != null) {
                    address = device.getAddress().toLowerCase(Locale.US);
                }
            }
            if (profileState == BluetoothProfile.STATE_CONNECTED) {
                CLog.i(TAG, null, "Connected to GATT server.", null);
                // Re-read on each connection, so a preference change takes effect at the next
                // connect.
                telematicsLoggingEnabled = env.getSp().getBoolean("enable_tag_telematics_logging", AppConfiguration.PREF_ENABLE_TAG_TELEMATICS_LOGGING_DEFAULT);

                Message msg = Message.obtain();
                msg.what = MSG_ON_CONNECTED__START_SETUP;
                msg.obj = address;
                // The 100 ms delay is scaled by failures: 100 ms on the first try with a tag, 200
                // ms after one failure, and at most 300 ms.
                handler.sendMessageDelayed(msg, scaleByFailures(connectDelayMillis));
            } else if (profileState == BluetoothProfile.STATE_DISCONNECTED) {
                CLog.v(TAG, "onConnectionStateChange: STATE_DISCONNECTED");
                TagConnectionState mgrState = TagConnectionManager.this.getConnectionState();
                // If the configuration says so, a disconnect that arrives before setup reached
                // CONNECTED is ignored. The connection then stays open until another event closes
                // it.
                if (mgrState != TagConnectionState.CONNECTED && env.getInternalConfiguration().isIgnoringLateGattDisconnect()) {
                    CLog.i(TAG, null, "onConnectionStateChange: ignoring disconnected because in state " + mgrState, null);
                } else {
                    CLog.i(TAG, null, "onConnectionStateChange: disconnected in state " + mgrState, null);
                    Message msg = Message.obtain();
                    msg.what = MSG_ON_DISCONNECTED;
                    msg.obj = address;
                    handler.sendMessage(msg);
                }
            } else {
                // Transitional profile states such as connecting or disconnecting are only logged.
                CLog.i(TAG, null, "onConnectionStateChange: ignoring profile state " + profileState + " status= " + status + " currstate= " + TagConnectionManager.this.getConnectionState(), null);
            }
        }

        @Override
        public void onDescriptorWrite(CmtBluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only logs. Descriptor write results do not reach tagAccess or the watchdog.
            CLog.i(TAG, null, "ONwrite", null);

            if (isAborting()) {

            }
        }

        @Override
        public void onReadRemoteRssi(CmtBluetoothGatt gatt, int rssi, int status) {
            if (isAborting()) {
                return;
            }
            CLog.i(TAG, null, "Got RSSI " + rssi + "," + status, null);
        }

        /**
         * Only success queues MSG_ON_SERVICES_DISCOVERED, delayed by 100 to 300 ms depending on
         * failures. On failure nothing is queued and the state stays DISCOVERING.
         */
        @Override
        public void onServicesDiscovered(CmtBluetoothGatt gatt, int status) {
            if (isAborting()) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String address = null;
                if (gatt != null) {
                    CmtBluetoothDevice device = gatt.getDevice();
                    if (device != null) {
                        address = device.getAddress().toLowerCase(Locale.US);
                    }
                }
                Message msg = Message.obtain();
                msg.what = MSG_ON_SERVICES_DISCOVERED;
                msg.obj = address;
                handler.sendMessageDelayed(msg, scaleByFailures(servicesDelayMillis));
            } else {
                CLog.w(TAG, "onServicesDiscovered received: " + status, null);
            }
        }
    }

    /**
     * Holds the read position of the current impact upload. It belongs to the handler, and
     * closeConnection does not clear it, so an alert with the same impact id on the same tag after
     * a reconnect goes on from byteOffset and does not start again.
     */
    static class ImpactLogCursor {

        public long byteOffset;

        // same number as in MSG_PULL_IMPACT_LOG
        public final int impactId;

        public final String tagMacAddress;

        public ImpactLogCursor(long byteOffset, int impactId, String tagMacAddress) {
            this.byteOffset = byteOffset;
            this.impactId = impactId;
            this.tagMacAddress = tagMacAddress;
        }

        /**
         * Called only after a pull returned data. delta is the number of bytes that pullImpactLog
         * returned.
         */
        public void advanceOffset(long delta) {
            byteOffset += delta;
        }

        @Override
        public String toString() {
            return "[impactId=" + impactId + ", offset=" + byteOffset + ", " + tagMacAddress + "]";
        }

    }

    /**
     * Owns the per-connection state: tagStatus, the authorizer, the impact cursor, trip offsets
     * and keepalive settings. Its handleMessage drives every connection step in order.
     */
    class ConnectionHandler extends ConcurrentUtils.MonitoredHandler {

        public ConnectionHandler(Looper looper) {
            super("CmtTagConnectionManager", looper);
        }

        public TagStatus tagStatus;

        public TagAuthorizer authorizer = null;

        public ImpactLogCursor impactLog;

        public Disposable impactSubscription;

        /**
         * Returning false makes MSG_CONNECT call closeConnection. Returning true means a
         * connection is under way and the result will come through the GATT callbacks.
         */
        private boolean connectToDevice(String newTagMacAddress) {

            // The count is raised before the address check. A new tag then resets it to 0, while
            // the same tag keeps counting, so retries on one tag get longer delays.
            consecutiveFailures++;
            connectionReport.startConnection(newTagMacAddress);

            // Per-connection state from the last session is cleared before tagAccess is used
            // again.
            tagStatus = null;
            authorizer = null;
            highPriorityCount = 0;

            tagAccess.clearAbort();

            // Reuse only happens when the address matches and the old GATT was never closed. A
            // failed gatt.connect() here returns false and never falls back to a new connectGatt.
            if (newTagMacAddress.equals(tagMacAddress) && gatt != null) {
                // try to reuse the existing GATT
                tagAccess.init(tagMacAddress, gatt);
                if (getConnectionState() == TagConnectionState.CONNECTED) {
                    CLog.v(TAG, "already connected");
                    return true;
                }
                CLog.i(TAG, null, "Trying to use an existing Gatt for connection", null);
                if (gatt.connect()) {
                    // High priority asked for here is released by
                    // MSG_ON_CONNECTED__SETUP_COMPLETED, which calls
                    // changeConnectionPriority(false) once.
                    changeConnectionPriority(true);
                    return true;
                }
                CLog.w(TAG, "connect: could not reuse connection", null);
                return false;
            }

            if (!newTagMacAddress.equals(tagMacAddress)) {
                consecutiveFailures = 0; // different device: reset failure count
            }

            // getRemoteDevice gets the address upper-cased. tagMacAddress keeps the caller's case.
            CmtBluetoothDevice device = bluetoothProvider.getCmtBluetoothAdapter().getRemoteDevice(newTagMacAddress.toUpperCase(Locale.US));
            if (device == null) {
                CLog.w(TAG, "Device not found.  Unable to connect.", null);
                return false;
            }

            // autoConnect is false, so the platform makes a direct connection attempt instead of
            // waiting in the background.
            gatt = device.connectGatt(env.getContext(), false, gattCallback);
            CLog.v(TAG, "connectGatt");
            if (gatt != null) {
                CLog.v(TAG, "Gatt->connect");
                tagMacAddress = newTagMacAddress;
                tagAccess.init(tagMacAddress, gatt);
                changeConnectionPriority(true);

                // The watchdog gets 8 s, scaled by failures: 8 s on the first try with a new tag,
                // 16 s after one failure, 24 s at most.
                watchdog.pet(scaleByFailures(8000), "init");
                CLog.i(TAG, null, "Initiate connection to " + newTagMacAddress + " state=" + getConnectionState(), null);
                tagEventDispatcher.onTagNamed(tagMacAddress);
                return true;
            }
            CLog.w(TAG, "Gatt was null", null);
            return false;
        }

        /**
         * Accepts STATE_CONNECTED only for the address being connected and only in CONNECTING. A
         * repeated or late callback in any other state is logged and ignored.
         */
        private void onGattConnected(String tagAddress) {
            if (isAborting()) {
                return;
            }
            if (TagConnectionManager.this.tagMacAddress == null) {
                CLog.e(TAG, "onConnected: no active connection");
                return;
            }
            if (gatt == null) {
                CLog.w(TAG, "onConnected: Gatt is null", null);
                return;
            }
            if (!TagConnectionManager.this.tagMacAddress.equals(tagAddress)) {
                CLog.w(TAG, "onConnected: received STATE_CONNECTED for unexpected device " + tagAddress + " != " + TagConnectionManager.this.tagMacAddress, null);
                return;
            }
            if (getConnectionState() != TagConnectionState.CONNECTING) {
                CLog.w(TAG, "Service discovery: " + getConnectionState(), null);
                return;
            }

            // The state must be DISCOVERING before discoverServices is called, because the
            // discovery callback and later checks read this state.
            setConnectionState(TagConnectionState.DISCOVERING); // before starting discovery so callback updates state properly
            boolean ok = gatt.discoverServices();
            CLog.i(TAG, null, "Attempting to start service discovery:" + ok, null);
            // Waiting time for discovery is 100 + 6000 = 6100 ms, times 1 to 3 for failures (6100,
            // 12200 or 18300 ms).
            watchdog.pet(scaleByFailures(connectDelayMillis + 6000), "discovering");
        }

        /**
         * The address is not checked. Any disconnect that reaches the handler closes the current
         * connection.
         */
        private void onGattDisconnected(String tagAddress) {
            CLog.i(TAG, null, "onDisconnected: in state " + getConnectionState(), null);
            closeConnection();
        }

        /**
         * Does not check the state the way onGattConnected does. It moves to INITIALIZING, and
         * runStartSequence then refuses to run in any other state.
         */
        private void onServicesDiscovered2(String tagAddress) {
            if (isAborting()) {
                return;
            }
            if (TagConnectionManager.this.tagMacAddress == null) {
                CLog.e(TAG, "onConnected: no active connection");
                return;
            }
            if (!TagConnectionManager.this.tagMacAddress.equals(tagAddress)) {
                CLog.w(TAG, "onConnected: received SERVICES_DISCOVERED for unexpected device " + tagAddress + " != " + TagConnectionManager.this.tagMacAddress, null);
                return;
            }
            CLog.v(TAG, "onServicesDiscovered: starting connection");
            connectionReport.onServicesDiscovered();
            setConnectionState(TagConnectionState.INITIALIZING);
            // The whole start sequence runs inline on the handler thread. Other messages,
            // including disconnect requests, wait until it returns; pullTagStatus alone can sleep
            // up to about 2.5 s.
            runStartSequence();
        }

        // returns bytes read
        private int pullImpactLog() {
            CLog.i(TAG, null, "pullImpactLog: " + impactLog, null);
            int chunkSize = 2048;
            LogChunk log = tagAccess.transferLog((byte) 1, impactLog.byteOffset, chunkSize, true);
            if (log != null) {
                if (log.getData().length > 0) {
                    String json = GsonHelper.getGson().toJson(log);
                    try {
                        env.getFilterEngine().pushJSONListEntry("impact_tag_log_chunks:1", json);
                    } catch (Exception e) {
                        CLog.e(TAG, "exception thrown when trying to push impact_tag_log_chunks json entry to filterengine: " + e.getMessage());
                        throw new FilterEngineException(e);
                    }
                    CLog.d(TAG, "Tag log chunk JSON: " + json);
                }
            }
            int returnVal = log == null ? 0 : log.getData().length;
            CLog.i(TAG, null, "pullImpactLog: impactId=" + impactLog.impactId + " bytes read=" + returnVal, null);
            return returnVal;
        }

        /**
         * Makes at most two tries at reading the status block (log type 2). A result counts only
         * with at least 72 bytes and a valid CRC. Between tries it sleeps 500 to 2499 ms, because
         * nextInt(2000) gives 0..1999. After both tries fail it returns null, and runStartSequence
         * then closes the connection.
         */
        private LogChunk pullTagStatus() throws TagConnectionAbortedException, InterruptedException {
            int maxStatusRetries = 2;
            int retry = 0;
            while (retry < maxStatusRetries) {
                CLog.d(TAG, "pullTagStatus attempt=" + retry);

                checkAborted("pullStatus");
                LogChunk status = tagAccess.transferLog((byte) 2, 0L, 0, false);
                if (status != null) {
                    if (status.getData().length >= 72 && status.crcOk) {
                        return status;
                    } else {
                        CLog.w(TAG, "pullTagStatus: short read, length=" + status.getData().length, null);
                    }
                }
                checkAborted("pullStatus");
                if (retry < (maxStatusRetries - 1)) {
                    // Random sleep 500 - 2500ms
                    Thread.sleep(MathUtil.getRandom().nextInt(2000) + 500);
                }
                retry++;
            }
            return null;
        }

        /**
         * Needs tripStartOffset, which comes from the status block read in setTagStatus; alerts
         * before that are dropped. Each accepted alert reaches the listener, even when no new pull
         * starts.
         */
        private void onImpactAlert(TagImpactData impactData) {
            if (tripStartOffset < 0) {
                CLog.w(TAG, "Tag sent IMPACT ALERT, but no start of last trip. impactCount=" + impactData.getCount() + ". Ignoring.", null);
                return;
            }
            if (tagMacAddress == null) {
                CLog.e(TAG, "Tag sent IMPACT ALERT, but no known tag mac address. Ignoring.");
                return;
            }
            if (!env.getInternalConfiguration().isImpactAlertEnabled()) {
                CLog.di(TAG, "start", "Received impact alert but impact alerts disabled", null);
                return;
            }
            tagEventDispatcher.onImpact(impactData);

            // same impact on the same tag as the current cursor
            boolean sameImpact = impactLog != null && impactLog.impactId == impactData.getCount() && impactLog.tagMacAddress.equals(tagMacAddress);
            if (hasMessages(MSG_PULL_IMPACT_LOG) && sameImpact) {
                CLog.i(TAG, null, "Tag sent IMPACT ALERT: continuing with impactId=" + impactData.getCount(), null);
            } else {
                if (sameImpact) {
                    CLog.i(TAG, null, "Tag sent IMPACT ALERT: continuing impact after disconnect " + impactLog, null);
                } else {
                    CLog.i(TAG, null, "Tag sent new IMPACT ALERT: starting impactId=" + impactData.getCount(), null);
                    // The upload starts at the trip start plus the alert's log offset; for example
                    // 40000 + 1200 gives byte 41200.
                    long uploadOffset = tripStartOffset + impactData.getLogOffset();
                    impactLog = new ImpactLogCursor(uploadOffset, impactData.getCount(), tagMacAddress);
                }

                // Any queued pull is removed first, so only one MSG_PULL_IMPACT_LOG chain runs,
                // and it starts at once with counter 0.
                removeMessages(MSG_PULL_IMPACT_LOG);
                Message msgPullLog = Message.obtain();
                msgPullLog.what = MSG_PULL_IMPACT_LOG;
                msgPullLog.arg1 = impactData.getCount();
                msgPullLog.arg2 = 0;
                sendMessage(msgPullLog);
            }
        }

        /**
         * -1 means the start of the last trip is unknown. runStartSequence and closeConnection
         * reset it, and setTagStatus fills it from the status block.
         */
        public long tripStartOffset = -1;

        /**
         * Set by the start sequence and reset by MSG_CONNECT. While it is true,
         * MSG_ON_CONNECTED__SECOND_OTA does not try a second update.
         */
        public boolean otaAttempted = false;

        public long keepAlivePeriodMillis = KEEPALIVE_PERIOD;

        public long closeDelayCapMillis = KEEPALIVE_CLOSE_DELAY_CAP;

        /**
         * Each early return below only logs. It neither queues a message nor calls
         * closeConnection, so the state stays INITIALIZING. Only a failed status read closes the
         * connection here. Without an exception, a successful run ends by queueing
         * MSG_ON_CONNECTED__RTC_START.
         */
        private void runStartSequence() {
            try {
                watchdog.pet("setup_start");
                CLog.d(TAG, "initialize");

                if (isAborting() || getConnectionState() != TagConnectionState.INITIALIZING || gatt == null) {
                    CLog.w(TAG, "initialize: aborting " + getConnectionState());
                    return;
                }

                String message = "Connected to tag: " + tagMacAddress;
                DebugUtils.toast(env.getContext(), TAG, message, false);
                short tagCompanyId = tagDb.getCompanyId(tagMacAddress);
                // A company id of 0 or less means none is known (getCompanyId gives -1 when none
                // is stored), so the status manager decides whether to proceed. A positive id is
                // pushed to the status manager.
                if (tagCompanyId <= 0) {
                    if (!tagStatusManager.queryIfConnectable(tagMacAddress)) {
                        CLog.i(TAG, "Not connectable " + tagMacAddress);
                        return;
                    }
                } else {
                    if (tagCompanyId >= 0) {
                        tagStatusManager.setCompanyId(tagMacAddress, tagCompanyId);
                    }
                    CLog.v(TAG, "queryIfConnectable tagCompanyId=" + tagCompanyId);
                }
                // Cleared before the status read, so an impact alert that arrives during setup is
                // ignored and never uses an offset from a past session.
                tripStartOffset = -1;
                BluetoothGattService service = gatt.getService(tagServiceUuid);
                if (service == null) {
                    CLog.e(TAG, "Cannot find tag service");
                    return;
                }

                commandCharacteristic = service.getCharacteristic(commandCharacteristicUuid);
                if (commandCharacteristic == null) {
                    CLog.e(TAG, "Cannot find tag command characteristic");
                    return;
                }
                // NEVER skips the auth characteristic. ALWAYS needs it and blacklists the tag if
                // it is missing. Any other mode accepts a tag without it and goes on
                // unauthenticated.
                TagEncryptionMode encryptionMode = env.getConfiguration().getTagEncryptionMode();
                if (encryptionMode == TagEncryptionMode.NEVER) {
                    CLog.i(TAG, "TagEncryptionMode NEVER - not discovering auth characteristic");
                } else {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(authCharacteristicUuid));
                    if (characteristic == null) {
                        if (encryptionMode == TagEncryptionMode.ALWAYS) {
                            CLog.w(TAG, "No authcharacteristic with TagEncryptionMode.ALWAYS - adding to blacklist and disconnecting");
                            int timeoutSec = env.getInternalConfiguration().getTagBlacklistTimeGeneralFailureSeconds();
                            tagDb.blacklistTag(tagMacAddress, timeoutSec);
                            return;
                        }
                        CLog.i(TAG, "No tag authcharacteristic - must be older firmware with encyption mode " + encryptionMode);
                    } else {
                        authorizer = new TagAuthorizer(env.getContext(),
                                tagMacAddress, characteristic, tagAccess);
                        CLog.i(TAG, "Created TagAuthorizer, encryptionMode=" + encryptionMode);
                    }
                }

                // The accelerometer stream is required. Without notifications on it, no impact,
                // panic, status or disconnect packets would arrive.
                accelCharacteristic = service.getCharacteristic(accelerometerCharacteristicUuid);
                if (accelCharacteristic == null) {
                    CLog.e(TAG, "Cannot find accel stream characteristic");
                    return;
                }
                boolean didSet = gatt.setCharacteristicNotification(accelCharacteristic, true);
                if (!didSet) {
                    CLog.e(TAG, "Cannot register for updates on accel stream characteristic");
                    return;
                }
                audioCharacteristic = service.getCharacteristic(audioCharacteristicUuid);
                if (audioCharacteristic == null) {
                    CLog.i(TAG, "Cannot find audio stream characteristic");
                } else {
                    didSet = gatt.setCharacteristicNotification(audioCharacteristic, true);
                    if (!didSet) {
                        CLog.e(TAG, "Cannot register for updates on audio stream characteristic");
                        return;
                    }
                }

                // Written only if a negotiation string is stored in shared preferences. It is sent
                // as the opcode byte followed by the string's bytes, with server-signed write
                // mode, before authorization.
                String negotiationCommand = Sp.get().getString("negotiation_command", null);
                if (negotiationCommand != null) {
                    int negLen = negotiationCommand.length();
                    CLog.i(TAG, "Writing negotiation command len=" + negLen);
                    byte[] command = new byte[negLen + 1];
                    command[0] = 46; // negotiation command
                    byte[] dat = negotiationCommand.getBytes();
                    for (int i = 0; i < negLen; i++) {
                        command[i + 1] = dat[i];
                    }
                    tagAccess.write(commandCharacteristic, command, TagSynchronousAccess.WriteMode.ServerSigned);
                }

                // if tag forces encrypted comms, then let tag establish session
                // before sending normal commands
                if (authorizer != null) {
                    CLog.i(TAG, "Starting to authorize...");
                    // Two kinds of failure: a server rejection blacklists for the server-rejection
                    // time, and any other non-success result blacklists for the general-failure
                    // time. Both end setup here.
                    TagAuthorizer.AuthorizeResult result = authorizer.authorize();
                    if (result == TagAuthorizer.AuthorizeResult.FAIL_SERVER_REJECTION) {
                        CLog.i(TAG, String.format(Locale.US,
                                "Auth failed due to server rejection: Blacklisting %s for %d seconds",
                                tagMacAddress,
                                env.getInternalConfiguration().getTagBlacklistTimeServerRejectionSeconds()));
                        int timeoutSec = env.getInternalConfiguration().getTagBlacklistTimeServerRejectionSeconds();
                        tagDb.blacklistTag(tagMacAddress, timeoutSec);
                        return;
                    } else if (result != TagAuthorizer.AuthorizeResult.SUCCESS) {
                        CLog.i(TAG, "Unable to authorize... connection unlikely to work - blacklisting");
                        int timeoutSec = env.getInternalConfiguration().getTagBlacklistTimeGeneralFailureSeconds();
                        tagDb.blacklistTag(tagMacAddress, timeoutSec);
                        return;
                    }
                }
                if (!tagAccess.isTagActivated()) {
                    CLog.e(TAG, "Connected tag is not activated. Probably hijacked from activation thread");
                    return;
                }
                // With ALWAYS, a tag that does not demand authorization is refused too, so an
                // unsecured tag is never used in that mode.
                if (!tagAccess.isTagAuthorizationRequired() && encryptionMode == TagEncryptionMode.ALWAYS) {
                    CLog.i(TAG, "Authorization not required for TagEncrytionMode.ALWAYS - blacklisting and disconnecting");
                    int timeoutSec = env.getInternalConfiguration().getTagBlacklistTimeGeneralFailureSeconds();
                    tagDb.blacklistTag(tagMacAddress, timeoutSec);
                    return;
                }

                // The series break is flagged before any log or status data of this session
                // reaches the filter engine, so that data is not joined to earlier samples.
                flagTagSeriesBreak2();

                // Log transfer and OTA both need their characteristics found on this GATT.
                // pullTagStatus and attemptFirmwareUpdate run later in this sequence.
                if (!logTransfer.discoverCharacteristics(gatt)) {
                    CLog.e(TAG, "Unable to initialise log xfer");
                    return;
                }
                if (!otaUpdater.discoverCharacteristics(gatt)) {
                    CLog.e(TAG, "Unable to initialise OTA");
                    return;
                }

                connectionReport.onInitialized();
                CLog.i(TAG, "Running tag startsequence, KEEP_ALIVE_PERIOD=" + keepAlivePeriodMillis);

                try {
                    env.getFilterEngine().pushJSON("tag_connect", "true");
                } catch (Exception e) {

                    String string = "exception thrown when trying to push tag_connect json entry to filterengine: " + e.getMessage();
                    CLog.e(TAG, string);
                    throw new FilterEngineException(e);
                }

                // A failed write throws a plain Exception. The generic catch at the end logs it,
                // and setup stops in INITIALIZING.
                if (!writeDeviceId()) {
                    throw new Exception("Failed to set device ID");
                }
                checkAborted("set device");

                byte[] note = new byte[2];
                note[0] = 18; // note version command
                note[1] = 1;
                tagAccess.write(commandCharacteristic, note, TagSynchronousAccess.WriteMode.Authenticated);
                checkAborted("note version");

                CLog.v(TAG, "KeepAlive: running");

                // The state is still INITIALIZING here, and sendKeepAliveInstruction returns early
                // unless CONNECTED, so this call writes nothing. The periodic message queued next
                // does the keepalive writes once CONNECTED.
                sendKeepAliveInstruction();
                checkAborted("keepalive");

                // set up keepalive and retrieve latest status
                removeMessages(MSG_KEEP_ALIVE_PERIODIC);
                if (keepAlivePeriodMillis > 0) {
                    sendEmptyMessageDelayed(MSG_KEEP_ALIVE_PERIODIC, keepAlivePeriodMillis);
                }

                LogChunk status = pullTagStatus();
                if (status == null) {
                    // The close comes before the throw, so a tag whose status cannot be read is
                    // released and not left in INITIALIZING.
                    closeConnection();
                    throw new Exception("Log xfer failed");
                }

                // The raw block goes to the filter engine for parsing. A nonzero result is only
                // logged and setup continues.
                int status_error = env.getFilterEngine().pushRawTagStatus(status.getData());
                if (status_error != 0) {
                    CLog.e(TAG, "Nonzero status pushing status block to FIL to parse!");
                }
                // The status object is keyed by the MAC parsed from the status block. It starts
                // with the server response stored locally, marked "local"; onRegisterResponse
                // later replaces it with the "remote" one.
                TagStatus tempTagStatus = new TagStatus(TagStatus.parseMac(status.getData()));

                TagConnectionResponse rreason = tagStatusManager.loadServerResponse(tempTagStatus.tagMacAddress);
                tempTagStatus.setServerResponse(rreason, "local");
                tempTagStatus.updateStats(status);

                // Sets CONNECTED, the trip start offset, and notifies listeners. updateTagClock
                // and later handlers depend on both tagStatus and CONNECTED being set.
                setTagStatus(tempTagStatus);

                updateTagClock();

                checkAborted("pre instructions");
                // Instructions are first applied from the locally stored response. If all succeed,
                // the tag's stored state is dropped with forgetTag. onRegisterComplete applies
                // them again after the server replies.
                if (applyInstructions(tempTagStatus, authorizer)) {
                    tagStatusManager.forgetTag(tempTagStatus.getTagMacAddress());
                }

                checkAborted("pre fastOTA");

                // True means an update was ready and tried, successful or not. The second OTA step
                // then skips.
                otaAttempted = attemptFirmwareUpdate(tempTagStatus);

                // Registration starts as a separate message, so queued messages such as impact
                // alerts can run first.
                handler.sendEmptyMessage(MSG_ON_CONNECTED__RTC_START);
            } catch (TagConnectionAbortedException e) {
                CLog.i(TAG, "CheckAborted: " + e.getMessage());
            } catch (InterruptedException e) {
                CLog.w(TAG, "Interrupted during start sequence");
            } catch (Exception e) {
                CLog.e(TAG, e.getMessage(), e);
            }
        }

        /*
         * Sets the tag clock from the server time. Requires the tag status because its
         * connection nonce is written to the tag along with the time, which is taken from
         * servtimeMicros() once servtimeReady() is true.
         */
        public boolean setTagClock(TagStatus tagStatus, FilterEngineIF filterEngine) {

            // An exception from servtimeReady is treated as not ready. The method then returns
            // false, and updateTagClock retries 10 s later.
            boolean servtimeset = false;
            try {
                servtimeset = filterEngine.servtimeReady();
            } catch (Exception e) {

            }
            if (!servtimeset || tagStatus == null) {
                CLog.w(TAG, "FAILED: could not prepare command for setting tag time because clock is not yet updated from server", null);
                return false;
            }

            long epoch = 0;
            try {
                // If servtimeMicros throws, epoch stays 0, and the check below returns false.
                epoch = filterEngine.servtimeMicros();
            } catch (Exception e) {

            }
            try {
                if (epoch == 0) {
                    CLog.w(TAG, "setTagClock: could not set tag timestamp because epoch = 0", null);
                    return false;
                }

                CLog.v(TAG, "Prepare commands for setting tag time to " + epoch);

                // The 9-byte little-endian packet holds an opcode byte, the 4-byte connection
                // nonce and 4-byte epoch seconds. Microseconds become seconds by integer division:
                // 12345678999999 µs gives 12345678 s.
                int sizeset = 9;
                ByteBuffer rtcTimeBuf = ByteBuffer.allocate(sizeset);
                rtcTimeBuf.order(ByteOrder.LITTLE_ENDIAN);
                rtcTimeBuf.put((byte) 2); // set the RTC
                rtcTimeBuf.putInt(tagStatus.connectionNonce);
                int epochSeconds = (int)(epoch / 1000000L);
                rtcTimeBuf.putInt(epochSeconds);
                byte[] rtcTime = rtcTimeBuf.array();
                return tagAccess.write(commandCharacteristic, rtcTime, TagSynchronousAccess.WriteMode.Authenticated);
            } catch (Exception ee) {
                CLog.w(TAG, "setTagClock: failed to set clock " + ee.getMessage(), null);
                return false;
            }
        }

        @Override
        public void handleMessage(Message msg) {

            // The state is read once on entry, so every case decides on the state as it was when
            // the message arrived.
            final TagConnectionState currsstate = getConnectionState();

            switch (msg.what) {
                case MSG_CONNECT:
                    setEvent("CONNECT");
                    // Per-connection flags and the keepalive and close settings are reset here, so
                    // values from a past session or an earlier abort are not carried over.
                    aborting = false;
                    otaAttempted = false;
                    postLocationToTag = false;
                    lastLocationSetMillis = 0;
                    keepAlivePeriodMillis = env.getInternalConfiguration().getTagKeepAlivePeriod();
                    closeDelayCapMillis = env.getInternalConfiguration().getTagCloseConnectionDelayCap();
                    // Extra MSG_CONNECT messages still queued are dropped, so one attempt runs per
                    // accepted connect().
                    removeMessages(MSG_CONNECT);
                    if (currsstate != TagConnectionState.CONNECTING) {
                        CLog.w(TAG, "CONNECT: not expecting state " + currsstate, null);
                    }
                    if (!connectToDevice((String) msg.obj)) {
                        closeConnection();
                    }
                    break;
                case MSG_DISCONNECT:
                    setEvent("DISCONNECT");
                    closeConnection();
                    break;
                case MSG_ON_DISCONNECTED:
                    setEvent("ON_DISCONNECTED");
                    // Duplicate disconnect or discovery messages that are still queued are
                    // dropped, so each is handled once.
                    removeMessages(MSG_ON_DISCONNECTED);
                    onGattDisconnected((String) msg.obj);
                    break;
                case MSG_ON_SERVICES_DISCOVERED:
                    setEvent("ON_SERVICES_DISCOVERED");
                    removeMessages(MSG_ON_SERVICES_DISCOVERED);
                    onServicesDiscovered2((String) msg.obj);
                    break;
                case MSG_ON_TAG_NOTIFY_IMPACT:
                    setEvent("ON_TAG_NOTIFY_IMPACT");
                    onImpactAlert((TagImpactData) msg.obj);
                    break;
                case MSG_ON_TAG_NOTIFY_PANIC:
                    setEvent("ON_TAG_NOTIFY_PANIC");
                    onPanicNotification((TagPanicNotification) msg.obj);
                    break;
                // Each tick first checks why the service should not run. If there are reasons, it
                // disconnects. Otherwise it writes a keepalive and schedules the next tick, but
                // only in CONNECTED, so in any other state the chain stops.
                case MSG_KEEP_ALIVE_PERIODIC:
                    CLog.i(TAG, null, "msg: KEEP_ALIVE_PERIODIC state=" + currsstate, null);
                    setEvent("KEEP_ALIVE_PERIODIC state=" + currsstate);
                    removeMessages(MSG_KEEP_ALIVE_PERIODIC);
                    List<NonStartReasons> nonStartReasons = ServiceUtils.getNonStartReasons(env.getContext());
                    if (!nonStartReasons.isEmpty()) {
                        CLog.i(TAG, null, "Aborting connection " + StringUtils.getString(nonStartReasons), null);
                        sendEmptyMessage(MSG_DISCONNECT);
                    } else {
                        if (currsstate == TagConnectionState.CONNECTED) {
                            sendKeepAliveInstruction();
                            if (keepAlivePeriodMillis > 0) {
                                sendEmptyMessageDelayed(MSG_KEEP_ALIVE_PERIODIC, keepAlivePeriodMillis);
                            }
                        }
                    }
                    break;
                case MSG_FINISH_CLOSE_CONNECTION:
                    setEvent("FINISH_CLOSE_CONNECTION");
                    onDisconnectFinished();
                    break;
                case MSG_ON_CONNECTED__START_SETUP:
                    setEvent("ON_CONNECTED__START_SETUP");
                    removeMessages(MSG_ON_CONNECTED__START_SETUP);
                    onGattConnected((String) msg.obj);
                    break;
                case MSG_ON_CONNECTED__RTC_RESPONSE:
                    setEvent("CONNECT");
                    CLog.v(TAG, "msg: ON_CONNECTED__RTC_RESPONSE");
                    RegisterTagConnection rcr = (RegisterTagConnection)msg.obj;
                    onRegisterResponse(rcr);
                    break;
                case MSG_ON_CONNECTED__RTC_ERROR:
                    setEvent("ON_CONNECTED__RTC_ERROR");
                    onRegisterError((TagConnectionRequest) msg.obj);
                    break;
                case MSG_ON_CONNECTED__RTC_COMPLETE:
                    setEvent("msg: ON_CONNECTED__RTC_COMPLETE");
                    onRegisterComplete();
                    break;
                // The first pull after registration and the 60 s periodic pull use the same code.
                // Only the next step differs: the first one goes on to missing chunks, the
                // periodic one waits another 60 s.
                case MSG_ON_CONNECTED__PULL_TRIP_LOG:
                case MSG_ON_CONNECTED__PULL_TRIP_LOG_PERIODIC:
                    setEvent("msg: " + (msg.what == MSG_ON_CONNECTED__PULL_TRIP_LOG ? "ON_CONNECTED__PULL_TRIP_LOG" : "ON_CONNECTED__PULL_TRIP_LOG_PERIODIC"));
                    if (currsstate != TagConnectionState.CONNECTED || isAborting()) {
                        break;
                    }
                    try {
                        CLog.d(TAG, "pullTripLogs start index=" + tagStatus.nextByteIndex);
                        // While an impact upload is queued, trip pulls wait 10 s and try again, so
                        // the two transfers never share the link. The early return acts like
                        // break.
                        if (!isOkToPullLog()) {
                            CLog.i(TAG, null, "pullLog skipped due to on-going alert", null);
                            sendEmptyMessageDelayed(msg.what, 10000L);
                            return;
                        }
                        // 1 GiB (1073741824 bytes) works as no limit. pullLog still stops after
                        // four chunks per call, and the message is requeued while the index grows.
                        int maxPullLog = 1024 * 1024 * 1024;
                        LogPullResult result = pullLog(tagStatus.nextByteIndex, maxPullLog);
                        CLog.d(TAG, "pullTripLogs " + result);
                        boolean scheduleNext = false;
                        if (result.hasChunks()) {
                            // Another pull runs at once only when the index moved forward. With no
                            // chunks, or no progress, the sequence moves to its next step.
                            if (result.nextByteIndex > tagStatus.nextByteIndex) {
                                scheduleNext = true;
                            }
                            tagStatus.nextByteIndex = result.nextByteIndex;
                            CLog.d(TAG, "pullTripLogs start OK index=" + tagStatus.nextByteIndex);
                        } else {
                            CLog.w(TAG, "pullTripLogs start failed index=" + tagStatus.nextByteIndex, null);
                        }
                        watchdog.pet("pullTripLogs");
                        if (scheduleNext) {
                            // more log data may be available
                            sendEmptyMessage(msg.what);
                        } else {
                            CLog.v(TAG, "ON_CONNECTED__PULL_TRIP_LOG/PERIODIC completed");
                            if (msg.what == MSG_ON_CONNECTED__PULL_TRIP_LOG) {
                                sendEmptyMessage(MSG_ON_CONNECTED__PULL_MISSING_LOG);
                            } else {
                                sendEmptyMessageDelayed(MSG_ON_CONNECTED__PULL_TRIP_LOG_PERIODIC, 60000L);
                            }
                        }
                    } catch (InterruptedException | TagConnectionAbortedException e) {
                        CLog.w(TAG, "pullTripLogs: failed " + e, null);
                    }
                    break;
                // msg.obj is null on the first call and after a chunk is finished; the next
                // missing chunk then comes from tagStatusManager. A non-null descriptor carries a
                // partly pulled chunk forward.
                case MSG_ON_CONNECTED__PULL_MISSING_LOG:
                    setEvent("ON_CONNECTED__PULL_MISSING_LOG");
                    if (currsstate != TagConnectionState.CONNECTED || isAborting()) {
                        break;
                    }
                    try {
                        watchdog.pet("pullMissingTripLogs");
                        LogChunkDesc chunkDesc = (LogChunkDesc)msg.obj;
                        if (!isOkToPullLog()) {
                            CLog.i(TAG, null, "pullMissingLog skipped due to on-going alert", null);
                            Message msgPull = Message.obtain();
                            msgPull.what = MSG_ON_CONNECTED__PULL_MISSING_LOG;
                            msgPull.obj = chunkDesc;
                            sendMessageDelayed(msgPull, 10000L);
                            return;
                        }
                        if (chunkDesc == null) {
                            chunkDesc = tagStatusManager.getNextMissingChunk(tagStatus.getTagMacAddress());
                        } else {
                            CLog.v(TAG, "pullMissingTripLogs: continuing " + chunkDesc);
                        }
                        if (chunkDesc == null) {
                            CLog.i(TAG, null, "pullMissingTripLogs: finished", null);
                            // With no missing chunks left, the sequence goes on to the second OTA
                            // step.
                            sendEmptyMessage(MSG_ON_CONNECTED__SECOND_OTA);
                            break;
                        }
                        long index = chunkDesc.currentOffset;
                        // Bytes still missing from this chunk: with startOffset 1000, length 3000
                        // and currentOffset 2500, count is 3000 - 1500 = 1500.
                        int count = chunkDesc.length - (int)(index - chunkDesc.startOffset);
                        LogPullResult result = pullLog(index, count);
                        // If the pull brings no chunks, no message is queued, and the missing-log
                        // chain stops for this connection.
                        if (result.hasChunks()) {
                            CLog.v(TAG, "pullMissingTripLogs: pulled " + chunkDesc + " " + result);
                            chunkDesc.currentOffset = result.nextByteIndex;
                            // A finished chunk is stored back to the status manager, and the next
                            // one is looked up. An unfinished one goes on with the same
                            // descriptor.
                            if (chunkDesc.currentOffset - chunkDesc.startOffset >= chunkDesc.length) {
                                tagStatusManager.storeLogChunkDesc(tagStatus.tagMacAddress, chunkDesc);
                                sendEmptyMessage(MSG_ON_CONNECTED__PULL_MISSING_LOG);
                            } else {
                                Message msgPull = Message.obtain();
                                msgPull.what = MSG_ON_CONNECTED__PULL_MISSING_LOG;
                                msgPull.obj = chunkDesc;
                                sendMessage(msgPull);
                            }
                        }
                    } catch (InterruptedException | TagConnectionAbortedException e) {
                        CLog.w(TAG, "pullMissingTripLogs: failed " + e, null);
                    }
                    break;
                case MSG_ON_CONNECTED__SECOND_OTA:
                    setEvent("ON_CONNECTED__SECOND_OTA");
                    if (currsstate != TagConnectionState.CONNECTED || isAborting()) {
                        break;
                    }
                    // A second firmware try happens only when the start sequence found no update
                    // ready. The status may have changed through registration in the meantime.
                    if (!otaAttempted) {
                        watchdog.pet("OTA");
                        attemptFirmwareUpdate(tagStatus);
                    }
                    CLog.v(TAG, "ON_CONNECTED__SECOND_OTA completed");
                    sendEmptyMessage(MSG_ON_CONNECTED__SETUP_COMPLETED);
                    break;
                case MSG_ON_CONNECTED__RTC_START:
                    setEvent("ON_CONNECTED__RTC_START");
                    callRegisterTagConnection();
                    break;
                case MSG_ON_CONNECTED__SETUP_COMPLETED:
                    setEvent("ON_CONNECTED__SETUP_COMPLETED");
                    // Releases the high priority set in connectToDevice. The periodic trip pulls
                    // begin 60 s later.
                    changeConnectionPriority(false);
                    handler.sendEmptyMessageDelayed(MSG_ON_CONNECTED__PULL_TRIP_LOG_PERIODIC, 60000L);
                    watchdog.pet("setup_end");
                    break;
                case MSG_ON_LOCATION_RECEIVED:
                    setEvent("ON_LOCATION_RECEIVED state=" + currsstate);
                    if (currsstate != TagConnectionState.CONNECTED || isAborting()) {
                        break;
                    }
                    LocationMessage locMsg = (LocationMessage)msg.obj;
                    if (postLocationToTag) {
                        setTagLocation(locMsg.location);
                    }
                    break;
                case MSG_UPDATE_TAG_CLOCK:
                    setEvent("UPDATE_TAG_CLOCK");
                    updateTagClock();
                    break;
                case MSG_PULL_IMPACT_LOG:
                    int impactId = msg.arg1;
                    int numPulled = msg.arg2;
                    String messageDesc = "impactId=" + impactId + " counter=" + msg.arg2;
                    // arg2 counts pulls in this chain, and every tenth is logged at info level to
                    // keep logs small.
                    if (numPulled % 10 == 0) {
                        CLog.i(TAG, null, "msg: PULL_IMPACT_LOG " + messageDesc, null);
                    } else {
                        CLog.v(TAG, "msg: PULL_IMPACT_LOG " + messageDesc);
                    }
                    // All queued pulls are removed first, so this message starts the only
                    // remaining chain. It ends when nothing requeues it: no cursor, not connected,
                    // aborting, or a close that empties the queue.
                    removeMessages(MSG_PULL_IMPACT_LOG);
                    if (impactLog == null) {
                        CLog.e(TAG, "Received PULL_IMPACT_LOG without any impact log offset " + messageDesc);
                        break;
                    }
                    if (currsstate != TagConnectionState.CONNECTED || isAborting()) {
                        CLog.i(TAG, null, "PULL_IMPACT_LOG: not connected - break " + messageDesc, null);
                        break;
                    }
                    int logsRead = pullImpactLog();
                    Message msgPullLog = Message.obtain();
                    msgPullLog.what = MSG_PULL_IMPACT_LOG;
                    msgPullLog.arg1 = impactId;
                    msgPullLog.arg2 = numPulled + 1;
                    // Data read means the cursor moves by that many bytes and the next pull runs
                    // at once. An empty or null result waits 3 s with the cursor unchanged.
                    if (logsRead > 0) {
                        // data was read, immediately schedule another
                        impactLog.advanceOffset(logsRead);
                        sendMessage(msgPullLog);
                    } else {
                        // if nothing read, try again in 3s
                        sendMessageDelayed(msgPullLog, 3000L);
                    }
                    break;
                case MSG_START_IMPACT_SUBSCRIPTION:
                    // When the impact monitor reports false (no alert) while pulls are queued, the
                    // impact upload stops. The cursor is kept, so a later alert with the same id
                    // goes on from it.
                    impactMonitor.subscribeToRecording(new Observer<Boolean>() {
                        @Override
                        public void onSubscribe(Disposable disp) {
                            impactSubscription = disp;
                        }

                        @Override
                        public void onNext(Boolean alertedNow) {
                            boolean isSafe = !alertedNow;
                            if (isSafe && hasMessages(MSG_PULL_IMPACT_LOG)) {
                                CLog.i(TAG, null, "Impact recording complete: stopping impact log read", null);
                                removeMessages(MSG_PULL_IMPACT_LOG);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
                    break;
                case MSG_STOP_IMPACT_SUBSCRIPTION:
                    // The subscription is read into a local first. Dispose is called only if it
                    // exists and has not been disposed yet.
                    Disposable sub = impactSubscription;
                    if (sub != null && !sub.isDisposed()) {
                        impactSubscription.dispose();
                    }
                    break;
                default:
                    CLog.w(TAG, "Received unknown message " + msg.what, null);
                    break;
            }
        }

        /**
         * Only runs in CONNECTED, not while aborting. A failure queues another try in 10 s, after
         * removing earlier pending ones, until the server time is ready or the connection ends.
         */
        public void updateTagClock() {
            removeMessages(MSG_UPDATE_TAG_CLOCK);
            final TagConnectionState state = getConnectionState();
            boolean aborting = isAborting();
            if (state != TagConnectionState.CONNECTED || aborting) {
                CLog.i(TAG, null, "updateTagClock skipped: state=" + state + " isAborting=" + aborting, null);
                return;
            }
            if (setTagClock(tagStatus, env.getFilterEngine())) {
                CLog.i(TAG, null, "Successfully set tag clock from server", null);
            } else {
                CLog.i(TAG, null, "Unable to set tag clock from server; trying again in 10 seconds", null);
                sendEmptyMessageDelayed(MSG_UPDATE_TAG_CLOCK, 10000L);
            }
        }

        public boolean lastCanPull;

        public int pollCount = 0;

        /**
         * Trip and missing-log pulls wait while an impact pull is queued. The result is logged at
         * info level on every sixth poll or when it changes, and otherwise at verbose level.
         */
        private boolean isOkToPullLog() {
            boolean canPull = !hasMessages(MSG_PULL_IMPACT_LOG);
            String message = canPull ? "Can pull tag log" : "Cannot pull tag log due to on-going impact alert";
            if (pollCount % 6 == 0 || lastCanPull != canPull) {
                CLog.i(TAG, null, "isOkToPullLog: " + message, null);
            } else {
                CLog.v(TAG, "isOkToPullLog: " + message);
            }
            pollCount++;
            lastCanPull = canPull;
            return canPull;
        }

        public boolean postLocationToTag = false;

        public long lastLocationSetMillis = 0;

        /**
         * Queued after the server call ends, and after any response message, which is queued
         * before it. By now tagStatus may hold the remote response, so instructions are applied
         * again before the trip pull starts.
         */
        public void onRegisterComplete() {
            if (tagStatus == null) {
                CLog.i(TAG, null, "register_tag_connection_complete called after tag disconnected", null);
                return;
            }

            watchdog.pet("register_tag_connection_complete");
            // Location is sent to the tag only if its status reports an LPWAN device type above 0.
            postLocationToTag = tagStatus.getLpwanDeviceType() > 0;
            CLog.i(TAG, null, "shouldPostLocationToTag=" + postLocationToTag, null);
            if (applyInstructions(tagStatus, authorizer)) {
                tagStatusManager.forgetTag(tagStatus.getTagMacAddress());
            }
            sendEmptyMessage(MSG_ON_CONNECTED__PULL_TRIP_LOG);
        }

        private void onPanicNotification(TagPanicNotification event) {
            tagEventDispatcher.onPanic(event);
        }

        /**
         * Sends a 13-byte little-endian GPS packet: opcode, latitude and longitude as int
         * micro-degrees (51.5 gives 51500000), course and speed as one byte each, and accuracy as
         * a short. Narrowing keeps only the low bits, so a course of 200 is sent as byte 0xC8.
         * Calls less than 10 s apart are skipped, and the timestamp is updated even if the write
         * fails.
         */
        public void setTagLocation(Location loc) {
            long now = Clock.uptimeMillis();
            // min interval to avoid spewing lots of BTLE commands
            if (now - lastLocationSetMillis < 10000L) {
                CLog.v(TAG, "setTagLocation: skipping because recently set");
                return;
            }
            CLog.v(TAG, "setTagLocation: setting to " + loc);
            int lat = (int)(loc.lat * 1000000);
            int lon = (int)(loc.lon * 1000000);
            byte course = (byte)loc.b;
            byte speed = (byte)loc.sp;
            short hAccuracy = (short)loc.acc;

            int size = 13;
            ByteBuffer buf = ByteBuffer.allocate(size);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.put((byte) 22); // set GPS packet
            buf.putInt(lat);
            buf.putInt(lon);
            buf.put(course);
            buf.put(speed);
            buf.putShort(hAccuracy);
            byte[] gpsPacket = buf.array();

            tagAccess.write(commandCharacteristic, gpsPacket, TagSynchronousAccess.WriteMode.Authenticated);
            CLog.i(TAG, null, "setTagLocation: set to " + loc, null);
            lastLocationSetMillis = now;
        }

        /**
         * A response after disconnect is ignored. Otherwise it replaces the status's server
         * response and is stored per tag for later sessions.
         */
        public void onRegisterResponse(RegisterTagConnection response) {
            if (tagStatus == null) {
                CLog.i(TAG, null, "register_tag_connection_response called after tag disconnected", null);
                return;
            }
            tagStatus.setServerResponse(response.response, "remote");
            tagStatusManager.storeRegisterTagConnection(response.request.tagMacAddress, response);
        }

        /**
         * Unlike the response path, the request is stored even after disconnect, because there is
         * no return after the check.
         */
        public void onRegisterError(TagConnectionRequest request) {
            if (tagStatus == null) {
                CLog.i(TAG, null, "register_tag_connection_error called after tag disconnected", null);
            }
            tagStatusManager.storeRegisterRequest(request);
            CLog.v(TAG, "called setRegisterTagConnectionRequest " + tagStatusManager);
        }

        /**
         * Sends the tag status, with the tag's challenge when one applies, to the registration
         * service. The callbacks only post messages, so their results are handled on the handler
         * thread.
         */
        private void callRegisterTagConnection() {
            try {
                checkAborted("callRegisterTagConnection");

                boolean includeChallenge = false;
                byte[] challenge = null;

                if (authorizer != null) {
                    watchdog.pet("readTagChallenge");
                    challenge = authorizer.readChallenge();
                    if (challenge != null) {
                        // In OPTIONAL mode, a tag that does not demand authorization gets no
                        // challenge. In every other mode a challenge that was read is included.
                        if ((env.getConfiguration().getTagEncryptionMode() == TagEncryptionMode.OPTIONAL) && !tagAccess.isTagAuthorizationRequired()) {
                            CLog.i(TAG, null, "Clearing challenge because tag is OPEN", null);
                            challenge = null;
                        } else {
                            includeChallenge = true;
                            CLog.i(TAG, null, "Including challenge because tag is SECURE", null);
                        }
                    }
                }

                // The watchdog gets 60 s for the network round trip. Server latency would
                // otherwise count as a stalled link.
                watchdog.pet(60000L, "callRegisterTagConnection");

                final TagConnectionRequest request = new TagConnectionRequest(tagStatus, includeChallenge ? challenge : null);
                String serviceName = "/mobile/v3/register_tag_connection";
                final String mac = tagStatus.getTagMacAddress();

                requester.post(serviceName, null, request, new TypeToken<TagConnectionRequest>() {}.getType(),
                        null, null, new TypeToken<TagConnectionResponse>() {}.getType(), new Observer<TagConnectionResponse>() {

                            @Override
                            public void onSubscribe(Disposable disp) {
                                CLog.v(TAG, "onSubscribe");
                            }

                            @Override
                            public void onNext(TagConnectionResponse res) {

                                CLog.v(TAG, "onNext " + res);

                                Message msg = new Message();
                                msg.what = MSG_ON_CONNECTED__RTC_RESPONSE;
                                msg.obj = new RegisterTagConnection(request, res);
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void onError(Throwable e) {

                                CLog.v(TAG, "onError " + e);

                                // a 4xx response means the server rejected the request
                                if (e instanceof NetworkException && ((NetworkException)e).httpCode >= 400 && ((NetworkException)e).httpCode < 500) {

                                    NetworkException ne = (NetworkException)e;
                                    CLog.w(TAG, "register_tag_connection: server rejected request " + " mac=" + mac + " httpCode=" + ne.httpCode, null);

                                    handler.sendEmptyMessage(MSG_ON_CONNECTED__RTC_COMPLETE);
                                } else {
                                    CLog.w(TAG, "register_tag_connection failed " + e, null);
                                    Message msg = new Message();
                                    msg.what = MSG_ON_CONNECTED__RTC_ERROR;
                                    msg.obj = request;
                                    handler.sendMessage(msg);
                                    handler.sendEmptyMessage(MSG_ON_CONNECTED__RTC_COMPLETE);
                                }
                            }

                            @Override
                            public void onComplete() {

                                CLog.v(TAG, "onComplete");
                                handler.sendEmptyMessage(MSG_ON_CONNECTED__RTC_COMPLETE);
                            }
                        }, Boolean.FALSE);
            } catch (TagConnectionAbortedException e) {
                CLog.i(TAG, null, "CheckAborted: " + e.getMessage(), null);
            } catch (Exception e) {
                CLog.e(TAG, e.getMessage(), e);
            }
        }

        /**
         * The final close step, run after the failure-scaled delay. Only here does the state go
         * back to DISCONNECTED, and only then is connect() accepted again.
         */
        private void onDisconnectFinished() {
            setConnectionState(TagConnectionState.DISCONNECTED);
            // we no longer talk to a specific connected tag
            tagStatusManager.clearConnectedTag();
            tagEventDispatcher.onTagLost(tagMacAddress);
        }

        /**
         * Turns the aborting state (flag, DISCONNECTING or DISCONNECTED) into an exception, so
         * long sequences stop between tag operations.
         */
        private void checkAborted(String operation) throws TagConnectionAbortedException {
            if (isAborting()) {
                throw new TagConnectionAbortedException("Tag Connection Thread aborting from " + operation);
            }
        }

        // returns the next byte index and the number of chunks retrieved
        private LogPullResult pullLog(long index, int count) throws TagConnectionAbortedException, InterruptedException {
            CLog.i(TAG, null, "pullLog attempt offset=" + index + " length=" + count, null);
            int totalReadCount = 0;
            int readCount;

            long nextByteIndex = 0;

            do {
                int nChunkSizeMax = 1024;
                LogChunk chunk = null;
                // Each chunk gets up to three tries, with a 500 to 2499 ms sleep after each of the
                // first two failures. After three tries with a bad CRC, the last non-null chunk is
                // still used below.
                for (int attempt = 0; attempt < 3; attempt++) {
                    checkAborted("pullLog");
                    chunk = tagAccess.transferLog((byte) 1, index, Math.min(count, nChunkSizeMax), false);
                    if (chunk != null && chunk.crcOk) {
                        break;
                    }
                    checkAborted("pullLog");
                    if (attempt < 2) {
                        // Random sleep 500 - 2500ms
                        Thread.sleep(MathUtil.getRandom().nextInt(2000) + 500);
                    }
                }

                if (chunk != null) {
                    // The offset is only logged. index moves by the chunk length whatever offset
                    // the tag reported.
                    if (chunk.xferOffset < index) {
                        CLog.w(TAG, "Log Chunk returned offset predating request.. data from future? " + chunk.xferOffset + " < " + index, null);
                    }
                    int chunkSize = chunk.getData().length;
                    readCount = chunkSize;
                    index += chunkSize;
                    count -= chunkSize;

                    String json = GsonHelper.getGson().toJson(chunk);
                    try {
                        env.getFilterEngine().pushJSONListEntry("tag_log_chunks:2", json);
                    } catch (Exception e) {
                        CLog.e(TAG, "exception thrown when trying to push tag_log_chunks json entry to filterengine: " + e.getMessage());
                        throw new FilterEngineException(e);
                    }
                    nextByteIndex = index;
                    totalReadCount++;
                    CLog.d(TAG, "Tag log chunk JSON: " + json);
                } else {
                    readCount = 0;
                }
            } while (readCount > 0 && count > 0 && totalReadCount < 4);

            if (totalReadCount > 0) {
                CLog.i(TAG, null, "pullLog success offset=" + index + " length=" + count + " chunkCount=" + totalReadCount, null);
            } else {
                CLog.e(TAG, "Could not read any trip log at offset " + index);
            }

            LogPullResult result = new LogPullResult(nextByteIndex, totalReadCount);
            return result;
        }

        /**
         * tagStatus is assigned before the abort check, so onRegisterResponse and the log pulls
         * find it. On abort, the state does not become CONNECTED.
         */
        public void setTagStatus(TagStatus status) throws TagConnectionAbortedException {
            tagStatus = status;
            checkAborted("status read");
            watchdog.pet("connected");
            connectionReport.onConnected();
            setConnectionState(TagConnectionState.CONNECTED);
            tripStartOffset = status.getStartOfLastTrip();
            CLog.i(TAG, null, "startOfLastTrip=" + tripStartOffset + " lastAbort=" + status.getLastAbortReasonMessage(), null);
            tagStatusManager.setTagStatus(status);
            tagEventDispatcher.onTagStatusChanged(tagMacAddress, status);
        }

        /**
         * Runs once per connection. A second call in DISCONNECTING or DISCONNECTED returns at
         * once. Its teardown order matters: the queue is emptied first, then the state and cached
         * fields, then the report, then GATT close, and finally the delayed finish message.
         */
        private void closeConnection() {
            TagConnectionState closedstate = getConnectionState();
            boolean alreadyClosed = closedstate == TagConnectionState.DISCONNECTING || closedstate == TagConnectionState.DISCONNECTED;
            if (alreadyClosed) {
                CLog.d(TAG, "closeConnection: not closing connection to tag " + tagMacAddress + " - already closed");
                return;
            }
            CLog.i(TAG, null, "closeConnection: closing connection to tag " + tagMacAddress + " was " + closedstate, null);

            // Drops every queued message, including keepalive, clock retries and impact pulls.
            // This happens before MSG_FINISH_CLOSE_CONNECTION is posted at the end, so that
            // message survives.
            removeCallbacksAndMessages(null);

            setConnectionState(TagConnectionState.DISCONNECTING);
            tagEventDispatcher.onTagDiscovered(tagMacAddress);

            // tagMacAddress is kept, it is still needed for disconnecting
            accelCharacteristic = null;
            audioCharacteristic = null;

            tripStartOffset = -1;

            tagStatus = null;
            commandCharacteristic = null;

            // Aborting tagAccess ends any tag I/O still in progress, so later transfers fail
            // instead of waiting on a closed link.
            tagAccess.abort();
            watchdog.cancel();

            try {
                env.getFilterEngine().pushJSONListEntry("tag_connection", GsonHelper.getGson().toJson(connectionReport));
            } catch (Exception e) {
                CLog.e(TAG, "exception thrown when trying to push tag_connection json entry to filterengine: " + e.getMessage());
                throw new FilterEngineException(e);
            }

            try {
                env.getFilterEngine().tagDisconnected();
            } catch (Exception e) {
                CLog.e(TAG, "exception thrown when trying to inform filterengine of tag disconnection: " + e.getMessage());
                throw new FilterEngineException(e);
            }

            // A session counts as a success only if it reached CONNECTED and lasted more than 5000
            // ms. Then the failure count resets; otherwise the report records a failure.
            if (closedstate == TagConnectionState.CONNECTED && connectionReport.getConnectionDuration() > 5000L) {
                consecutiveFailures = 0;
            } else {
                connectionReport.onFailure();
            }
            CLog.i(TAG, null, "Connection attempt report: consecutiveFailures=" + consecutiveFailures + " " + connectionReport, null);

            Map<String, Object> eventData = new HashMap<String, Object>();
            eventData.put("tag_mac_address", tagMacAddress);
            eventData.put("duration", connectionReport.getConnectionDuration());
            env.getEventsManager().record(new DeviceEventTuple(
                    connectionReport.isSuccess() ? DeviceEvent.BTLE_CONNECT_SUCCESS : DeviceEvent.BTLE_CONNECT_FAILURE,
                    eventData));

            try {
                if (gatt != null) {
                    CLog.d(TAG, "Disconnecting GATT");
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                }
            } catch (Exception e) {
                CLog.e(TAG, "closeConnection", e);
            }
            // delay finishing the close by one second per consecutive failure, capped
            long delay = consecutiveFailures * 1000L;
            if (delay >  closeDelayCapMillis) {
                delay = closeDelayCapMillis;
            }
            CLog.v(TAG, "Delaying finish close connection by " + delay);
            handler.sendEmptyMessageDelayed(MSG_FINISH_CLOSE_CONNECTION, delay);
        }

    }

    /**
     * Multiplier of consecutiveFailures + 1, limited to 1..3. The first try with a new tag has
     * count 0 and gives 1x; a retry on the same tag has at least 1 and gives 2x or 3x, so 100 ms
     * becomes 200 or 300 ms.
     */
    private int scaleByFailures(int delay) {
        int n = consecutiveFailures + 1;
        if (n > 3) { // maximum 3x delay
            n = 3;
        }
        if (n < 1) { // minimum 1x delay
            n = 1;
        }
        return delay * n;
    }

    /**
     * Changes the state under the monitor, and logs only real transitions, outside the lock.
     */
    public void setConnectionState(TagConnectionState state) {
        TagConnectionState oldstate;
        boolean doShow = false;
        synchronized (this) {
            oldstate = connectionState;
            if (connectionState != state) {
                doShow = true;
                connectionState = state;
            }
        }
        if (doShow) {
            CLog.i(TAG, null, oldstate + "->" + state, null);
        }
    }

    @SuppressLint("NewApi")
    private synchronized void changeConnectionPriority(boolean setHigh) {
        try {
            CLog.v(TAG, "changeConnectionPriority setHigh=" + setHigh + " highCount=" + highPriorityCount);
            if (setHigh) {
                if (highPriorityCount == 0) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    CLog.i(TAG, null, "Connection priority: balanced->high", null);
                }
                highPriorityCount++;
            } else if (highPriorityCount > 0) {
                if (highPriorityCount == 1) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                    CLog.i(TAG, null, "Connection priority: high->balanced", null);
                }
                highPriorityCount--;
            }
        } catch (Exception e) {
            CLog.w(TAG, "Failed to changeConnectionPriority " + e, null);
            highPriorityCount = 0;
        }
    }

    /**
     * Writes [5, 0] to activate or [6] to deactivate. The observer gets onComplete only if the
     * write succeeds, and otherwise gets onError with the write failure or the exception.
     */
    public void sendActivateCommand(boolean b, CompletableObserver obs) {
        try {
            byte[] command = (b) ? new byte[]{5, (byte) 0x0} : new byte[]{6};
            CLog.i(TAG, null, "sendActivateCommand activate=" + b, null);
            if (tagAccess.write(commandCharacteristic, command, TagSynchronousAccess.WriteMode.Authenticated)) {
                obs.onComplete();
            } else {
                obs.onError(new TagException("Write failed"));
            }
        } catch (Exception e) {
            CLog.w(TAG, "sendActivateCommand " + e, null);
            obs.onError(e);
        }
    }

    // takes a command directly from server
    public void sendBleCommand(byte[] command) throws TagException {
        CLog.v(TAG, "sendBleCommand command=" + Arrays.toString(command));
        try {
            if (tagAccess.write(commandCharacteristic, command, TagSynchronousAccess.WriteMode.Authenticated)) {
                return;
            }
            throw new TagException("Write failed");
        } catch (Exception e) {
            CLog.w(TAG, "sendBleCommand " + e, null);
            throw e;
        }
    }

    public synchronized TagConnectionState getConnectionState() {
        return connectionState;
    }

    public synchronized String getTagMacAddress() {
        return tagMacAddress;
    }

    /**
     * Two-byte command: opcode, then 1 to enable or 0 to disable. A failed write throws
     * TagException.
     */
    public void setWiFiAccessPointState(boolean enable) throws TagException {
        CLog.v(TAG, "changeWiFiAccessPointState enable=" + enable);

        byte[] cmd = new byte[]{31, (enable ? (byte) 0x01 : (byte) 0x00)};
        if (tagAccess.write(commandCharacteristic, cmd, TagSynchronousAccess.WriteMode.Authenticated)) {
            CLog.i(TAG, null, "changeWiFiAccessPointState enable=" + enable, null);
        } else {
            throw new TagException("Write failed");
        }
    }

    /**
     * Reads the image as log type 8 on the I/O scheduler and delivers it on the main thread. The
     * lock covers only building and subscribing the Observable, not the transfer.
     */
    public void getImage(TagConstants.Camera camera, Observer<byte[]> observer) {
        CLog.i(TAG, null, "tag_image_request camera=" + camera + " transport=bt", null);
        synchronized (this) {
            Observable.create(new ObservableOnSubscribe<byte[]>() {
                @Override
                public void subscribe(ObservableEmitter<byte[]> emitter) {
                    try {
                        changeConnectionPriority(true);
                        int totalSize = Integer.MAX_VALUE;
                        ByteArrayOutputStream image = null;
                        int imageOffset = 0;
                        int retriesLeft = 3;
                        int offset = 0;
                        // The loop ends when the whole size is read or the connection leaves
                        // CONNECTED. If it ends before any chunk, the observer gets a null image.
                        while (offset < totalSize && getConnectionState() == TagConnectionState.CONNECTED) {
                            LogChunk chunk = tagAccess.transferLog((byte) 8, offset, 0, false);
                            byte[] data = chunk.getData();
                            if (totalSize == Integer.MAX_VALUE) {
                                // The total size comes from the first chunk's remaining-bytes
                                // field. Later chunks do not change it.
                                totalSize = chunk.xferRemainTotal;
                            }
                            if (data.length == 0) {
                                // Zero-length chunks are retried three times in a row; a fourth
                                // throws. Any non-empty chunk resets the count to 3.
                                if (retriesLeft == 0) {
                                    throw new RuntimeException("getImage: Unable to complete image fetching, keep getting zero length chunks, total size="
                                            + totalSize + " offset=" + offset);
                                }
                                retriesLeft--;
                                CLog.w(TAG, "getImage: Got zero length chunk, total size=" + totalSize + " offset=" + offset
                                        + " num of retries left=" + retriesLeft, null);
                            } else {
                                retriesLeft = 3;
                            }
                            // The last chunk is cut to the declared size: with total 5000, offset
                            // 4096 and 1024 bytes received, 904 bytes are kept.
                            int copyLength = Math.min(data.length, totalSize - offset);
                            offset += data.length;
                            if (image == null) {
                                image = new ByteArrayOutputStream();
                            }
                            image.write(data, 0, copyLength);
                            imageOffset += copyLength;
                            CLog.i(TAG, null, "getImage: log read: size=" + totalSize + " offset=" + offset + " picOffset=" + imageOffset, null);
                        }
                        CLog.i(TAG, null, "tag_image_response camera=" + camera + " transport=bt size=" + totalSize, null);
                        if (!emitter.isDisposed()) {
                            emitter.onNext(image == null ? null : image.toByteArray());
                            emitter.onComplete();
                        }
                    } catch (Exception e) {
                        CLog.w(TAG, "tag_image_response camera=" + camera + " transport=bt " + e, null);
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    } finally {
                        // Runs on success, error and disposal alike, so each high-priority request
                        // is always matched by a release.
                        changeConnectionPriority(false);
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
        }
    }

    /**
     * Wraps a location so it can travel in a handler message.
     */
    private static class LocationMessage {

        public final Location location;

        public LocationMessage(Location location) {
            Clock.uptimeMillis();
            this.location = location;
        }
    }

    /**
     * Result of one pullLog call. nextByteIndex is 0 when no chunk was read, so callers check
     * hasChunks before using it.
     */
    private static class LogPullResult {

        public final long nextByteIndex;

        public final int chunkCount;

        public LogPullResult(long nextByteIndex, int chunkCount) {
            this.nextByteIndex = nextByteIndex;
            this.chunkCount = chunkCount;
        }

        public boolean hasChunks() {
            return chunkCount > 0;
        }

        @Override
        public String toString() {
            return "[nextByteIndex=" + nextByteIndex + ", chunkCount=" + chunkCount + "]";
        }
    }

    /**
     * Only the first call acts; the flag stays set until the next MSG_CONNECT. The disconnect
     * itself is queued, and isAborting turns true right away.
     */
    public synchronized void abort() {
        if (aborting) {
            return;
        }
        CLog.i(TAG, null, "aborting connection", null);
        aborting = true;
        requestDisconnect();
    }

    /**
     * Also true in DISCONNECTED and DISCONNECTING, so callbacks and steps are dropped both during
     * an abort and after a close.
     */
    private synchronized boolean isAborting() {
        boolean isAborting = aborting;
        TagConnectionState state = getConnectionState();
        return isAborting || state == TagConnectionState.DISCONNECTED
                || state == TagConnectionState.DISCONNECTING;
    }

    /**
     * Little-endian packet: opcode 30 and an enable byte. Enabling adds a trigger-source byte, the
     * first 4 bytes of the session UUID and a 2-byte duration, 9 bytes in all; disabling sends 2
     * bytes. A malformed sessionId or a failed write returns false.
     */
    public boolean sendPanicCommand(boolean enable, String sessionId, TagConstants.TriggerSource triggerSource, short durationSeconds) {
        CLog.v(TAG, "sendPanicCommand enable=" + enable);
        if (enable) {
            CLog.d(TAG, "<><><><> Starting panic");
        } else {
            CLog.d(TAG, "<><><><> Ending panic");
        }

        int size = enable ? 9 : 2;
        try {
            ByteBuffer buf = ByteBuffer.allocate(size);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.put((byte) 30); // panic command
            buf.put(enable ? (byte) 0x01 : (byte) 0x00);
            if (enable) {
                // trigger source: 2 = Siri, 1 = anything else
                byte b = (triggerSource != TagConstants.TriggerSource.SIRI) ? (byte) 1 : (byte) 2;
                buf.put(b);
                buf.put(StringUtils.getBytes(UUID.fromString(sessionId)), 0, 4);
                buf.putShort(durationSeconds);
            }

            byte[] cmd = buf.array();

            if (tagAccess.write(commandCharacteristic, cmd, TagSynchronousAccess.WriteMode.Authenticated)) {
                return true;
            }
        } catch (Exception e) {
            CLog.w(TAG, "sendPanicCommand " + e, null);
        }
        return false;
    }

    /**
     * Writes each server instruction, Base64-decoded and server-signed, to the command
     * characteristic or to the characteristic it names. Auth-characteristic instructions are kept
     * aside for session key installation. A null list returns false; an empty list returns true,
     * so the caller calls forgetTag.
     */
    private boolean applyInstructions(TagStatus tagStatus, TagAuthorizer authorizer) {
        List<TagInstruction> instructions = tagStatus.getInstructions();
        if (instructions == null) {
            CLog.v(TAG, "attemptInstructions: none found");
            return false;
        }
        BluetoothGattService service = gatt.getService(tagServiceUuid);
        boolean allOk = true;
        List<TagInstruction> keyInstructions = new ArrayList<TagInstruction>();
        for (TagInstruction instruction : instructions) {
            BluetoothGattCharacteristic characteristic = commandCharacteristic;
            if (instruction.characteristic != null) {
                if (instruction.characteristic.equals(authCharacteristicUuid)) {
                    // handled separately
                    keyInstructions.add(instruction);
                    continue;
                }
                characteristic = service.getCharacteristic(UUID.fromString(instruction.characteristic));
            }
            CLog.v(TAG, "writing server instruction " + instruction);
            boolean didWrite = tagAccess.write(characteristic, Base64.decode(instruction.data, Base64.DEFAULT), TagSynchronousAccess.WriteMode.ServerSigned);
            if (!didWrite) {
                CLog.w(TAG, "Failed server instruction " + instruction, null);
                allOk = false;
            }
        }
        // Key instructions need both an authorizer and a session key in the status. A failed
        // install returns false even if every other write worked.
        if (keyInstructions.size() > 0) {
            CLog.i(TAG, null, "Instructions included " + keyInstructions.size() + " key installation entries", null);
            if (authorizer != null) {
                if (tagStatus.getSessionKey() != null) {
                    TagSessionKey sessionKey = tagStatus.getSessionKey();
                    CLog.i(TAG, null, "Installing new session key for tag " + tagMacAddress + " hash " + sessionKey, null);

                    if (!authorizer.installSessionKey(sessionKey, keyInstructions)) {
                        CLog.w(TAG, "Failed to install session key for tag " + tagMacAddress + " hash " + sessionKey, null);
                        return false;
                    }
                } else {
                    CLog.w(TAG, "Null session key provided with auth instructions", null);
                }
            } else {
                CLog.w(TAG, "Auth not supported - ignoring key installation instructions", null);
            }
        }
        return allOk;
    }

    /**
     * Returns true whenever an update was ready, even if performUpdate threw. The exception text
     * goes into the "ota_attempted" status, with the desired version.
     */
    private boolean attemptFirmwareUpdate(TagStatus tagStatus) {
        if (!tagStatus.firmwareUpdateReady()) {
            return false;
        }

        String statusString;
        try {
            otaUpdater.performUpdate(tagStatus.getFirmwareImage(), tagStatus.getCRC(), tagStatus.getCmac(),
                    gatt);
            statusString = otaUpdater.getStatus();
        } catch (Exception ex) {
            CLog.e(TAG, "OTAFU failed: " + ex.getMessage());
            statusString = "Exception: " + ex.getMessage();
        }

        try {
            env.getFilterEngine().pushJSON("ota_attempted",
                    "{\"version\": " + GsonHelper.getGson().toJson(tagStatus.getDesiredFirmwareVersion())
                            + ", \"status\": \"" + statusString + "\"}");
        } catch (Exception e) {
            CLog.e(TAG, "exception thrown when trying to push ota_attempted json entry to filterengine: " + e.getMessage());
            throw new FilterEngineException(e);
        }
        return true;
    }

    /**
     * Sent only when the preference allows it and the state is CONNECTED. The two-byte command's
     * result is logged, and exceptions are logged, not thrown, so the periodic chain goes on.
     */
    private void sendKeepAliveInstruction() {
        try {
            boolean isKeepAliveEnabled = Sp.get().getBoolean("tag_send_keepalive", AppConfiguration.PREF_TAG_SEND_KEEPALIVE_DEFAULT);
            if (!isKeepAliveEnabled) {
                CLog.v(TAG, "keepalive not active");
                return;
            }
            TagConnectionState state = getConnectionState();
            if (state != TagConnectionState.CONNECTED) {
                return;
            }
            byte[] keepAliveCommand = new byte[]{16, 0x00};
            boolean didWrite = tagAccess.write(commandCharacteristic, keepAliveCommand, TagSynchronousAccess.WriteMode.Authenticated);
            CLog.i(TAG, null, "sendKeepAliveInstruction success=" + didWrite, null);
        } catch (Exception e) {
            CLog.e(TAG, "sendKeepAliveInstruction", e);
        }
    }

}
