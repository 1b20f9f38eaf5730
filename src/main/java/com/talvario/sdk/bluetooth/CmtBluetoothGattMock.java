/*
 * Stands in for a Bluetooth GATT client by exchanging JSON messages over a BtShimSocketConnection
 * instead of a radio link. GattSocketHandler receives each parsed message, turns its type into a
 * message code and queues it on GattHandler, which runs on its own HandlerThread. GattHandler
 * checks the connection state under stateLock, then the onXxx helpers update services, handles or
 * characteristic values and invoke CmtBluetoothGattCallback. Caller-facing methods check the state
 * and send request JSON. Callers must call connect, wait for connect done (which supplies port),
 * then discoverServices (which fills the UUID-to-handle map) before reading, writing or enabling
 * notifications.
 */
package com.talvario.sdk.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Fields are shared between the handler thread and caller threads: state is guarded by stateLock
 * and registeredHandles by handleLock, while mServices and mHandleMap are replaced with new
 * objects rather than changed in place.
 */
public class CmtBluetoothGattMock implements CmtBluetoothGatt {
    /**
     * Does no state work itself; it only reschedules the keepalive check and forwards each
     * message, so every state transition and callback happens on the handler thread.
     */
    class GattSocketHandler implements BtShimSocketConnection.BtSocketCallback {
        public GattSocketHandler() {}

        @Override
        public void onJSONReceived(JsonObject json) {
            // restart the 10 second keepalive check on every received message
            handler.removeMessages(1005);
            handler.sendEmptyMessageDelayed(1005, 10000L);
            // The keepalive check was already rescheduled above, so even a message of unknown or
            // unsupported type keeps the connection from timing out.
            BtMessageType msgType = BtJSONUtil.getTypeFromJson(json);
            if (msgType == null) {
                Log.w("GattSocketHandler", "onJSONReceived: received unknown message type");
                return;
            }
            Log.i("GattSocketHandler", "receiving message from tag, type: " + msgType.getValue());
            // Types that mapMessageType has no case for come back as -1 and are dropped with a
            // warning.
            int message = mapMessageType(msgType);
            if (message != -1) {
                Message msg = Message.obtain();
                msg.what = message;
                // handleMessage casts obj back to JsonObject, so obj must always carry the parsed
                // message.
                msg.obj = json;
                handler.sendMessage(msg);
            } else {
                Log.w("GattSocketHandler", "onJSONReceived: received unsupported message type: " + msgType.getValue());
            }
        }
    }

    /**
     * Runs on the HandlerThread created in the constructor, so incoming events are handled in the
     * order they were queued, and callbacks reach the caller on this thread.
     */
    class GattHandler extends Handler {
        /**
         * Answers with the port that onConnectDone stored, so it is only reached from the
         * keepalive case after the CONNECTED check.
         */
        private void sendKeepAlive() {
            String msg = BtJSONUtil.getKeepAliveJsonString(device.getAddress(),
                    CmtBluetoothProvider.LOCAL_MAC_ADDRESS, port, 1001);
            socket.sendMessage(msg);
        }

        public GattHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The keepalive check (1005) is sent as an empty message, so obj is null here; the
            // cast still succeeds, and that case never reads data.
            JsonObject data = (JsonObject) msg.obj;
            switch (msg.what) {
                case 1001: // connect done
                    // The transition happens inside the lock, but onConnectDone runs after the
                    // lock is released, so a slow callback doesn't block callers waiting on
                    // stateLock.
                    synchronized (stateLock) {
                        if (state == ConnectionState.CONNECTING) {
                            Log.i("CmtBtGattMock", "handleMessage: " + state.name() + "->" + ConnectionState.CONNECTED.name());
                            state = ConnectionState.CONNECTED;
                        } else {
                            Log.w("CmtBtGattMock", "handleMessage: received connect_done but not in CONNECTING state, current state is: " + state.name());
                            // A repeated connect done arriving while already CONNECTED is dropped
                            // here, so port is not overwritten.
                            return;
                        }
                    }
                    onConnectDone(data);
                    break;

                case 1002: // discover done
                    // A discover done that arrives after disconnect() has set DISCONNECTED is
                    // dropped, so the service list and handle map that disconnect emptied stay
                    // empty.
                    synchronized (stateLock) {
                        if (state == ConnectionState.CONNECTED) {
                            // do nothing here
                        } else {
                            Log.w("CmtBtGattMock", "handleMessage: received discover_done but not in CONNECTED state, current state is: " + state.name());
                            return;
                        }
                    }
                    onDiscoverDone(data);
                    break;

                case 1006: // read done
                    // Read, write, notify and indicate results all follow the same rule: they are
                    // dropped unless the state is CONNECTED when they are dequeued.
                    synchronized (stateLock) {
                        if (state == ConnectionState.CONNECTED) {
                            // do nothing here
                        } else {
                            Log.w("CmtBtGattMock", "handleMessage: received READ_DONE but not in CONNECTED state, current state is: " + state.name());
                            return;
                        }
                    }
                    onReadDone(data);
                    break;

                case 1007: // write done
                    synchronized (stateLock) {
                        if (state == ConnectionState.CONNECTED) {
                            // do nothing here
                        } else {
                            Log.w("CmtBtGattMock", "handleMessage: received WRITE_DONE but not in CONNECTED state, current state is: " + state.name());
                            return;
                        }
                    }
                    onWriteDone(data);
                    break;

                case 1009: // notify
                    synchronized (stateLock) {
                        if (state == ConnectionState.CONNECTED) {
                            // do nothing here
                        } else {
                            Log.w("CmtBtGattMock", "handleMessage: received NOTIFY but not in CONNECTED state, current state is: " + state.name());
                            return;
                        }
                    }
                    onNotify(data);
                    break;

                case 1010: // indicate
                    synchronized (stateLock) {
                        if (state == ConnectionState.CONNECTED) {

                        } else {
                            Log.w("CmtBtGattMock", "handleMessage: received INDICATE but not in CONNECTED state, current state is: " + state.name());
                            return;
                        }
                    }
                    onIndicate(data);
                    break;

                // A disconnect started by the remote is accepted only from CONNECTED. resetState
                // clears the discovered services, the handle map and registeredHandles.
                case 1003: // disconnect
                    synchronized (stateLock) {
                        if (state == ConnectionState.CONNECTED) {
                            Log.i("CmtBtGattMock", "handleMessage: " + state.name() + "->" + ConnectionState.DISCONNECTED.name());
                            state = ConnectionState.DISCONNECTED;
                        } else {
                            Log.w("CmtBtGattMock", "handleMessage: received disconnect but not in CONNECTED state, current state is: " + state.name());
                            return;
                        }
                    }
                    resetState();
                    break;

                case 1008: // command done
                    // Only logged: no callback is made and the state is unchanged.
                    Log.i("CmtBtGattMock", "handleMessage: received COMMAND_DONE, current state is: " + state.name()
                            + ", command response status is: " + BtJSONUtil.getStatusFromJson(data));
                    break;

                case 1004: // keepalive
                    // An incoming keepalive is answered with one of our own; the keepalive check
                    // was already pushed back in onJSONReceived.
                    synchronized (stateLock) {
                        if (state != ConnectionState.CONNECTED) {
                            Log.w("CmtBtGattMock", "handleMessage: sending keepalive but not in CONNECTED state, current state is: " + state.name());
                            return;
                        }
                    }
                    sendKeepAlive();
                    break;

                case 1005: // keepalive check
                    // only fires when no message arrived for 10 seconds, since onJSONReceived
                    // reschedules it on every message; disconnect and fire a disconnected action
                    Log.w("CmtBtGattMock", "handleMessage: KEEPALIVE_CHECK: we haven't received message for more than 10 seconds");
                    // disconnect() does nothing but log unless the state is CONNECTED, so a silent
                    // peer while CONNECTING leaves the state as it is.
                    disconnect();
                    break;

                default:
                    Log.w("CmtBtGattMock", "handleMessage: received unrecognized message type.");
            }
        }
    }

    /**
     * CLOSED is only left through setState; connect() accepts only DISCONNECTED.
     */
    enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, CLOSED
    }

    public final CmtBluetoothDevice device;
    public final CmtBluetoothGattCallback callback;
    public GattSocketHandler socketHandler;

    public GattHandler handler;
    public BtShimSocketConnection socket;

    /**
     * Filled by onDiscoverDone and replaced with an empty list by disconnect and resetState;
     * getService and getCharacteristicByHandle iterate it.
     */
    public List<BluetoothGattService> mServices;

    /**
     * Keys are characteristic UUIDs as UUID.toString() strings, values are the remote handles; it
     * comes from the discover done message, so it is empty until discovery completes.
     */
    public Map<String, Integer> mHandleMap;
    /**
     * Handles enabled through setCharacteristicNotification; onNotify and onIndicate drop events
     * for any handle not in this set.
     */
    public Set<Integer> registeredHandles;
    public final Object handleLock = new Object();
    /**
     * Stays at the int default of 0 until connect done supplies it, and is sent with every request
     * after connect.
     */
    public int port;

    // connection state lock
    public final Object stateLock = new Object();
    public ConnectionState state;

    /**
     * The handler thread is started before connectSocket and connect, because socketHandler posts
     * to handler as soon as messages arrive. connect() sends its request at once, so this
     * constructor returns with state CONNECTING.
     */
    public CmtBluetoothGattMock(Context c, boolean autoConnect, CmtBluetoothGattCallback callback,
                         CmtBluetoothDevice device) {
        this.callback = callback;
        this.device = device;
        socketHandler = new GattSocketHandler();
        mServices = new ArrayList<>();
        mHandleMap = new HashMap<>();
        registeredHandles = new HashSet<>();

        state = ConnectionState.DISCONNECTED;

        HandlerThread thread = new HandlerThread("CmtBluetoothGattMockHandler");
        thread.start();
        handler = new GattHandler(thread.getLooper());

        connectSocket();
        connect();
    }

    /**
     * Builds a CmtBluetoothDeviceMock and a socket but calls neither socket.connect nor connect(),
     * so nothing is sent and the state stays DISCONNECTED until the caller drives it, for example
     * through setState or getGattSocketHandler.
     */
    public CmtBluetoothGattMock(CmtBluetoothGattCallback callback) {
        this.callback = callback;
        device = new CmtBluetoothDeviceMock("aaaa");
        socketHandler = new GattSocketHandler();
        mServices = new ArrayList<>();
        mHandleMap = new HashMap<>();
        registeredHandles = new HashSet<>();
        socket = new BtShimSocketConnection("10.0.2.2", 9090, socketHandler);

        state = ConnectionState.DISCONNECTED;

        HandlerThread thread = new HandlerThread("CmtBluetoothGattMockHandler");
        thread.start();
        handler = new GattHandler(thread.getLooper());
    }

    /**
     * Replaces socket each time it runs, and must run before connect(), which sends through it.
     */
    private void connectSocket() {
        socket = new BtShimSocketConnection("10.0.2.2", 9090, socketHandler);
        socket.connect();
    }

    /**
     * Always reports GATT_SUCCESS; the reply's status is not read here.
     */
    private void onConnectDone(JsonObject msg) {
        port = BtJSONUtil.getPPortFromJson(msg);
        callback.onConnectionStateChange(this, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
    }

    /**
     * Both collections are replaced together from the same message, so handle lookups match the
     * new service list; a status of 0 equals GATT_SUCCESS.
     */
    private void onDiscoverDone(JsonObject msg) {
        mServices = BtJSONUtil.getServicesListFromJson(msg);
        mHandleMap = BtJSONUtil.getHandleMapFromJson(msg);

        callback.onServicesDiscovered(CmtBluetoothGattMock.this, 0);
    }

    /**
     * The value is set on the characteristic object held in mServices, found by handle, which may
     * be a different instance from the one passed to readCharacteristic; the callback receives the
     * mServices instance with status 0.
     */
    private void onReadDone(JsonObject msg) {
        int handle = BtJSONUtil.getHandleFromJson(msg);
        byte[] payload = BtJSONUtil.getDataFromJson(msg);
        BluetoothGattCharacteristic c = getCharacteristicByHandle(handle);
        if (c == null) {
            Log.w("CmtBtGattMock", "onReadDone: cannot find characteristic by handle");
            return;
        }
        if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            Log.w("CmtBtGattMock", "onReadDone: characteristic " + c.getUuid().toString() + " doesn't have READ property");
            return;
        }
        c.setValue(payload);

        callback.onCharacteristicRead(CmtBluetoothGattMock.this, c, 0);
    }

    /**
     * Unlike onReadDone, passes the status from the reply straight to the callback; a reply for a
     * characteristic without PROPERTY_WRITE is dropped.
     */
    private void onWriteDone(JsonObject msg) {
        int handle = BtJSONUtil.getHandleFromJson(msg);
        int status = BtJSONUtil.getStatusFromJson(msg);
        BluetoothGattCharacteristic c = getCharacteristicByHandle(handle);

        if (c == null) {
            Log.w("CmtBtGattMock", "onWriteDone: cannot find characteristic by handle");
            return;
        }
        if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
            Log.w("CmtBtGattMock", "onWriteDone: characteristic " + c.getUuid().toString() + " doesn't have WRITE property");
            return;
        }

        callback.onCharacteristicWrite(CmtBluetoothGattMock.this, c, status);
    }

    /**
     * Three checks run in order: the handle is registered, it resolves to a characteristic, and
     * that characteristic has NOTIFY. If any check fails, the event is dropped after a log line.
     */
    private void onNotify(JsonObject msg) {
        int handle = BtJSONUtil.getHandleFromJson(msg);
        synchronized (handleLock) {
            if (!registeredHandles.contains(handle)) {
                Log.w("CmtBtGattMock", "onNotify: cannot find registered handle: " + handle);
                return;
            }
        }
        byte[] payload = BtJSONUtil.getDataFromJson(msg);

        BluetoothGattCharacteristic c = getCharacteristicByHandle(handle);
        if (c == null) {
            Log.w("CmtBtGattMock", "onNotify: cannot find characteristic by handle");
            return;
        }
        if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            Log.w("CmtBtGattMock", "onNotify: characteristic with handle " + handle + " doesn't have property NOTIFY");
            return;
        }
        c.setValue(payload);
        callback.onCharacteristicChanged(CmtBluetoothGattMock.this, c);
    }

    /**
     * Same checks as onNotify but for INDICATE; after them, an indicate-done acknowledgement is
     * sent back before the callback runs.
     */
    private void onIndicate(JsonObject msg) {
        int handle = BtJSONUtil.getHandleFromJson(msg);
        synchronized (handleLock) {
            if (!registeredHandles.contains(handle)) {
                Log.w("CmtBtGattMock", "onIndicate: cannot find registered handle: " + handle);
                return;
            }
        }

        byte[] payload = BtJSONUtil.getDataFromJson(msg);

        BluetoothGattCharacteristic c = getCharacteristicByHandle(handle);
        if (c == null) {
            Log.w("CmtBtGattMock", "onIndicate: cannot find characteristic by handle");
            return;
        }
        if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
            Log.w("CmtBtGattMock", "onIndicate: characteristic with handle " + handle + " doesn't have property INDICATE");
            return;
        }
        c.setValue(payload);
        String msgStr = BtJSONUtil.getIndicateDoneJsonString(device.getAddress(),
                CmtBluetoothProvider.LOCAL_MAC_ADDRESS, port, 1001, handle);
        socket.sendMessage(msgStr);
        callback.onCharacteristicChanged(CmtBluetoothGattMock.this, c);
    }

    private void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        callback.onCharacteristicWrite(CmtBluetoothGattMock.this, characteristic, 0);
    }

    // return the actual characteristic with given handle
    private BluetoothGattCharacteristic getCharacteristicByHandle(int handle) {
        // Linear scan: with mHandleMap holding {"uuidA" -> 5}, handle 5 returns the first
        // characteristic in service order whose UUID string is uuidA, while handle 6 falls through
        // and returns null.
        for (BluetoothGattService service : mServices) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                String uuid = c.getUuid().toString();
                if (mHandleMap.containsKey(uuid)) {
                    // Unboxing is safe here because containsKey was checked just above.
                    int h2 = mHandleMap.get(uuid);
                    if (h2 == handle) {
                        return c;
                    }
                }
            }
        }

        Log.w("CmtBtGattMock", "getCharacteristicByHandle: could not find characteristic with given handle");
        return null;
    }

    /**
     * Posted by disconnect() so that this callback runs on the handler thread like all the others.
     */
    private void notifyDisconnected() {
        callback.onConnectionStateChange(this, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
    }

    // maps a socket message type to the handler's message code, -1 if unsupported
    private int mapMessageType(BtMessageType msgType) {
        int what;
        // The codes only have to match the cases in handleMessage; for example READ_DONE maps to
        // 1006, which handleMessage routes to onReadDone.
        switch (msgType) {
            case CONNECT_DONE:
                what = 1001;
                break;

            case DISCOVER_DONE:
                what = 1002;
                break;

            case DISCONNECT:
                what = 1003;
                break;

            case KEEPALIVE:
                what = 1004;
                break;

            case WRITE_DONE:
                what = 1007;
                break;

            case READ_DONE:
                what = 1006;
                break;

            case NOTIFY:
                what = 1009;
                break;

            case INDICATE:
                what = 1010;
                break;

            case COMMAND_DONE:
                what = 1008;
                break;

            default:
                what = -1;
        }

        return what;
    }

    private void resetState() {
        // Runs on the handler thread, so this callback is invoked directly rather than posted.
        // Replaced, not cleared, because getService and the request methods read them from other
        // threads.
        mServices = new ArrayList<>();
        mHandleMap = new HashMap<>();
        synchronized (handleLock) {
            registeredHandles.clear();
        }
        // The disconnect message itself rescheduled 1005 in onJSONReceived; removing it here keeps
        // the keepalive check from firing after the link is already down.
        handler.removeMessages(1005);
        callback.onConnectionStateChange(this, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
    }

    @Override
    public void close() {
        // CLOSED is set from any state and is not DISCONNECTED, so connect() refuses afterwards.
        // The socket is kept: a handler message already past its state check gets false from
        // sendMessage instead of a NullPointerException. Errors from disconnect reach the caller.
        synchronized (stateLock) {
            if (state == ConnectionState.CLOSED) {
                return;
            }
            Log.i("CmtBtGattMock", "close: " + state.name() + "->" + ConnectionState.CLOSED.name());
            state = ConnectionState.CLOSED;
        }
        // quitSafely lets messages that are already due finish but drops delayed ones, so a
        // pending keepalive check never runs; later posts to handler are not delivered.
        handler.getLooper().quitSafely();
        socket.disconnect();
    }

    @Override
    public CmtBluetoothDevice getDevice() {
        return device;
    }

    public Handler getHandler() {
        return handler;
    }

    public GattSocketHandler getGattSocketHandler() {
        return socketHandler;
    }

    /**
     * Returning true only means the request was sent. The CONNECTED state and the
     * onConnectionStateChange callback follow when connect done arrives. The request carries no
     * port because none is known yet.
     */
    @Override
    public boolean connect() {
        synchronized (stateLock) {
            if (state == ConnectionState.DISCONNECTED) {
                Log.i("CmtBtGattMock", "connect: " + state.name() + "->" + ConnectionState.CONNECTING.name());
                state = ConnectionState.CONNECTING;
            } else {
                Log.w("CmtBtGattMock", "connect: not in state DISCONNECTED, current is: " + state.name());
                return false;
            }
        }

        String msg = BtJSONUtil.getConnectRequestJsonString(device.getAddress(),
                CmtBluetoothProvider.LOCAL_MAC_ADDRESS, 1001);
        socket.sendMessage(msg);
        return true;
    }

    @Override
    public void disconnect() {
        // Done before the state check, so even a call that is refused cancels the pending
        // keepalive check.
        handler.removeMessages(1005);
        synchronized (stateLock) {
            if (state == ConnectionState.CONNECTED) {
                Log.i("CmtBtGattMock", "disconnect: " + state.name() + "->" + ConnectionState.DISCONNECTED.name());
                state = ConnectionState.DISCONNECTED;
            } else {
                Log.w("CmtBtGattMock", "disconnect: not in state CONNECTED, current is: " + state.name());
                return;
            }
        }
        // The collections are emptied and the callback is posted without waiting for the remote
        // side. Read, write and notify replies still in flight are then dropped by the CONNECTED
        // checks in handleMessage.
        mServices = new ArrayList<>();
        mHandleMap = new HashMap<>();
        synchronized (handleLock) {
            registeredHandles.clear();
        }

        handler.post(this::notifyDisconnected);
        String msg = BtJSONUtil.getDisconnectJsonString(device.getAddress(),
                CmtBluetoothProvider.LOCAL_MAC_ADDRESS, port, 1001);
        socket.sendMessage(msg);
    }

    @Override
    public boolean discoverServices() {
        // Returning true only means the request was sent; the services arrive through
        // onServicesDiscovered once discover done is handled.
        synchronized (stateLock) {
            if (state != ConnectionState.CONNECTED) {
                Log.w("CmtBtGattMock", "discoverServices: not in state CONNECTED, current is: " + state.name());
                return false;
            }
        }
        String msg = BtJSONUtil.getDiscoverServicesRequestJsonString(device.getAddress(),
                CmtBluetoothProvider.LOCAL_MAC_ADDRESS, port, 1001);
        socket.sendMessage(msg);
        return true;
    }

    @Override
    public BluetoothGattService getService(UUID uuid) {
        // Returns the first service with that UUID, or null when none matches, which includes any
        // time before discovery and after a disconnect.
        for (BluetoothGattService service : mServices) {
            if (uuid.equals(service.getUuid())) {
                return service;
            }
        }
        return null;
    }

    @Override
    public boolean requestConnectionPriority(int connectionPriority) {
        // Connection priority is not supported; every call returns false and nothing is sent.
        return false;
    }

    @Override
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Checks run in order: the state is CONNECTED, the UUID is in the handle map (so
        // discoverServices must have finished), and the READ property is set. Any failure returns
        // false without sending.
        synchronized (stateLock) {
            if (state == ConnectionState.CONNECTED) {
                // do nothing here
            } else {
                Log.w("CmtBtGattMock", "readCharacteristic: not in state CONNECTED, current is: " + state.name());
                return false;
            }
        }
        String uuid = characteristic.getUuid().toString();
        if (!mHandleMap.containsKey(uuid)) {
            Log.w("CmtBtGattMock", "readCharacteristic: no such char in discovered services");
            return false;
        }
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            Log.w("CmtBtGattMock", "readCharacteristic: characteristic " + uuid + " doesn't have READ property");
            return false;
        }

        // The request names the characteristic only by this handle, which onReadDone uses to find
        // it again when the reply arrives.
        int handle = mHandleMap.get(uuid);

        String msg = BtJSONUtil.getReadRequestJson(device.getAddress(),
                CmtBluetoothProvider.LOCAL_MAC_ADDRESS, port, 1001, handle);
        socket.sendMessage(msg);
        return true;
    }

    @Override
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        synchronized (stateLock) {
            if (state == ConnectionState.CONNECTED) {
                // do nothing here
            } else {
                Log.w("CmtBtGattMock", "writeCharacteristic: not in state CONNECTED, current is: " + state.name());
                return false;
            }
        }
        // Either write property is accepted here, though onWriteDone only reports replies for
        // characteristics that have PROPERTY_WRITE.
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
            Log.w("CmtBtGattMock", "writeCharacteristic: characteristic " + characteristic.getUuid().toString() + " doesn't have WRITE or WRITE_NO_RESPONSE property");
            return false;
        }
        String uuid = characteristic.getUuid().toString();
        if (!mHandleMap.containsKey(uuid)) {
            Log.w("CmtBtGattMock", "writeCharacteristic: no such char in discovered services");
            return false;
        }

        int handle = mHandleMap.get(uuid);

        int writeType = characteristic.getWriteType();
        // Only WRITE_TYPE_DEFAULT asks the remote side to confirm; every other write type is sent
        // with withResponse false.
        boolean withResponse = writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        String msg = BtJSONUtil.getWriteRequestJson(device.getAddress(), CmtBluetoothProvider.LOCAL_MAC_ADDRESS,
                port, 1001, handle, withResponse);
        socket.sendMessage(msg);
        if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            // no write done message is awaited for this write type, so report success right away
            handler.post(() -> callback.onCharacteristicWrite(CmtBluetoothGattMock.this, characteristic, 0));
        }
        return true;
    }

    @Override
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Unlike the other request methods, this has no state check; it only needs the UUID to be
        // in the handle map from discovery.
        String uuid = characteristic.getUuid().toString();
        if (!mHandleMap.containsKey(uuid)) {
            Log.w("CmtBtGattMock", "setCharacteristicNotification: no such char in discovered services");
            return false;
        }
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            // Registration is local only: no message is sent to the remote side. Because
            // registeredHandles is a set, enabling twice is harmless and one disable clears it.
            synchronized (handleLock) {
                if (enable) {
                    registeredHandles.add(mHandleMap.get(uuid));
                } else {
                    registeredHandles.remove(mHandleMap.get(uuid));
                }
            }
        } else {
            Log.w("CmtBtGattMock", "setCharacteristicNotification: characteristic with handle " + mHandleMap.get(uuid)
                    + " doesn't have property INDICATE or NOTIFY");
            return false;
        }

        return true;
    }

    /**
     * Sets any state directly, skipping the transition checks, socket messages and callbacks that
     * the other methods perform.
     */
    public void setState(ConnectionState state) {
        synchronized (stateLock) {
            this.state = state;
        }
    }
}
