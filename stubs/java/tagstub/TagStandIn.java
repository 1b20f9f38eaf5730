// Stand-in for the BLE tag (a device these machines lack): it plays the tag's GATT side, as the
// app's tag protocol (VehicleTagLinker, TagAuthorizer, TagSynchronousAccess, TagCrypto) expects,
// behind the platform's BluetoothGatt. A test hands it the app's GATT callback (attach) and offers
// its services and advertisement through the Bluetooth fakes of the test runner. It also plays the
// connected tag of TagConnectionManager: status and trip log over the log stream (TagLogTransfer)
// and firmware updates (OtaFirmwareUpdater).
package tagstub;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Tag state: a 16-byte challenge and flags (1 authorization required, 2 not activated, 4 connection
 * authorized), read together from the auth characteristic. Commands:
 * auth characteristic: 0x01 + AES-CMAC(key, challenge) authorizes; 0x02 + key[0..7] and
 * 0x03 + key[8..15] install a session key (the two authorize_tag instructions);
 * stream control: 0x10 + challenge activates (the set_vehicle_tag_v2 instruction; 0x10 alone is a
 * keep-alive), 0x13 blinks, 0x14 beeps, 0x01 starts a log transfer (stream 1 trip log, 2 status).
 * Once authorization is required, writes other than to auth come encrypted with the session key
 * (AES keystream over challenge ^ uuid ^ counter) and, once authorized, signed; 20-byte
 * notifications then go out encrypted. OTA control: 1 prepare, 2 length, 8 chunk CRC, 3 verify.
 */
public class TagStandIn {
    public static final UUID SERVICE = UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95");
    public static final UUID STREAM_CONTROL = UUID.fromString("ee7d7e1d-bdfc-4c66-8585-08cdd327bd1c");
    public static final UUID AUTH = UUID.fromString("9736cbd5-3f0c-476b-8a39-ed0c72885bce");
    public static final UUID ACCEL = UUID.fromString("a5bc4b30-0d1e-4ab7-9c66-7c6e76398972");
    public static final UUID LOG_STREAM = UUID.fromString("8ac32d3f-5cb9-4d44-bec2-ee689169f626");
    public static final UUID OTA_SERVICE = UUID.fromString("9e5d1e47-5c13-43a0-8635-82ad38a1386f");
    public static final UUID OTA_CONTROL = UUID.fromString("e3dd50bf-f7a7-4e99-838e-570a086c666b");

    public final String mac;
    public final BluetoothGattService service;
    public final BluetoothGattCharacteristic streamControl;
    public final BluetoothGattCharacteristic auth;
    public final BluetoothGattCharacteristic logStream;
    public final BluetoothGattService otaService;
    public final BluetoothGattCharacteristic otaControl;
    /** Commands the tag carried out, e.g. "blink", "activate", "key", "authorized". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private final SecureRandom random = new SecureRandom();
    private byte[] challenge = new byte[16];
    private int flags = 2;
    private byte[] key;
    private final byte[] newKey = new byte[16];
    private final int[] counters = new int[2];
    /** Trip count, trip log (stream 1) and where the last trip starts in it; firmware version and image. */
    public int tripCount = 1;
    public int connections;
    public byte[] tripLog = new byte[0];
    public int startOfLastTrip;
    public byte[] firmwareVersion = {1, 0, 0};
    public volatile byte[] firmware;
    /** Highest trip-log byte sent to the phone. */
    public volatile long tripLogSent;
    private int connectionNonce;
    private volatile BluetoothGatt link;
    private volatile BluetoothGattCallback app;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tag-radio");
        t.setDaemon(true);
        return t;
    });
    private Runnable pending;
    private byte[] image;
    private final java.io.ByteArrayOutputStream group = new java.io.ByteArrayOutputStream();

    public TagStandIn(String mac) {
        this.mac = mac;
        random.nextBytes(challenge);
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        streamControl = new BluetoothGattCharacteristic(STREAM_CONTROL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        auth = new BluetoothGattCharacteristic(AUTH, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        logStream = new BluetoothGattCharacteristic(LOG_STREAM, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(streamControl);
        service.addCharacteristic(auth);
        service.addCharacteristic(logStream);
        service.addCharacteristic(new BluetoothGattCharacteristic(ACCEL, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        otaService = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        otaControl = new BluetoothGattCharacteristic(OTA_CONTROL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        otaService.addCharacteristic(otaControl);
        for (int i = 0; i < 4; i++) {
            otaService.addCharacteristic(new BluetoothGattCharacteristic(
                    UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe3" + (6 + i)),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        publish();
    }

    /** A tag already linked and keyed (as after a link), which asks for authorization on connect. */
    public synchronized void keyed(byte[] sessionKey) {
        key = sessionKey.clone();
        flags = 1;
        publish();
    }

    public synchronized boolean isActivated() {
        return (flags & 2) == 0;
    }

    public synchronized boolean isAuthorized() {
        return (flags & 4) != 0;
    }

    /** iBeacon-style advertisement: the tag UUID at bytes 9..24, its last byte 0x96 while it can be activated over GATT, 0x01 once activated. */
    public byte[] advertisement() {
        return beacon(new byte[]{0x34, 0x00, 0x00, 0x5A, 0x1E, 0x47, 0x0B, (byte) 0x9C, 0x42, 0x6D, (byte) 0xA1, 0x3F,
                0x77, (byte) 0xD0, 0x18, (byte) (isActivated() ? 0x01 : 0x96)});
    }

    /** The stolen-vehicle beacon: state 0xC1 active, 0xC2 parked, 0xC3 inactive. */
    public byte[] svrAdvertisement(int state) {
        return beacon(new byte[]{0x53, (byte) 0xE3, (byte) state, 0x5A, 0x1E, 0x47, 0x0B, (byte) 0x9C, 0x42, 0x6D,
                (byte) 0xA1, 0x3F, 0x77, (byte) 0xD0, 0x18, 0x03});
    }

    private static byte[] beacon(byte[] uuid) {
        byte[] rec = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, rec, 0, head.length);
        System.arraycopy(uuid, 0, rec, 9, 16);
        rec[29] = (byte) 0xC5;
        return rec;
    }

    /** The callback to give the GATT connection instead of the app's one: writes reach the tag first. */
    public BluetoothGattCallback attach(final BluetoothGattCallback app) {
        synchronized (this) {
            // a new connection: not yet authorized, fresh counters and connection nonce
            this.app = app;
            flags &= ~4;
            counters[0] = counters[1] = 0;
            connections++;
            connectionNonce = random.nextInt();
            publish();
        }
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                link = gatt;
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(gatt, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                boolean ok = receive(c.getUuid(), c.getValue());
                publish();
                app.onCharacteristicWrite(gatt, c, ok ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE);
                Runnable answer;
                synchronized (TagStandIn.this) {
                    answer = pending;
                    pending = null;
                }
                if (answer != null) {
                    radio.execute(answer);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(gatt, c);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(gatt, d, status);
            }
        };
    }

    /** Sends a notification on a characteristic, as the tag does for status and log data. */
    public void notify(BluetoothGatt gatt, BluetoothGattCallback callback, BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        callback.onCharacteristicChanged(gatt, c);
    }

    private synchronized boolean receive(UUID uuid, byte[] v) {
        if (v == null || v.length == 0) {
            return false;
        }
        if (AUTH.equals(uuid)) {
            switch (v[0]) {
                case 0x01:
                    if (key != null && v.length >= 17 && Arrays.equals(Arrays.copyOfRange(v, 1, 17), cmac(key, challenge))) {
                        flags |= 4;
                        events.add("authorized");
                        return true;
                    }
                    return false;
                case 0x02:
                case 0x03:
                    if (v.length < 9) {
                        return false;
                    }
                    System.arraycopy(v, 1, newKey, v[0] == 0x02 ? 0 : 8, 8);
                    if (v[0] == 0x03) {
                        key = newKey.clone();
                        events.add("key");
                    }
                    return true;
                default:
                    return false;
            }
        }
        if (uuid.toString().startsWith("92e86c7a")) {
            // OTA image chunks come unencrypted; they count once their group's CRC checks out
            group.write(v, 0, v.length);
            return image != null;
        }
        if ((flags & 1) != 0) {
            v = decrypt(uuid, v);
            if (v == null) {
                return false;
            }
            if ((flags & 4) != 0 && !signed(v)) {
                return false;
            }
        }
        if (OTA_CONTROL.equals(uuid)) {
            return ota(v);
        }
        if (!STREAM_CONTROL.equals(uuid)) {
            return false;
        }
        switch (v[0]) {
            case 0x01:
                if (v.length < 14) {
                    return false;
                }
                transfer(v);
                return true;
            case 0x10:
                if (v.length < 17 || !Arrays.equals(Arrays.copyOfRange(v, 1, 17), challenge)) {
                    events.add("keepalive");
                    return true;
                }
                flags = 1;
                counters[0] = 0;
                events.add("activate");
                return true;
            case 0x13:
                events.add("blink");
                return true;
            case 0x14:
                events.add("beep");
                return true;
            default:
                events.add("command " + (v[0] & 255));
                return true;
        }
    }

    /** The auth characteristic's value: challenge, then the flags. */
    private synchronized void publish() {
        byte[] value = Arrays.copyOf(challenge, 17);
        value[16] = (byte) flags;
        auth.setValue(value);
    }

    private byte[] decrypt(UUID uuid, byte[] v) {
        if (key == null || v.length != 20) {
            return null;
        }
        byte[] base = new byte[16];
        byte[] u = uuidBytes(uuid);
        for (int i = 0; i < 16; i++) {
            base[i] = (byte) (challenge[i] ^ u[i]);
        }
        int slot = STREAM_CONTROL.equals(uuid) ? 0 : 1;
        byte[] k1 = aes(key, counterBlock(base, counters[slot]));
        byte[] k2 = aes(key, counterBlock(base, counters[slot] + 1));
        counters[slot] += 2;
        byte[] out = new byte[20];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) (v[i] ^ k1[i]);
        }
        for (int i = 0; i < 4; i++) {
            out[16 + i] = (byte) (v[16 + i] ^ k2[i]);
        }
        return out;
    }

    /** Log transfer [1, stream, offset(8), count(2), nonce(2)]: header, data packets, CRC trailer. */
    private void transfer(byte[] v) {
        java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(v).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        in.get();
        byte stream = in.get();
        long offset = in.getLong();
        int count = in.getShort() & 0xFFFF;
        short nonce = in.getShort();
        byte[] log = stream == 2 ? status() : stream == 1 ? tripLog : new byte[0];
        int from = (int) Math.min(offset, log.length);
        byte[] data = Arrays.copyOfRange(log, from, Math.min(log.length, from + count));
        if (stream == 1) {
            tripLogSent = Math.max(tripLogSent, from + data.length);
        }
        final List<byte[]> packets = new ArrayList<>();
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(20).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.putShort((short) -1).put(stream).putLong(from).putShort((short) data.length).putShort(nonce)
                .putInt(log.length - from - data.length).put((byte) (from == 0 ? 1 : 0));
        packets.add(h.array());
        short seq = 0;
        for (int i = 0; i < data.length; i += 18, seq++) {
            int n = Math.min(18, data.length - i);
            byte[] p = new byte[2 + n];
            p[0] = (byte) seq;
            p[1] = (byte) (seq >> 8);
            System.arraycopy(data, i, p, 2, n);
            packets.add(p);
        }
        CRC32 crc = new CRC32();
        for (byte[] p : packets) {
            crc.update(p);
        }
        java.nio.ByteBuffer t = java.nio.ByteBuffer.allocate(20).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        t.putShort(seq).putInt((int) crc.getValue()).putInt(connectionNonce);
        packets.add(t.array());
        pending = () -> {
            for (byte[] p : packets) {
                send(logStream, p);
            }
        };
    }

    /** The status block: MAC (last byte first), hardware and firmware versions, counters, log positions. */
    private byte[] status() {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(72).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        String[] parts = mac.split(":");
        for (int i = 5; i >= 0; i--) {
            b.put((byte) Integer.parseInt(parts[i], 16));
        }
        b.put((byte) 2).put((byte) 1).put(firmwareVersion).putInt(tripCount).putInt(connections)
                .putInt(startOfLastTrip).putInt(startOfLastTrip);
        return b.array();
    }

    /** OTA control: prepare, length, a CRC per group of chunks, and the whole image's CRC to verify. */
    private boolean ota(byte[] v) {
        byte reply = 0;
        switch (v[0]) {
            case 1:
                image = new byte[0];
                group.reset();
                break;
            case 2:
                if (image == null) {
                    reply = 2;
                }
                break;
            case 8: {
                byte[] chunks = group.toByteArray();
                group.reset();
                int index = java.nio.ByteBuffer.wrap(v, 2, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
                if (image == null || index * 20 != image.length) {
                    reply = 2;
                } else if (Arrays.equals(crc(chunks), Arrays.copyOfRange(v, 6, 10))) {
                    byte[] grown = Arrays.copyOf(image, image.length + chunks.length);
                    System.arraycopy(chunks, 0, grown, image.length, chunks.length);
                    image = grown;
                } else {
                    reply = 7;
                }
                break;
            }
            case 3:
                if (image == null || !Arrays.equals(crc(image), Arrays.copyOfRange(v, 1, 5))) {
                    reply = 7;
                } else {
                    firmware = image;
                    events.add("firmware");
                }
                image = null;
                break;
            default:
                reply = 1;
        }
        final byte[] answer = {reply};
        pending = () -> send(otaControl, answer);
        return true;
    }

    private static byte[] crc(byte[] data) {
        CRC32 c = new CRC32();
        c.update(data);
        long v = c.getValue();
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** A notification to the phone; 20-byte ones are encrypted once the connection is authorized. */
    private void send(BluetoothGattCharacteristic c, byte[] plain) {
        byte[] v = plain;
        synchronized (this) {
            if ((flags & 4) != 0 && v.length == 20) {
                byte[] x = new byte[16];
                for (int i = 0; i < 16; i++) {
                    x[i] = (byte) (v[i] ^ challenge[i]);
                }
                x = aes(key, x);
                byte[] p = new byte[16];
                System.arraycopy(x, 4, p, 0, 12);
                System.arraycopy(v, 16, p, 12, 4);
                for (int i = 0; i < 16; i++) {
                    p[i] ^= challenge[i];
                }
                v = new byte[20];
                System.arraycopy(x, 0, v, 0, 4);
                System.arraycopy(aes(key, p), 0, v, 4, 16);
            }
        }
        notify(link, app, c, v);
    }

    /** Signed commands: 16 bytes, then the first 4 bytes of CMAC(data | challenge[0..3] | mac). */
    private boolean signed(byte[] v) {
        byte[] m = new byte[26];
        System.arraycopy(v, 0, m, 0, 16);
        System.arraycopy(challenge, 0, m, 16, 4);
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            m[20 + i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return Arrays.equals(Arrays.copyOf(cmac(key, m), 4), Arrays.copyOfRange(v, 16, 20));
    }

    private static byte[] counterBlock(byte[] base, int counter) {
        byte[] b = base.clone();
        for (int i = 0; i < 4; i++) {
            b[i] ^= (byte) (counter >> (8 * i));
        }
        return b;
    }

    /** The UUID's 16 bytes, least significant first. */
    private static byte[] uuidBytes(UUID u) {
        byte[] b = new byte[16];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (u.getLeastSignificantBits() >> (8 * i));
            b[8 + i] = (byte) (u.getMostSignificantBits() >> (8 * i));
        }
        return b;
    }

    /** AES-CMAC (RFC 4493). */
    static byte[] cmac(byte[] k, byte[] m) {
        byte[] k1 = shift(aes(k, new byte[16]));
        byte[] k2 = shift(k1);
        int n = Math.max(1, (m.length + 15) / 16);
        boolean full = m.length > 0 && m.length % 16 == 0;
        byte[] x = new byte[16];
        for (int b = 0; b < n; b++) {
            byte[] block = new byte[16];
            int len = Math.min(16, m.length - 16 * b);
            System.arraycopy(m, 16 * b, block, 0, Math.max(0, len));
            if (b == n - 1) {
                if (!full) {
                    block[Math.max(0, len)] = (byte) 0x80;
                }
                byte[] sub = full ? k1 : k2;
                for (int i = 0; i < 16; i++) {
                    block[i] ^= sub[i];
                }
            }
            for (int i = 0; i < 16; i++) {
                x[i] ^= block[i];
            }
            x = aes(k, x);
        }
        return x;
    }

    private static byte[] shift(byte[] b) {
        byte[] r = new byte[16];
        for (int i = 0; i < 15; i++) {
            r[i] = (byte) ((b[i] << 1) | ((b[i + 1] & 255) >> 7));
        }
        r[15] = (byte) (b[15] << 1);
        if ((b[0] & 128) != 0) {
            r[15] ^= (byte) 0x87;
        }
        return r;
    }

    private static byte[] aes(byte[] k, byte[] block) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
            return c.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
