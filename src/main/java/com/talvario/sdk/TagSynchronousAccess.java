/*
 * Turns the asynchronous GATT callbacks into blocking calls for reads, writes, write-then-notify
 * exchanges and log transfers. Each blocking method records what it waits for in shared fields
 * (operationState, writeStep, pendingCharacteristic, notifyCharacteristic), starts the GATT
 * operation, then waits on responseSignal. readNotify, writeNotify and onLogNotify run on the
 * callback side: they store a status, clear the matching field and release a permit. Writes can be
 * signed and encrypted through TagCrypto, depending on WriteMode and on tagStateFlags set by
 * setChallenge. abort sets aborted and wakes any waiter; init or clearAbort clears the flag again.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothGattCharacteristic;

import com.talvario.sdk.bluetooth.CmtBluetoothGatt;
import com.talvario.sdk.internal.types.LogChunk;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.util.StringUtils;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class TagSynchronousAccess {
    private static final String TAG = "TagSynchronousAccess";
    public byte[] challenge;
    public BluetoothGattCharacteristic pendingCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public final TagCrypto sessionKeys = new TagCrypto();
    /**
     * Starts with no permits, and every blocking method drains it first, so a release left over
     * from an earlier or aborted operation cannot end a new wait.
     */
    public final Semaphore responseSignal = new Semaphore(0);

    // GATT status of the last read or write (0 on success)
    public int responseStatus;
    // status of the last notification-driven step (0 on success)
    public int logStatus;

    public boolean verboseLogging = false;

    // 0 = no operation, 1 = read pending, 2 = write pending
    public int operationState;
    // 0 = none, 2 = waiting for command notification, 3 = log transfer
    public int writeStep;
    public CmtBluetoothGatt gatt;
    public String tagAddress;
    public TagLogTransfer logTransferHandler;
    public boolean aborted = false;
    /**
     * Stays null until the first decryptPacket call, so the first packet always logs whether
     * decryption is active.
     */
    public Boolean decryptionActive = null;
    /**
     * Bit value 1 means authorization is required, 4 means the connection is authorized, and 2 set
     * means the tag is not activated.
     */
    public int tagStateFlags = 0;

    /**
     * Unencrypted skips both steps. Authenticated signs when authorized and encrypts when
     * authorization is required. ServerSigned only encrypts when required.
     */
    protected enum WriteMode {
        Unencrypted,
        Authenticated,
        ServerSigned
    }

    public synchronized void setLogTransferHandler(TagLogTransfer handler) {
        logTransferHandler = handler;
    }

    public void addSessionKey(TagSessionKey stk) {
        sessionKeys.addSessionKey(stk);
    }

    /* Compute CMAC of the challenge and send it back as command byte || cmac || padding. */
    public boolean authKey(final int type, final BluetoothGattCharacteristic cr) {
        CLog.i(TAG, null, "Attempting auth with " + (type == 0 ? "primary" : "secondary") + " session key", null);
        // Type 0 is logged as the primary key and any other value as the secondary; false means no
        // key is stored for that slot.
        if (!sessionKeys.selectSessionKey(type)) {
            CLog.i(TAG, null, "Null key", null);
            return false;
        }
        // Needs a challenge from setChallenge; the 16-byte CMAC of it is the proof sent to the
        // tag.
        byte[] cr1 = sessionKeys.computeCmac(challenge);
        byte[] authData = new byte[20];

        // build unencrypted command and send it directly
        byte[] cmd = authData;
        // Layout of the 20 bytes: byte 0 is command 1, bytes 1 to 16 hold the CMAC, and bytes 17
        // to 19 stay zero as padding.
        TagCrypto.copyBytes(16, cmd, 1, cr1, 0);
        // command byte
        cmd[0] = 1;
        // Sent with Unencrypted because no session is established yet. On failure the selected key
        // is cleared, so later signed writes will not use it.
        if (!this.write(cr, authData, WriteMode.Unencrypted)) {
            CLog.w(TAG, "Failed to write authorization command or failed to authorize", null);
            sessionKeys.clearSessionKey();
            return false;
        }
        CLog.d(TAG, "Sent session key authentication command " + StringUtils.getHex(authData));
        return true;
    }

    public synchronized void clearAbort() {
        aborted = false;
    }

    /* blocks for up to 10 seconds per wait and performs synchronous read of the characteristic value */
    public synchronized byte[] readCharacteristicAndWait(BluetoothGattCharacteristic cr) {
        responseSignal.drainPermits();

        // Armed before readCharacteristic starts, so a callback that arrives at once still matches
        // in readNotify.
        operationState = 1;
        pendingCharacteristic = cr;

        if (cr == null) {
            CLog.w(TAG, "Characteristic is null", null);
        } else if (gatt == null) {
            CLog.w(TAG, "GATT is null", null);
        } else if (gatt.readCharacteristic(cr)) {
            while (!aborted) {
                try {
                    if (responseSignal.tryAcquire(10, TimeUnit.SECONDS)) {
                        // A non-zero status does not return; the loop waits again for another
                        // permit until a timeout or an abort.
                        if (responseStatus == 0) {
                            return cr.getValue();
                        }
                        continue;
                    } else {
                        CLog.w(TAG, "Timed out in synchronous read", null);
                        break;
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop waits again unless aborted was
                    // set.
                    CLog.w(TAG, "Interrupted exception in synchronous read", null);
                }
            }
        } else {
            CLog.w(TAG, "Unable to initiate read", null);
        }

        // clean up
        operationState = 0;
        return null;
    }

    public void deauth() {
        sessionKeys.clearSessionKey();
    }

    public synchronized void init(final String addr, CmtBluetoothGatt gatt) {
        aborted = false;
        tagAddress = addr;
        this.gatt = gatt;
    }

    public boolean isTagActivated() {
        // Flags 0 count as activated; flags 2 or 3 do not.
        return (tagStateFlags & 2) != 2;
    }

    public boolean isTagAuthorizationRequired() {
        boolean b = (tagStateFlags & 1) == 1;
        CLog.v(TAG, "isTagAuthorizationRequired " + b + " state=" + tagStateFlags);
        return b;
    }

    public boolean isTagAuthorized() {
        return (tagStateFlags & 4) == 4;
    }

    public void readNotify(final BluetoothGattCharacteristic ch, int status) {
        if (aborted) {
            // While aborted, every callback releases a permit so that a blocked waiter wakes and
            // sees the flag.
            responseSignal.release();
            return;
        }
        // The characteristic is compared by reference, so only the exact object passed to the read
        // completes it.
        if (operationState == 1 &&
                pendingCharacteristic == ch) {
            responseStatus = status;
            operationState = 0;
            responseSignal.release();
        }
    }

    public void setChallenge(byte[] c, int flags) {
        challenge = c;
        if (c == null) {
            if ((flags & 1) == 0) {
                // No challenge and no auth-required bit: all state bits are cleared.
                tagStateFlags = 0;
            } else {
                CLog.e(TAG, "setChallenge: null challenge but authFlags " + flags);
                // keeps authorization marked as required
                tagStateFlags = 257;
            }
        } else {
            tagStateFlags = flags;
        }

        StringBuilder sb = new StringBuilder("Encryption flags ");
        sb.append(flags);
        sb.append(": Tag auth ");
        sb.append(isTagAuthorizationRequired() ? "required" : "not required");
        sb.append(": Connection ");
        sb.append(isTagAuthorized() ? "authorized" : "not authorized.");
        sb.append(" Challenge=");
        sb.append(challenge == null ? "null": StringUtils.getShortenedString(StringUtils.getHex(challenge)));
        CLog.i(TAG, null, sb.toString(), null);

        // The crypto object gets the same challenge, null included, that authKey later signs.
        sessionKeys.setChallenge(challenge);
    }

    public void setSessionKeys(List<TagSessionKey> sk) {
        CLog.v(TAG, "setSessionKeys " + sk + " size=" + sk.size());
        // Drops the old keys first, then adds the list from last to first; an empty list leaves no
        // keys. A null list throws at sk.size() in the log line.
        sessionKeys.reset();
        for (int i = sk.size(); --i >= 0; ) {
            sessionKeys.addSessionKey(sk.get(i));
        }
    }

    /* blocks for up to 10 seconds per wait and performs synchronous write of the characteristic value */
    public synchronized boolean write(BluetoothGattCharacteristic cr, byte[] writeData, final WriteMode mode) {
        responseSignal.drainPermits();

        operationState = 2;
        pendingCharacteristic = cr;

        if (aborted) return false;

        // The command is signed before it is encrypted, so in Authenticated mode the encrypted
        // payload contains the signed command.
        if (mode == WriteMode.Authenticated) {
            if (isTagAuthorized()) {
                CLog.v(TAG, "write: signCommandUsingSessionKey");
                writeData = sessionKeys.buildChallengeResponse(tagAddress, writeData);
            }
        }

        if (mode != WriteMode.Unencrypted) {
            if (isTagAuthorizationRequired()) {
                CLog.v(TAG, "write: encryptPacketToTag");
                writeData = sessionKeys.encryptPayload(cr, writeData);
                // A null result from encryptPayload aborts the write before anything is sent.
                if (writeData == null) {
                    CLog.w(TAG, "Failed to encrypt packet", null);
                    return false;
                }
            }
        }

        if (cr == null) {
            CLog.w(TAG, "Characteristic is null", null);
        } else if (gatt == null) {
            CLog.w(TAG, "GATT is null", null);
        } else if (!cr.setValue(writeData)) {
            CLog.w(TAG, "Unable to write characteristic locally", null);
        } else if (gatt.writeCharacteristic(cr)) {
            while (!aborted) {
                try {
                    if (responseSignal.tryAcquire(10, TimeUnit.SECONDS)) {
                        // Unlike the read, a non-zero status returns false at once instead of
                        // waiting again.
                        return (responseStatus == 0);
                    } else {
                        CLog.w(TAG, "Timed out in synchronous write", null);
                        break;
                    }
                } catch (InterruptedException e) {
                    CLog.w(TAG, "Interrupted exception in synchronous write", null);
                }
            }
        } else {
            CLog.w(TAG, "Unable to initiate write", null);
        }

        // clean up
        operationState = 0;
        return false;
    }

    public void writeNotify(final BluetoothGattCharacteristic ch, int status) {
        if (aborted) {
            responseSignal.release();
            return;
        }
        // Like readNotify, but this only completes pending writes (state 2).
        if (operationState == 2 &&
                pendingCharacteristic == ch) {
            responseStatus = status;
            operationState = 0;
            responseSignal.release();
        }
    }

    public void abort() {
        // try to kill any pending packet transfer immediately
        aborted = true;

        // 257 makes both status checks fail for any waiter woken here.
        responseStatus = 257;
        logStatus = 257;
        operationState = 0;
        writeStep = 0;
        // wake up any waiting operation
        responseSignal.release();
        responseSignal.release();

        // Clears the authorization state and all keys, so a new session needs setChallenge, key
        // setup and authKey again.
        tagStateFlags = 0;
        challenge = null;
        sessionKeys.reset();
        sessionKeys.clearSessionKey();
    }

    public void onLogNotify(final BluetoothGattCharacteristic ch) {
        if (aborted) {
            responseSignal.release();
            return;
        }
        if (notifyCharacteristic == ch) {
            // Step 3 gives each notification to the log handler; only when it reports the transfer
            // complete is the CRC checked and the waiter released.
            if (writeStep == 3) {
                if (logTransferHandler.handleNotification(ch, ch.getValue())) {
                    if (logTransferHandler.isCrcOk()) {
                        logStatus = 0;
                    } else {
                        logStatus = 257;
                    }
                    writeStep = 0;
                    responseSignal.release();
                }
            } else if (writeStep == 2) {
                logStatus = 0;
                writeStep = 0;
                responseSignal.release();
            }
        }
    }

    public void decryptPacket(final BluetoothGattCharacteristic ch) {
        boolean decryptionNowActive = false;
        if (aborted) return;

        final byte[] ciphertext = ch.getValue();
        // Only decrypts on an authorized connection; otherwise the value passes through unchanged.
        if (isTagAuthorized()) {
            decryptionNowActive = true;
            if (ciphertext.length != 20) {
                CLog.e(TAG, "decryptPacket requires 20 bytes, received " + ciphertext.length);
                // A packet of the wrong length keeps its ciphertext, and the active/inactive state
                // is not updated.
                return;
            }

            if (verboseLogging) {
                CLog.d(TAG, "notify ciphertext " + StringUtils.getHex(ciphertext) + " uuid " + ch.getUuid());
            }
            final byte[] plaintext = sessionKeys.buildResponse(ciphertext);
            if (verboseLogging) {
                CLog.d(TAG, "notify plaintext  " + StringUtils.getHex(plaintext));
            }
            // Overwrites the characteristic value in place, so later getValue calls, such as in
            // writeAndWaitForNotify, see plaintext.
            ch.setValue(plaintext);
        }

        // Logs only when the state changes, not for every packet.
        if (decryptionActive == null || decryptionNowActive != decryptionActive.booleanValue()) {
            CLog.i(TAG, null, "Packet decryption is " + (decryptionNowActive ? "" : "not ") + "active", null);
            decryptionActive = decryptionNowActive;
        }
    }

    public synchronized byte[] writeAndWaitForNotify(BluetoothGattCharacteristic c, byte[] writeData, final WriteMode mode) {
        responseSignal.drainPermits();

        // Two events must finish: writeNotify clears operationState, and onLogNotify clears
        // writeStep. They may arrive in either order.
        writeStep = 2;
        notifyCharacteristic = c;

        operationState = 2;
        pendingCharacteristic = c;

        if (aborted) return null;

        if (mode == WriteMode.Authenticated) {
            if (isTagAuthorized()) {
                CLog.v(TAG, "writeAndWait: signCommandUsingSessionKey");
                writeData = sessionKeys.buildChallengeResponse(tagAddress, writeData);
            }
        }

        if (mode != WriteMode.Unencrypted) {
            if (isTagAuthorizationRequired()) {
                CLog.v(TAG, "writeAndWait: encryptPacketToTag");
                writeData = sessionKeys.encryptPayload(c, writeData);
                if (writeData == null) {
                    CLog.w(TAG, "Failed to encrypt packet", null);
                    return null;
                }
            }
        }

        if (c == null) {
            CLog.w(TAG, "Characteristic is null", null);
        } else if (gatt == null) {
            CLog.w(TAG, "GATT is null", null);
        } else if (!c.setValue(writeData)) {
            CLog.w(TAG, "Unable to write characteristic locally", null);
        } else if (!gatt.setCharacteristicNotification(c, true)) {
            CLog.w(TAG, "Unable to subscribe to notifications", null);
        } else if (gatt.writeCharacteristic(c)) {
            while (!aborted) {
                try {
                    // wait until both the write and its notification have completed
                    while (responseSignal.tryAcquire(10, TimeUnit.SECONDS)) {
                        if ((operationState == 0) &&
                                (writeStep == 0)) {
                            // Only the notification status decides the result; the write's
                            // responseStatus is not checked here.
                            if (logStatus == 0) {
                                if (verboseLogging) {
                                    CLog.d(TAG, "write notification " + StringUtils.getHex(c.getValue()));
                                }
                                return notifyCharacteristic.getValue();
                            }
                            return null;
                        }
                    }
                    CLog.w(TAG, "Timed out in synchronous write notify", null);
                    break;
                } catch (InterruptedException e) {
                    CLog.w(TAG, "Interrupted exception in synchronous write notify", null);
                }
            }
        } else {
            CLog.w(TAG, "Unable to initiate write notify", null);
        }

        // clean up
        operationState = 0;
        writeStep = 0;
        return null;
    }

    public synchronized LogChunk transferLog(final byte type, long offset, int len, boolean download) {
        responseSignal.drainPermits();

        if (aborted) return null;

        // No GATT write is tracked here; writeStep 3 routes notifications to logTransferHandler
        // through onLogNotify.
        operationState = 0;
        writeStep = 3;
        // Needs a handler from setLogTransferHandler; with none set this line throws.
        notifyCharacteristic = logTransferHandler.getNotifyCharacteristic();

        if (!logTransferHandler.startTransfer(type, offset, len, download)) {
            CLog.w(TAG, "Failed to start log xfer", null);
            writeStep = 0;
            return null;
        }

        // Starts at 0, so a transfer whose expected sequence is still 0 after the first 20 seconds
        // is given up.
        short lastExpectedSeq = 0;

        try {
            while (true) {
                // A timeout only fails if no progress was made. Example: the expected sequence
                // moves from 0 to 12, so the wait restarts; if it is still 12 after the next 20
                // seconds, the transfer is given up.
                if (responseSignal.tryAcquire(20, TimeUnit.SECONDS)) {
                    if (logStatus == 0) {
                        return logTransferHandler.getChunk();
                    }
                    break;
                } else {
                    final short newSeq = logTransferHandler.getExpectedSeq();
                    if (newSeq == lastExpectedSeq) {
                        CLog.w(TAG, "Aborting transfer with no progress in 20 seconds. Challenge: " + StringUtils.getShortenedString(StringUtils.getHex(challenge)), null);
                        break;
                    } else {
                        CLog.d(TAG, "Transferring...");
                        lastExpectedSeq = newSeq;
                    }
                }
            }
        } catch (InterruptedException e) {
            // Unlike the other waits, an interrupt here ends the transfer instead of retrying.
            CLog.w(TAG, "Interrupted exception in synchronous read", null);
        }

        // clean up
        writeStep = 0;
        return null;
    }
}
