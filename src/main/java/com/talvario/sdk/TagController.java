/*
 * Coordinates finding Bluetooth LE tags, the connection to one tag at a time, and the start and
 * end of trips driven by the tag. Scan results, Bluetooth on/off changes, connection callbacks and
 * locations arrive on other threads and become messages for one handler thread. On that thread
 * TagMessageHandler validates tags, starts the shared TagConnectionManager, and keeps the current
 * TagTrip and its end-of-trip state. The connection manager reference is shared between threads
 * and guarded by the controller's monitor through the self field. A tag disconnect does not end
 * the trip at once: it starts a wait that recent fast locations can extend and that a reconnect to
 * the same trip cancels.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.talvario.sdk.bluetooth.BtScanVersion;
import com.talvario.sdk.bluetooth.CmtBluetoothDevice;
import com.talvario.sdk.bluetooth.CmtBluetoothManager;
import com.talvario.sdk.internal.types.BtScanRestart;
import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.internal.types.TagPanicNotification;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.internal.types.TagTripAndImpactData;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.TagException;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.ConcurrentUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TagUtils;

import app.text.TextHelper;

import io.reactivex.CompletableObserver;
import io.reactivex.Observer;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide singleton obtained through get(); shutdown() disconnects and clears per-session
 * state but keeps the instance.
 */
public class TagController extends TagControllerBase implements TagHandler {

    /**
     * Emits panic notifications from the tag listener; as a PublishSubject it delivers only items
     * emitted after an observer has subscribed.
     */
    final PublishSubject<TagPanicNotification> panicSubject = PublishSubject.create();
    /**
     * Emits raw notification bytes from the tag, with the same delivery rule: only items emitted
     * after subscribing.
     */
    final PublishSubject<byte[]> notifySubject = PublishSubject.create();

    /**
     * Set by get() and not cleared by shutdown(), so later get() calls return the same object;
     * disconnectTag also reaches the handler through it.
     */
    private static TagController instance;

    /**
     * Remembers the last tag rejected for one reason and when. This lets validateTag tell a repeat
     * of the same tag within 60 seconds from a fresh rejection.
     */
    private class RejectedTag {

        public final String mac;
        /**
         * A SystemClock.uptimeMillis value, which does not advance while the device is in deep
         * sleep.
         */
        public final long timestamp;

        RejectedTag(String mac, long timestamp) {
            this.mac = mac;
            this.timestamp = timestamp;
        }
    }

    private static final String TAG = "TagController";

    /**
     * Message codes handled by TagMessageHandler.handleMessage; each is posted from a callback or
     * public method and processed one at a time on the handler thread.
     */
    private static final int MSG_PING = 1000;
    private static final int MSG_TAG_SCAN = 1001;
    private static final int MSG_ON_BT_ENABLED = 1002;
    private static final int MSG_ON_BT_DISABLED = 1003;
    private static final int MSG_ON_LOCATION_RECEIVED = 1004;
    private static final int MSG_ON_IMPACT = 1005;
    private static final int MSG_ON_CONNECTING = 1006;
    private static final int MSG_ON_CONNECTED = 1007;
    private static final int MSG_ON_DISCONNECTING = 1008;
    private static final int MSG_ON_DISCONNECTED = 1009;
    private static final int MSG_SHUTDOWN = 1010;
    private static final int MSG_CHECK_TRIP_END = 1011;
    private static final int MSG_ON_DATA_RECEIVED = 1012;
    private static final int MSG_ON_TERMINATE = 1013;

    /**
     * Interval between attempts to resume a connection the phone already holds; the MSG_PING
     * handler reschedules itself with this delay.
     */
    private static final long BT_CONNECTED_PING_MS = 60000;
    /**
     * Delay before the next end-of-trip check once a check found the vehicle still moving fast
     * enough.
     */
    private static final long CHECK_TRIP_END_MS = 60000;
    /**
     * Delay from a tag disconnect to the first end-of-trip check, leaving two minutes for the tag
     * to reconnect before the trip can end.
     */
    private static final long CHECK_TRIP_END_INITIAL_DELAY_MS = 120000;

    private final CoreEnv env;
    private final TagEnvironment bluetoothHelper;

    /**
     * Written on the handler thread by validateTag and cleared by reset() on the caller's thread.
     */
    private RejectedTag lastUnconnectable = null;
    private RejectedTag lastWrongCompany = null;
    /**
     * Incremented by the listener's onConnected and set back to zero when a connected tag status
     * is handled.
     */
    private int reconnectCount = 0;

    /**
     * Created on first use by startTagConnection and reused for every later connection; accessed
     * while holding the self monitor.
     */
    private TagConnectionManager tagConnection;

    /**
     * Runs on the controller's own handler thread, so trip, endState, lastSensedTime and
     * locationReceiver are only touched there and are used without locks.
     */
    class TagMessageHandler extends ConcurrentUtils.MonitoredHandler {
        /**
         * Holds the end-of-trip wait: started by beginEndTrip, fed by onLocationReceived, judged
         * by checkTripEnd, and reset by cancelEndTrip or endTrip.
         */
        final EndTripState endState = new EndTripState();
        /**
         * Non-null while a tag-started trip is in progress; it is only created when the active
         * drive detector is TAG.
         */
        TagTrip trip;
        /**
         * Clock time of the last tag-sensed report that was sent, used to allow at most one report
         * per 5 seconds.
         */
        long lastSensedTime = 0;
        /**
         * Null whenever no receiver is registered, which lets registerLocationReceiver and
         * unregisterLocationReceiver be called repeatedly without registering twice.
         */
        BroadcastReceiver locationReceiver = null;

        public TagMessageHandler(Looper looper) {
            super("CmtTagController", looper);
        }

        /**
         * Dispatches each message to its handler. Scan and ping messages may yield the MAC of a
         * sensed tag, which is reported after the switch.
         */
        public void handleMessage(Message msg) {
            String tagSensed = null;
            switch (msg.what) {
            case MSG_TAG_SCAN:
                setEvent("TAG_SCAN_RECORD");
                tagSensed = validateTag((BtScanRecord) msg.obj);
                break;
            case MSG_PING:
                setEvent("RESUME_PHONE_CONNECTION");
                // Removing pending pings first leaves one ping scheduled even if setEnabled queued
                // another. The ping then reschedules itself every 60 seconds.
                handler.removeMessages(MSG_PING);
                tagSensed = resumePhoneConnection();
                handler.sendEmptyMessageDelayed(MSG_PING, BT_CONNECTED_PING_MS);
                break;
            case MSG_CHECK_TRIP_END:
                setEvent("CHECK_TRIP_END");
                checkTripEnd();
                break;
            case MSG_ON_BT_DISABLED:
                setEvent("ON_BT_DISABLED");
                // getConnectionState2 folds discovery and initialization into CONNECTING, so any
                // state other than DISCONNECTED triggers the disconnect. disconnectTag queues
                // MSG_SHUTDOWN behind this message.
                TagConnectionState connectionState = getConnectionState2();
                if (connectionState != TagConnectionState.DISCONNECTED) {
                    CLog.e(TAG, "Bluetooth switched off while " + connectionState);
                    disconnectTag();
                }
                break;
            case MSG_ON_BT_ENABLED:
                setEvent("ON_BT_ENABLED");
                break;
            case MSG_ON_IMPACT:
                setEvent("ON_IMPACT");
                onImpact((TagImpactData) msg.obj);
                break;
            case MSG_ON_CONNECTING:
                setEvent("ON_CONNECTING");
                onConnecting((String) msg.obj);
                break;
            case MSG_ON_CONNECTED:
                setEvent("ON_CONNECTED");
                onTagConnected((TagStatus) msg.obj);
                break;
            case MSG_ON_DISCONNECTING:
                setEvent("ON_DISCONNECTING");
                onDisconnecting((String) msg.obj);
                break;
            case MSG_ON_DISCONNECTED:
                setEvent("ON_DISCONNECTED");
                onTagDisconnected((String) msg.obj);
                break;
            case MSG_SHUTDOWN:
                setEvent("DISCONNECT");
                // Locks the controller because tagConnection is also read on caller threads; a
                // null manager means no connection was ever started.
                synchronized (self) {
                    if (tagConnection == null) {
                        CLog.v(TAG, "TagConnectionManager never started");
                    } else {
                        tagConnection.requestDisconnect();
                    }
                }
                break;
            case MSG_ON_LOCATION_RECEIVED:
                setEvent("ON_LOCATION_RECEIVED");
                onLocationReceived((com.talvario.sdk.tuple.Location) msg.obj);
                break;
            case MSG_ON_DATA_RECEIVED:
                setEvent("ON_DATA_RECEIVED");
                connectionObserver.onDataReceived();
                break;
            case MSG_ON_TERMINATE:
                // Removing the receiver here keeps its registration and removal on the handler
                // thread that registers it.
                unregisterLocationReceiver();
                break;
            default:
                CLog.w(TAG, "handleMessage: unexpected message " + msg.what, null);
            }

            if (tagSensed != null) {
                CLog.di(TAG, "TagSensed",
                        (CmtService.isRunning() ? "Service already running " : "Starting Service ") + tagSensed, null);

                long sensedTime = Clock.now();
                // Sends at most one sensed report per 5000 ms, and lastSensedTime moves only when
                // a report goes out. With a previous send at 1000, attempts at 7000, 10000 and
                // 13000 send at 7000 and 13000; 10000 is ignored because only 3000 ms had passed.
                if (sensedTime - lastSensedTime > 5000) {
                    lastSensedTime = sensedTime;
                    connectionObserver.onSensed(tagSensed);

                    Intent intent = new Intent("com.talvario.action.TAG_SENSED");
                    intent.putExtra("extra.TAG_CONNECTED_MAC", tagSensed);
                    broadcaster.send(intent);
                }
                else {
                    CLog.v(TAG, "Ignoring sensedTagMacAddress " + tagSensed);
                }
            }
        }

        /**
         * Hands an impact notification from the tag, together with the current tag trip, to the trip sink.
         */
        void onImpact(TagImpactData data) {
            // Impacts that arrive while no tag trip exists are dropped, and so are those with null
            // data.
            if (trip == null) {
                CLog.w(TAG, "Received impact message without tag trip in progress, dropping", null);
                return;
            }
            if (data == null) {
                CLog.w(TAG, "Received impact message with null impact data, dropping", null);
                return;
            }
            // Passes a clone of the trip rather than the live object, which setLocation and
            // endTrip keep changing.
            tripSink.onReceiveTagImpact(new TagTripAndImpactData(trip.clone(), data));
        }

        void onConnecting(String address) {
            connectionObserver.onConnecting(address);
        }

        /**
         * Starts the end-of-trip wait instead of ending the trip. A reconnect to the same tag trip
         * before checkTripEnd ends it lets the trip continue.
         */
        void onTagDisconnected(String address) {
            CLog.v(TAG, "onTagDisconnected: " + address);
            if (trip != null) {
                beginEndTrip();
            }
            else {
                CLog.v(TAG, "onTagDisconnected: skipping EndTrip because no trip started");
            }
            connectionObserver.onDisconnected();
            broadcastConnection(false, address);
            // After a disconnect the stillness detector is told the phone is not still, and the
            // scan bootstrapper is pinged.
            stillnessDetector.setNotStill(StillnessDetector.Trigger.TAG_DISCONNECT);
            scanBootstraper.ping();
        }

        void onDisconnecting(String address) {
            connectionObserver.onDisconnecting();
        }

        void onTagConnected(TagStatus tagStatus) {
            CLog.v(TAG, "onTagConnected: " + tagStatus.getTagMacAddress());
            // Runs first so that a check queued by an earlier disconnect cannot end the trip this
            // connection continues.
            cancelEndTrip();
            boolean isNewTrip = false;
            synchronized (this) {
                reconnectCount = 0;
            }
            boolean shouldStartTripsOnTagConnection = env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG;
            if (shouldStartTripsOnTagConnection) {
                // A reconnect counts as the same trip when the tag's trip count and MAC match the
                // current trip; only the connection count is refreshed then.
                if (trip != null && trip.matchesConnection(tagStatus.getTripCount(), tagStatus.getTagMacAddress())) {
                    // already encountered this tag
                    trip.tagConnectionCount = tagStatus.getCountConnections();
                    CLog.i(TAG, null, "onTagConnected: Reconnected to tag, continuing existing trip " + trip, null);
                } else {
                    // if we are already in a trip, end it
                    if (trip != null) {
                        // endTrip(true) broadcasts the stop and then sleeps 3 seconds on this
                        // thread before the new trip's start is broadcast below.
                        endTrip(true);
                    }
                    trip = new TagTrip(tagStatus.getTagMacAddress(), tagStatus.getTripCount(), tagStatus.getCountConnections());
                    CLog.i(TAG, null, "onTagConnected: created tag trip " + trip, null);
                    isNewTrip = true;
                }
            } else {
                CLog.i(TAG, null, "Not starting trip because shouldStartTripsOnTagConnection = false", null);
            }
            // The connection count is stored whether or not trips start on tag connection.
            driveDb.updateTagConnectionCount(tagStatus.getTagMacAddress(), tagStatus.getTripCount(), tagStatus.getCountConnections());
            connectionObserver.onConnected();
            broadcastConnection(true, tagStatus.getTagMacAddress());
            // A new trip goes out as START_STOP_CHANGE with the tag start tuple and the tag status
            // as JSON. A continued trip only re-sends the connected intent, so no second start is
            // broadcast.
            if (isNewTrip) {
                CLog.d(TAG, "onTagConnected: Starting a drive.");
                StartStopTuple startStopTuple = StartStopTuple.getTagStart();
                Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
                intent.putExtra("com.talvario.extra.START_STOP_CHANGE", startStopTuple);
                intent.putExtra("com.talvario.extra.TAG_STATUS", GsonHelper.getGson().toJson(tagStatus));
                broadcaster.send(intent);
            } else {
                // if we're already in a trip, we shouldn't restart
                broadcaster.send(createConnectedIntent(true, tagStatus.getTagMacAddress()));
            }

            // From here on, locations reach onLocationReceived and the end-of-trip speed check; a
            // repeat call keeps the existing receiver.
            registerLocationReceiver();
            scanBootstraper.ping();
        }

        /**
         * Builds the TAG_CONNECTED intent used both for the local broadcast and, on a continued
         * trip, for the broadcaster.
         */
        private Intent createConnectedIntent(boolean connected, String tagConnectedMac) {
            Intent intent = new Intent("com.talvario.action.TAG_CONNECTED");
            intent.putExtra("extra.TAG_CONNECTED_STATE", connected);
            intent.putExtra("extra.TAG_CONNECTED_MAC", tagConnectedMac);
            return intent;
        }

        /**
         * Broadcasts the tag connection state locally.
         */
        private void broadcastConnection(boolean connected, String tagConnectedMac) {
            env.getLocalBroadcastManager().sendBroadcast(createConnectedIntent(connected, tagConnectedMac));
        }

        /**
         * Registers only when no receiver exists. The receiver only wraps the Android location and
         * posts it as MSG_ON_LOCATION_RECEIVED, so trip and endState change on the handler thread.
         * Intents without a location extra are ignored.
         */
        public void registerLocationReceiver() {
            if (locationReceiver == null) {
                IntentFilter receiverCriteria = new IntentFilter();
                receiverCriteria.addAction("com.talvario.action.ACTION_LOCATION_RECEIVED");
                locationReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        android.location.Location gps = intent.getParcelableExtra("location");
                        if (gps != null) {
                            com.talvario.sdk.tuple.Location loc = new com.talvario.sdk.tuple.Location(gps, null);
                            CLog.v(TAG, "received gps=" + gps);
                            Message msg = Message.obtain();
                            msg.what = MSG_ON_LOCATION_RECEIVED;
                            msg.obj = loc;
                            handler.sendMessage(msg);
                        }
                    }
                };
                env.getLocalBroadcastManager().registerReceiver(locationReceiver, receiverCriteria);
            }
        }

        public void unregisterLocationReceiver() {
            if (locationReceiver != null) {
                env.getLocalBroadcastManager().unregisterReceiver(locationReceiver);
                locationReceiver = null;
            }
        }

        /**
         * Passes the location to the tag connection and the current tag trip, and tracks the
         * maximum speed while a trip is ending.
         */
        void onLocationReceived(com.talvario.sdk.tuple.Location gps) {
            // The connection manager gets every location, including fixes the filters below
            // reject.
            CLog.v(TAG, "onLocationReceived " + gps);
            synchronized (self) {
                if (tagConnection != null) {
                    tagConnection.onLocationReceived(gps);
                }
            }
            // The negated comparison also rejects a NaN speed, since NaN >= 0 is false.
            if (!(gps.sp >= 0)) {
                return;
            }
            // Accuracy must be a number strictly between 0 and 250. For example, an accuracy of
            // 250, 0 or NaN drops the fix.
            if (Float.isNaN(gps.acc) || gps.acc <= 0 || gps.acc >= 250f) {
                return;
            }
            if (trip != null) {
                trip.setLocation(gps);
            }
            // While a trip is ending, each accepted fix updates the last location time and the
            // highest speed seen. maxSpeed starts at -1, so the first fix always raises it, and it
            // never drops until endState is reset.
            if (endState.ending) {
                endState.lastLocationTime = Clock.now();
                if (endState.maxSpeed < gps.sp) {
                    CLog.v(TAG, "onLocationReceived " + endState.maxSpeed + "->" + gps.sp);
                } else {
                    CLog.v(TAG, "onLocationReceived " + endState.maxSpeed + " (no change)");
                }
                endState.maxSpeed = Math.max(gps.sp, endState.maxSpeed);
            }
        }

        /**
         * Starts a connection to the tag, logging the scan version that found it.
         */
        void startTagConnection(String tagMacAddress, BtScanVersion btScanVersion) {
            // Does nothing while any connection is in a state other than DISCONNECTED. Otherwise
            // it creates the manager on first use and connects it to the given MAC. The monitor is
            // reentrant, so validateTag can call this while already holding self.
            synchronized (self) {
                if (tagConnection != null && tagConnection.getConnectionState() != TagConnectionState.DISCONNECTED) {
                    CLog.w(TAG, "startTagConnection: existing connection " + tagConnection.getConnectionState(), null);
                    return;
                }
                CLog.i(TAG, null, "startTagConnection starting connection to " + tagMacAddress + " using btScanVersion " + btScanVersion, null);
                if (tagConnection == null) {
                    tagConnection = new TagConnectionManager(env, bluetoothHelper, tagCallbacks, statusManager, tagDb,
                            new TagSynchronousAccess(), tripSink, passThruRequester);
                }
                tagConnection.connect(tagMacAddress);
            }
            // The scan bootstrapper restart happens after the lock is released.
            scanBootstraper.restart(BtScanRestart.START_TAG_CONNECTION);
        }

        /**
         * Folds DISCOVERING and INITIALIZING into CONNECTING, and reports DISCONNECTED before any
         * manager exists. The field is copied to a local inside the lock, so every check uses one
         * manager.
         */
        TagConnectionState getConnectionState2() {
            synchronized (self) {
                TagConnectionManager tagConnection2 = tagConnection;
                if (tagConnection2 != null) {
                    TagConnectionState state = tagConnection2.getConnectionState();
                    if (state != TagConnectionState.DISCOVERING && state != TagConnectionState.INITIALIZING) {
                        return state;
                    }
                    return TagConnectionState.CONNECTING;
                }
            }
            return TagConnectionState.DISCONNECTED;
        }

        void beginEndTrip() {
            // A second disconnect during the wait keeps the original hard stop instead of
            // extending it.
            if (endState.ending) {
                CLog.w(TAG, "EndTrip: already in process of ending", null);
                return;
            }
            endState.ending = true;

            final long now = Clock.now();
            // The hard stop is the latest moment the wait can last, by default 600000 ms after
            // now. A disconnect at t = 1,000,000 gives hardStop = 1,600,000, with the first check
            // queued for 1,120,000.
            endState.hardStopTime = now + Sp.getPreferenceAsLong(Sp.get(), 600000L, "tag_trip_wait_end_max_delay", "600000");
            CLog.i(TAG, null, "EndTrip start ts=" + now + " hardStop=" + endState.hardStopTime, null);
            // Removing pending checks first leaves exactly one check scheduled.
            handler.removeMessages(MSG_CHECK_TRIP_END);
            handler.sendEmptyMessageDelayed(MSG_CHECK_TRIP_END, CHECK_TRIP_END_INITIAL_DELAY_MS);
        }

        /**
         * Resets endState even when no ending was in progress, which clears any recorded speed,
         * and drops a queued check.
         */
        void cancelEndTrip() {
            if (endState.ending) {
                CLog.i(TAG, null, "EndTrip cancel", null);
            }
            endState.reset();
            handler.removeMessages(MSG_CHECK_TRIP_END);
        }

        /**
         * Returns false when nothing is recording or the recording drive has no tag MAC; the MAC
         * comparison is exact and case-sensitive.
         */
        boolean isRecordingTripWithTag(String tagMacAddress) {
            TripSummary recordingDrive = driveDb.getRecordingDriveSummary();
            boolean recordingActiveTripWithMacAddress = recordingDrive != null &&
                    recordingDrive.tagMacAddress != null &&
                    recordingDrive.tagMacAddress.equals(tagMacAddress);
            CLog.v(TAG, "isRecordingTripWithTag " + tagMacAddress + " " + recordingActiveTripWithMacAddress);
            return recordingActiveTripWithMacAddress;
        }

        /**
         * Ends the trip unless every condition holds: the hard stop has not passed, a trip exists,
         * a location arrived within the last 30000 ms, and the top speed since the wait began
         * reaches the minimum (preference default 9). With the hard stop ahead, a fix 10 s old and
         * maxSpeed 12, it rechecks in 60 s; with the fix 40 s old it ends. Because maxSpeed keeps
         * its peak, once the minimum is reached only stale locations or the hard stop end the
         * trip.
         */
        void checkTripEnd() {

            CLog.i(TAG, null, "EndTrip run", null);
            CLog.v(TAG, "EndTrip run: maxSpeed=" + endState.maxSpeed);

            final long now = Clock.now();
            if (now >= endState.hardStopTime) {
                CLog.i(TAG, null, "EndTrip: past hard stop", null);
            } else if (trip == null) {
                CLog.w(TAG, "EndTrip: TagTrip was null", null);
            } else if (endState.lastLocationTime <= 0) {
                CLog.i(TAG, null, "EndTrip: no location", null);
            } else if (now - endState.lastLocationTime > 30000) {
                CLog.i(TAG, null, "EndTrip: no recent location", null);
            } else {

                final float currentMaxSpeed = endState.maxSpeed;
                final float minMaxSpeed = Sp.getPreferenceAsFloat(Sp.get(), 9.0f, "tag_trip_wait_end_min_speed", "9");
                if (currentMaxSpeed < minMaxSpeed) {
                    CLog.i(TAG, null, "EndTrip: too slow " + currentMaxSpeed, null);
                } else {
                    // delay the end of trip
                    CLog.i(TAG, null, "EndTrip delayEnd", null);
                    handler.removeMessages(MSG_CHECK_TRIP_END);
                    handler.sendEmptyMessageDelayed(MSG_CHECK_TRIP_END, CHECK_TRIP_END_MS);
                    return;
                }
            }
            endTrip(false);
        }

        /**
         * Sends the stop through the local broadcast manager, while the start goes through the
         * broadcaster, then clears the trip. The optional 3000 ms sleep blocks this handler
         * thread, so every queued message waits behind it. endState is reset in every case.
         */
        void endTrip(boolean waitBeforeEnd) {
            if (trip != null) {
                CLog.i(TAG, null, "endTrip " + trip, null);
                StartStopTuple startStopTuple = StartStopTuple.getTagStop();
                Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
                intent.putExtra("com.talvario.extra.START_STOP_CHANGE", startStopTuple);
                env.getLocalBroadcastManager().sendBroadcast(intent);
                trip = null;
            } else {
                CLog.w(TAG, "TagTrip was null", null);
            }

            if (waitBeforeEnd) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    CLog.e(TAG, "endTrip", e);
                }
            }
            endState.reset();
        }

        /**
         * Tries to connect to a known tag that the phone is already connected to over GATT.
         * @return macAddress of the connected tag or null if no tag was connected
         */
        String resumePhoneConnection() {
            CLog.v(TAG, "ResumePhoneConnection");
            // Looks for connections the phone already holds only while the controller reports
            // DISCONNECTED; discovery and initialization count as connecting.
            if (getConnectionState2() == TagConnectionState.DISCONNECTED) {
                CmtBluetoothManager btLeManager = bluetoothHelper.getCmtBluetoothManager();
                if (btLeManager == null) {
                    return null;
                }
                final List<CmtBluetoothDevice> devices;
                try {
                    // A SecurityException from the Bluetooth manager is logged and treated as
                    // having no devices.
                    devices = btLeManager.getConnectedDevices(BluetoothProfile.GATT);
                } catch (SecurityException e) {
                    CLog.e(TAG, "resumePhoneConnection", e);
                    return null;
                }
                for (CmtBluetoothDevice device : devices) {
                    final int state = btLeManager.getConnectionState(device, BluetoothProfile.GATT);
                    // Lowercased with Locale.US, which keeps the result independent of the device
                    // locale before the status manager lookups.
                    final String tagMacAddress = device.getAddress().toLowerCase(Locale.US);
                    final boolean okToConnect = statusManager.canResumeConnection(tagMacAddress);
                    final TagSummary tagSummary = statusManager.getTagSummary(tagMacAddress);
                    boolean isKnownTag = tagSummary != null;
                    String s = "[mac=" + tagMacAddress + " state=" + connectionStateToString(state) + " isKnownTag=" + isKnownTag + " typeOK=" + (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) + "]";
                    if (isKnownTag) {
                        CLog.di(TAG, "ResumePhoneConnection", s, null);
                    } else {
                        CLog.d(TAG, "ResumePhoneConnection: " + s);
                    }

                    // Connects to the first device that is a known tag, allowed to resume, and
                    // reported STATE_CONNECTED, then returns its MAC; later devices are not
                    // examined. The device type is only logged, not checked.
                    if (isKnownTag && okToConnect && state == BluetoothProfile.STATE_CONNECTED) {
                        long tagCompanyId = tagDb.getCompanyId(tagMacAddress);
                        CLog.i(TAG, null, "ResumePhoneConnection" + ": connecting " + tagMacAddress + " companyId=" + tagCompanyId, null);
                        startTagConnection(tagMacAddress, BtScanVersion.RESUMED);
                        return tagMacAddress;
                    }
                }
            }
            return null;
        }


        /**
         * Takes action on a {@link BtScanRecord} object.
         *
         * @param scanRecord A BtScanRecord that was returned in a scan.
         * @return MAC address of tag if a connection is desired. Otherwise null.
         */
        private String validateTag(BtScanRecord scanRecord) {

            // Checks run in this order, and the first check that fails decides the result:
            // Bluetooth able to scan, no connection already active, tag scanning expected, nothing
            // blocking recording, a usable scan record, connectable flags, blacklist, whitelist,
            // company, then the delay decision. An active connection returns the scanned MAC, so
            // the tag is still reported as sensed.
            if (!bluetoothHelper.canBtScan()) {
                CLog.di(TAG, "validateTag", "BT is off", null);
                return null;
            }
            synchronized (self) {
                if (tagConnection != null && tagConnection.getConnectionState() != TagConnectionState.DISCONNECTED) {
                    CLog.di(TAG, "validateTag", "" + tagConnection.getConnectionState(), null);
                    return scanRecord.macAddress;
                }
            }
            if (!scanBootstraper.isTagScaning()) {
                CLog.di(TAG, "validateTag", "Should not be scanning", null);
                // A scan result that arrives while tag scanning is not expected restarts the
                // bootstrapper with reason SCAN_RESULT.
                scanBootstraper.restart(BtScanRestart.SCAN_RESULT);
                return null;
            }
            List<NonStartReasons> nonStartReasons = ServiceUtils.getNonStartReasons(env.getContext());
            if (!nonStartReasons.isEmpty()) {
                CLog.di(TAG, "validateTag", "Cannot record: " + StringUtils.getString(nonStartReasons), null);
                return null;
            }

            CLog.v(TAG, "validateTag begin " + scanRecord.macAddress);
            final byte[] record = scanRecord.scanRecord;
            if (record == null) {
                CLog.di(TAG, "validateTag", "Scan record is null", null);
                return null;
            }
            // At least three bytes are needed because the flags byte is read at index 2.
            if (record.length < 3) {
                CLog.di(TAG, "validateTag", "Too short scan record " + Arrays.toString(scanRecord.scanRecord), null);
                return null;
            }

            // only connect if one of the two lowest advertising flag bits is set
            if ((record[2] & 0x03) == 0) {
                // The remembered rejection is replaced only for a different tag or after 60000 ms,
                // so its timestamp marks the start of a 60-second window for that tag.
                if (lastUnconnectable == null ||
                        !lastUnconnectable.mac.equals(scanRecord.macAddress) ||
                        SystemClock.uptimeMillis() - lastUnconnectable.timestamp > 60000) {
                    CLog.di(TAG, "validateTag", "not connectable " + scanRecord.macAddress, null);
                    lastUnconnectable = new RejectedTag(scanRecord.macAddress, SystemClock.uptimeMillis());
                } else {
                    CLog.di(TAG, "validateTag", "not connectable " + scanRecord.macAddress, null);
                }
                return null;
            }

            // check blacklist
            if (tagDb.isTagBlacklisted(scanRecord.macAddress)) {
                CLog.di(TAG, "validateTag", "tag in blacklist " + scanRecord.macAddress, null);
                return null;
            }

            // check whitelist
            if (statusManager.isWhiteListEnabled() && !statusManager.isInWhiteList(scanRecord.macAddress)) {
                CLog.di(TAG, "validateTag", "not in whitelist " + scanRecord.macAddress, null);
                return null;
            }

            // check company ID
            short tagCompanyId = env.getConfiguration().getOverrideTagUuid() == null ? TagUtils.getCompanyId(scanRecord.scanRecord) : 0; // 0 indicates no company ID match

            // A company ID of 0 hands the decision to the status manager; a non-zero ID skips that
            // check. A repeat of the same wrong-company tag within 60 s logs through CLog.di,
            // while a fresh one logs through CLog.i.
            if (tagCompanyId == 0) {
                if (!statusManager.isOkToConnect(scanRecord.macAddress)) {
                    if (lastWrongCompany == null ||
                            !lastWrongCompany.mac.equals(scanRecord.macAddress) ||
                            (SystemClock.uptimeMillis() - lastWrongCompany.timestamp) > 60000) {
                        CLog.i(TAG, "validateTag", "not right company " + scanRecord.macAddress);
                        lastWrongCompany = new RejectedTag(scanRecord.macAddress, SystemClock.uptimeMillis());
                    } else {
                        CLog.di(TAG, "validateTag", "not right company " + scanRecord.macAddress, null);
                    }
                    return null;
                }
            } else {
                CLog.v(TAG, "validateTag tagCompanyId=" + tagCompanyId);
            }

            // An active recording with this tag overrides the delay decision and goes straight to
            // connecting. Otherwise a negative value rejects the tag, a positive one reports it as
            // sensed without connecting, and zero connects.
            final boolean justSensedClearDb = isRecordingTripWithTag(scanRecord.macAddress);
            final int shouldDelayConnection = statusManager.shouldDelayConnection(scanRecord.macAddress, scanRecord.rssi);
            if (justSensedClearDb) {
                // we're actively in a trip with this tag, so let's connect again
                CLog.di(TAG, "validateTag", "actively recording trip with " + scanRecord.macAddress + " that we have just spotted", null);
            } else if (shouldDelayConnection < 0) {
                CLog.di(TAG, "validateTag", "ignoring " + scanRecord.macAddress + " because we will not connect to it", null);
                return null;
            } else if (shouldDelayConnection > 0) {
                CLog.di(TAG, "validateTag", "delaying connection to " + scanRecord.macAddress, null);
                return scanRecord.macAddress;
            } else {
                CLog.di(TAG, "validateTag", "not delaying connection to " + scanRecord.macAddress +
                        " shouldDelayConnection=" + shouldDelayConnection, null);
            }

            // The connection state is checked again under the lock just before connecting.
            synchronized (self) {
                if (tagConnection == null || tagConnection.getConnectionState() == TagConnectionState.DISCONNECTED) {
                    startTagConnection(scanRecord.macAddress, scanRecord.btScanVersion);
                } else {
                    CLog.d(TAG, "handleTag: " + tagConnection.getConnectionState());
                }
            }
            return scanRecord.macAddress;
        }
    }

    /**
     * Listener handed to each new connection manager. Most callbacks wrap their argument in a
     * message for the handler thread, while panic and raw data go to the subjects on the calling
     * thread. The fixed codes are: status change posts MSG_ON_CONNECTED, naming posts
     * MSG_ON_CONNECTING, discovery posts MSG_ON_DISCONNECTING, loss posts MSG_ON_DISCONNECTED, and
     * onDisconnected posts MSG_ON_DATA_RECEIVED.
     */
    final TagListener tagCallbacks = new TagListener() {

        @Override
        public void onImpact(TagImpactData data) {
            Message msg = Message.obtain();
            msg.what = MSG_ON_IMPACT;
            msg.obj = data;
            handler.sendMessage(msg);
        }

        @Override
        public void onTagStatusChanged(String address, TagStatus status) {
            Message msg = Message.obtain();
            msg.what = MSG_ON_CONNECTED;
            msg.obj = status;
            handler.sendMessage(msg);
        }

        @Override
        public void onTagNamed(String address) {
            Message msg = Message.obtain();
            msg.what = MSG_ON_CONNECTING;
            msg.obj = address;
            handler.sendMessage(msg);
        }

        @Override
        public void onPanic(TagPanicNotification panic) {
            panicSubject.onNext(panic);
        }

        @Override
        public void onDisconnected() {
            handler.sendEmptyMessage(MSG_ON_DATA_RECEIVED);
        }

        @Override
        public void onDataReceived(byte[] bytes) {
            notifySubject.onNext(bytes);
        }

        @Override
        public void onTagDiscovered(String address) {
            Message msg = Message.obtain();
            msg.what = MSG_ON_DISCONNECTING;
            msg.obj = address;
            handler.sendMessage(msg);
        }

        @Override
        public void onTagLost(String address) {
            Message msg = Message.obtain();
            msg.what = MSG_ON_DISCONNECTED;
            msg.obj = address;
            handler.sendMessage(msg);
        }

        @Override
        synchronized public void onConnected() {
            reconnectCount++;
        }

    };

    private final TagMessageHandler handler;
    /**
     * Refers to this controller and serves as the monitor guarding tagConnection on both the
     * handler thread and caller threads.
     */
    private final TagController self;
    private final TagStatusManager statusManager;
    private final TagConnectionStatusObserver connectionObserver;
    /**
     * Carries START_STOP_CHANGE starts, TAG_SENSED, and the connected intent for a continued trip;
     * the other connection broadcasts use the local broadcast manager.
     */
    private final IntentSender2 broadcaster;

    private final TagDb tagDb;

    private final ImpactManagerObservable tripSink;
    private final DriveDb driveDb;
    private final BtScanBootstraper scanBootstraper;
    private final StillnessDetector stillnessDetector;
    private final PassThruRequester passThruRequester;
    /**
     * Whether the resume ping cycle is wanted; changed only through setEnabled.
     */
    private boolean enabled = false;
    
    /**
     * Static and synchronized on the class. Queues a disconnect, clears rejection memory, queues
     * removal of the location receiver, and clears last-seen times; the instance is kept, so a
     * later get returns it.
     */
    synchronized public static void shutdown() {
        if (instance != null) {
            instance.handler.sendEmptyMessage(MSG_SHUTDOWN);
            CLog.v(TAG, "shutdown");
            instance.reset();
            instance.statusManager.clearLastSeenTimes();
        } else {
            CLog.v(TAG, "already shutdown");
        }
    }

    /**
     * Acts only on a change. Enabling queues an immediate ping, which starts the 60-second cycle;
     * disabling removes the queued ping.
     */
    synchronized public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            handler.removeMessages(MSG_PING);
            if (enabled) {
                handler.sendEmptyMessage(MSG_PING);
            }
        }
    }

    synchronized public void disconnectTag() {
        // Uses the static instance and queues MSG_SHUTDOWN; the disconnect request runs later on
        // the handler thread.
        TagController.instance.handler.sendEmptyMessage(MSG_SHUTDOWN);
    }

    /**
     * Clears rejection memory so that the next rejection of any tag logs as new, then queues
     * removal of the location receiver on the handler thread.
     */
    public void reset() {
        lastUnconnectable = null;
        lastWrongCompany = null;
        handler.sendEmptyMessage(MSG_ON_TERMINATE);
    }

    /**
     * Maps BluetoothProfile connection states to log text; any other value gives "Unknown".
     */
    public static String connectionStateToString(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTING:
                return "Connecting";
            case BluetoothProfile.STATE_CONNECTED:
                return "Connected";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "Disconnecting";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "Disconnected";
            default:
                return "Unknown";
        }
    }

    @Override
    public void handleTag(BtScanRecord btScanRecord) {
        CLog.d(TAG, "handleTag begin with BtScanRecord " + btScanRecord);
        Message msg = Message.obtain();
        msg.what = MSG_TAG_SCAN;
        msg.obj = btScanRecord;
        handler.sendMessage(msg);
    }

    /**
     * The command runs on the handler thread and reads the manager under the lock. Any exception,
     * including a missing connection, goes to callback.onError. Deactivation also requests a
     * disconnect 3000 ms later.
     */
    public void sendActivateCommand(final boolean activate, final CompletableObserver callback) {
        final Runnable command = new Runnable() {
            @Override
            public void run() {
                try {
                    TagConnectionManager tagConnectionManager;
                    synchronized (self) {
                        tagConnectionManager = tagConnection;
                    }
                    if (tagConnectionManager == null) {
                        throw new TagException("Not connected");
                    }
                    // The write result reaches the caller's observer from the connection manager.
                    tagConnectionManager.sendActivateCommand(activate, callback);
                    if (!activate) {
                        tagConnectionManager.requestDelayedDisconnect(3000);
                    }
                } catch (Exception e) {
                    CLog.w(TAG, "sendActivateCommand failed: " + e.getLocalizedMessage(), null);
                    callback.onError(e);
                }

            }
        };
        handler.post(command);
    }

    /**
     * Runs synchronously on the caller's thread and reports the result to the observer instead of
     * throwing.
     */
    public void changeWiFiAccessPointState(final boolean isOn, CompletableObserver observer) {
        try {
            changeWiFiAccessPointState(isOn);
            observer.onComplete();
        } catch (Exception e) {
            observer.onError(e);
        }
    }

    public TagConnectionState getConnectionState() {
        return this.handler.getConnectionState2();
    }

    public void subscribeToTagPanicNotifications(Observer<TagPanicNotification> s) {
        TextHelper.subscribeObserver(panicSubject, s);
    }

    public void subscribeToTagNotifyStatus(Observer<byte[]> s) {
        TextHelper.subscribeObserver(notifySubject, s);
    }

    /**
     * Without a manager, the observer receives a TagException at once on the caller's thread.
     */
    public void getImage(TagConstants.Camera camera, Observer<byte[]> observer) {
        TagConnectionManager tagConnectionManager;
        synchronized (self) {
            tagConnectionManager = tagConnection;
        }
        if (tagConnectionManager != null) {
            tagConnectionManager.getImage(camera, observer);
        } else {
            CLog.w(TAG, "tag_image_response camera=" + camera + " transport=bt Not connected", null);
            observer.onError(new TagException("Not connected"));
        }
    }

    /**
     * Runs on the caller's thread and throws TagException when no manager exists.
     */
    public void sendBleCommand(byte[] command) throws TagException {
        TagConnectionManager tagConnectionManager;
        synchronized (self) {
            tagConnectionManager = tagConnection;
        }
        if (tagConnectionManager != null) {
            tagConnectionManager.sendBleCommand(command);
        } else {
            throw new TagException("Not connected");
        }
    }


    /**
     * Synchronized on the class and false before any instance exists. CONNECTING in isConnecting
     * also covers discovery and initialization.
     */
    synchronized static public boolean isConnected() {
        if (instance == null) {
            return false;
        }
        return instance.getConnectionState() == TagConnectionState.CONNECTED;
    }

    synchronized static public boolean isConnecting() {
        if (instance == null) {
            return false;
        }
        return instance.getConnectionState() == TagConnectionState.CONNECTING;
    }

    /**
     * Returns false only when no manager exists yet. True means the command was queued; the posted
     * task checks again under the lock before sending.
     */
    public boolean sendPanicCommand(final boolean enable, final String port, final TagConstants.TriggerSource triggerSource, final short resendMs) {
        synchronized (self) {
            if (tagConnection == null) {
                return false;
            }
        }
        final Runnable command = new Runnable() {
            @Override
            public void run() {
                synchronized (self) {
                    if (tagConnection != null) {
                        tagConnection.sendPanicCommand(enable, port, triggerSource, resendMs);
                    }
                }
            }
        };
        handler.post(command);
        return true;
    }
    
    /**
     * Builds the default environment and Bluetooth helper only when no instance exists yet.
     */
    synchronized public static TagController get(Context context) {
        if (instance == null) {
            instance = TagController.get(new DefaultCoreEnv(context), new TagEnvironment(context));
        }
        return instance;
    }

    /**
     * Creates the singleton on first call with the shared collaborators; TripServiceManager serves
     * as the intent broadcaster. Later calls ignore their arguments and return the existing
     * instance.
     */
    synchronized public static TagController get(CoreEnv env, TagEnvironment bluetoothHelper) {
        if (instance == null) {
            instance = new TagController(
                    env, bluetoothHelper, TagStatusManager.get(env),
                    TagConnectionStatusObserver.get(), TripServiceManager.getInstance(env),
                    TagDb.get(env.getContext()),
                    ImpactManagerObservable.getInstance(),
                    DriveDb.get(env.getContext()), BtScanBootstraper.get(env.getContext()),
                    StillnessDetector.get(env.getContext()),
                    PassThruRequester.get(env.getContext()));
        }
        return instance;
    }

    /**
     * Throws TagException when no manager exists.
     */
    public void changeWiFiAccessPointState(boolean isOn) throws TagException {
        TagConnectionManager tagConnectionManager;
        synchronized (self) {
            tagConnectionManager = tagConnection;
        }
        if (tagConnectionManager != null) {
            tagConnectionManager.setWiFiAccessPointState(isOn);
        } else {
            throw new TagException("Not connected");
        }
    }

    /**
     * Used to allow this class to listen to Bluetooth on and off events.
     */
    public void setBluetoothEnabled(boolean enabled) {
        // Both states are queued so they are handled in order with other messages; only the
        // disabled state does more than record the event.
        if (enabled) {
            handler.sendEmptyMessage(MSG_ON_BT_ENABLED);
        } else {
            handler.sendEmptyMessage(MSG_ON_BT_DISABLED);
        }
    }

    public TagController(CoreEnv env, TagEnvironment bluetoothHelper, TagStatusManager statusManager,
                          TagConnectionStatusObserver connectionObserver,
                          IntentSender2 broadcaster,
                          TagDb tagDb,
                          ImpactManagerObservable tripSink, DriveDb driveDb,
                          BtScanBootstraper scanBootstraper,
                          StillnessDetector stillnessDetector, PassThruRequester passThruRequester) {
        // Starts a dedicated thread and binds the handler to its looper, so every message this
        // controller posts is processed one at a time there.
        this.env = env;
        this.bluetoothHelper = bluetoothHelper;
        ConcurrentUtils.MonitoredHandlerThread thread = new ConcurrentUtils.MonitoredHandlerThread("CmtTagController", false);
        thread.start();
        final Looper looper = thread.getLooper();
        this.handler = new TagMessageHandler(looper);
        this.self = this;

        this.statusManager = statusManager;
        this.connectionObserver = connectionObserver;
        this.broadcaster = broadcaster;
        this.tagDb = tagDb;
        this.tripSink = tripSink;
        this.driveDb = driveDb;
        this.scanBootstraper = scanBootstraper;
        this.stillnessDetector = stillnessDetector;
        this.passThruRequester = passThruRequester;
    }

    /**
     * Returns one manufacturer data array for each scan UUID, in the same order.
     */
    static public List<byte[]> getManufacturerData(Context context, String tag) {
        List<byte[]> scanUuids = getScanUuids(context, tag);
        List<byte[]> ret = new ArrayList<>();
        for (final byte[] advertiseData : scanUuids) {
            ret.add(TagUtils.getManufactureData(advertiseData));
        }
        return ret;
    }

    /**
     * With an override UUID, that UUID is the only entry. Otherwise the generic UUID comes first,
     * then one per configured company ID in list order, duplicates included (the HashSet only
     * shapes the log line), then DI_UUID for that app.
     */
    static public List<byte[]> getScanUuids(Context context, String tag) {
        List<byte[]> scanUuids = new ArrayList<>();
        final Configuration configuration = AppConfiguration.getConfiguration(context);
        byte[] overrideTagUuid = configuration.getOverrideTagUuid();
        if (overrideTagUuid != null) {
            CLog.v(tag, "startScanning: " + StringUtils.getHex(overrideTagUuid));
            scanUuids.add(overrideTagUuid);
        } else {
            scanUuids.add(TagConstants.DRIVEWELL_GENERIC_UUID);
            final List<Short> tagCompanyIds = configuration.getTagCompanyIds();
            if (tagCompanyIds != null) {
                for (Short tagCompanyId : tagCompanyIds) {
                    final byte[] uuid = TagUtils.getCompanyUuid(tagCompanyId);
                    scanUuids.add(uuid);
                    CLog.d(tag, "startScanning: tag_company_id=" + tagCompanyId + " uuid=" + StringUtils.getHex(uuid));
                }
                CLog.di(tag, "startScanning", new HashSet<>(tagCompanyIds).toString(), null);
            } else {
                CLog.di(tag, "startScanning", "no tag company ids", null);
            }

            if (TagUtils.isDiscoveryInsureApp(context)) {
                scanUuids.add(TagConstants.DI_UUID);
            }
        }
        return scanUuids;
    }

    /**
     * maxSpeed of -1 means any accepted speed, which is at least 0, exceeds it. A lastLocationTime
     * of 0 means no fix yet, which checkTripEnd treats as no location.
     */
    static class EndTripState {
        boolean ending;
        long hardStopTime;
        long lastLocationTime;
        float maxSpeed;

        EndTripState() {
            reset();
        }

        /**
         * Called by the constructor, cancelEndTrip and endTrip; afterwards ending is false and a
         * new wait must go through beginEndTrip.
         */
        void reset() {
            hardStopTime = 0;
            ending = false;
            lastLocationTime = 0;
            maxSpeed = -1;
        }
    }
}
