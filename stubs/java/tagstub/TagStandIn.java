// Stand-in for the BLE tag (a device these machines lack): it plays the tag's GATT side, as the
// app's tag protocol (VehicleTagLinker, TagAuthorizer, TagSynchronousAccess, TagCrypto) expects,
// behind the platform's BluetoothGatt. A test hands it the app's GATT callback (attach) and offers
// its service and advertisement through the Bluetooth fakes of the test runner.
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

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Tag state: a 16-byte challenge and flags (1 authorization required, 2 not activated, 4 connection
 * authorized), read together from the auth characteristic. Commands:
 * auth characteristic: 0x01 + AES-CMAC(key, challenge) authorizes; 0x02 + key[0..7] and
 * 0x03 + key[8..15] install a session key (the two authorize_tag instructions);
 * stream control: 0x10 + challenge activates (the set_vehicle_tag_v2 instruction), 0x13 blinks,
 * 0x14 beeps. Once authorization is required, stream-control writes come encrypted with the
 * session key (AES keystream over challenge ^ uuid ^ counter) and, once authorized, signed.
 */
public class TagStandIn {
    public static final UUID SERVICE = UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95");
    public static final UUID STREAM_CONTROL = UUID.fromString("ee7d7e1d-bdfc-4c66-8585-08cdd327bd1c");
    public static final UUID AUTH = UUID.fromString("9736cbd5-3f0c-476b-8a39-ed0c72885bce");

    public final String mac;
    public final BluetoothGattService service;
    public final BluetoothGattCharacteristic streamControl;
    public final BluetoothGattCharacteristic auth;
    /** Commands the tag carried out, e.g. "blink", "activate", "key", "authorized". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private final SecureRandom random = new SecureRandom();
    private byte[] challenge = new byte[16];
    private int flags = 2;
    private byte[] key;
    private final byte[] newKey = new byte[16];
    private int streamCounter;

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
        service.addCharacteristic(streamControl);
        service.addCharacteristic(auth);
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

    /** iBeacon-style advertisement: the tag UUID at bytes 9..24, its last byte 0x96 while it can be activated over GATT. */
    public byte[] advertisement() {
        byte[] uuid = {0x34, 0x00, 0x00, 0x5A, 0x1E, 0x47, 0x0B, (byte) 0x9C, 0x42, 0x6D, (byte) 0xA1, 0x3F, 0x77,
                (byte) 0xD0, 0x18, (byte) 0x96};
        byte[] rec = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, rec, 0, head.length);
        System.arraycopy(uuid, 0, rec, 9, 16);
        rec[29] = (byte) 0xC5;
        return rec;
    }

    /** The callback to give the GATT connection instead of the app's one: writes reach the tag first. */
    public BluetoothGattCallback attach(final BluetoothGattCallback app) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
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
        if (!STREAM_CONTROL.equals(uuid)) {
            return false;
        }
        if ((flags & 1) != 0) {
            v = decrypt(v);
            if (v == null) {
                return false;
            }
            if ((flags & 4) != 0 && !signed(v)) {
                return false;
            }
        }
        switch (v[0]) {
            case 0x10:
                if (v.length < 17 || !Arrays.equals(Arrays.copyOfRange(v, 1, 17), challenge)) {
                    return false;
                }
                flags = 1;
                streamCounter = 0;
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

    private byte[] decrypt(byte[] v) {
        if (key == null || v.length != 20) {
            return null;
        }
        byte[] base = new byte[16];
        byte[] u = uuidBytes(STREAM_CONTROL);
        for (int i = 0; i < 16; i++) {
            base[i] = (byte) (challenge[i] ^ u[i]);
        }
        byte[] k1 = aes(key, counterBlock(base, streamCounter));
        byte[] k2 = aes(key, counterBlock(base, streamCounter + 1));
        streamCounter += 2;
        byte[] out = new byte[20];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) (v[i] ^ k1[i]);
        }
        for (int i = 0; i < 4; i++) {
            out[16 + i] = (byte) (v[16 + i] ^ k2[i]);
        }
        return out;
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
