/*
 * Receives one chunk of a tag's data stream over two GATT characteristics. discoverCharacteristics
 * must succeed first. startTransfer then writes a request carrying a random 16-bit nonce to the
 * control characteristic. handleNotification reads the replies on the stream characteristic: a
 * header with sequence -1, data packets numbered from 0, and a closing CRC packet that produces
 * the LogChunk returned by getChunk. The instance methods are synchronized on this object, so
 * notification callbacks and callers on other threads see consistent transfer state.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.talvario.sdk.bluetooth.CmtBluetoothGatt;
import com.talvario.sdk.internal.types.LogChunk;
import com.talvario.sdk.util.MathUtil;
import com.talvario.sdk.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.UUID;

public class TagLogTransfer {
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic streamControlCharacteristic;
    public boolean transferActive;
    /**
     * Holds -1 while the header is awaited; otherwise it is the sequence number the next data or
     * CRC packet must carry.
     */
    public short expectedSeq;
    public ByteArrayOutputStream dataBuffer;
    public short transferNonce;
    public long xferOffset;
    public int xferLength;
    public int xferRemainTotal;
    /**
     * Payload bytes stored so far, not counting each packet's 2-byte sequence number. Once this
     * reaches xferLength, the next packet is read as the CRC packet.
     */
    public int receivedBytes;
    public final OtaCrc crcAccumulator;
    public LogChunk chunk;
    public boolean startOfLog;
    public boolean crcOk;
    public byte streamType;
    public final TagSynchronousAccess tagAccess;
    /**
     * A 20-byte header sets version 2 and carries a start-of-log flag; a 19-byte header sets
     * version 1.
     */
    public int version;
    public String tagMacAddress;

    public TagLogTransfer(TagSynchronousAccess tagAccess) {
        this.tagAccess = tagAccess;
        crcAccumulator = new OtaCrc();
    }

    public synchronized boolean discoverCharacteristics(CmtBluetoothGatt gatt) {
        // Lowercased with a fixed locale, so the address stored in each chunk does not depend on
        // the device language.
        tagMacAddress = gatt.getDevice().getAddress().toLowerCase(Locale.US);

        // look through list of services on this tag device
        BluetoothGattService tagService = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
        if (tagService == null) {
            CLog.e("TagLogXfer", "Can't find tag service");
            return false;
        }

        // look for the stream data characteristic
        notifyCharacteristic = tagService.getCharacteristic(UUID.fromString("8AC32D3F-5CB9-4D44-BEC2-EE689169F626"));
        if (notifyCharacteristic == null) {
            CLog.e("TagLogXfer", "Can't find tag stream characteristic");
            return false;
        }
        // Notifications are enabled before the control characteristic is checked, so they stay on
        // even if this method returns false.
        gatt.setCharacteristicNotification(notifyCharacteristic, true);

        // look for the stream control characteristic
        streamControlCharacteristic = tagService.getCharacteristic(UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C"));
        if (streamControlCharacteristic == null) {
            CLog.e("TagLogXfer", "Can't find tag stream control characteristic");
            return false;
        }

        transferActive = false;

        return true;
    }

    public synchronized short getExpectedSeq()
    {
        return expectedSeq;
    }

    public synchronized LogChunk getChunk()
    {
        return chunk;
    }

    public synchronized boolean isCrcOk()
    {
        return crcOk;
    }

    public static String streamTypeName(byte stream) {
        switch (stream) {
            default:
                return "UNKNOWN(" + stream + ")";
            case 1:
                return "TRIP_LOG";
            case 2:
                return "TAG_STATUS";
            case 8:
                return "PICTURE_GRAB";
        }
    }

    /**
     * Request layout, little-endian: command 1, stream type, 8-byte offset, 2-byte count, 2-byte
     * nonce, 14 bytes in total. For an unauthorized tag, four zero bytes follow, and then the
     * flush flag if requested. The buffer is 18 or 19 bytes either way, so on an authorized tag
     * the flush flag sits at index 14 and the trailing bytes stay zero.
     */
    public synchronized boolean startTransfer(byte stream, long offset, int count, boolean circleFlush) {
        CLog.i("TagLogXfer", null, "Starting transfer on handle " + streamTypeName(stream) + " offset " + offset + " length " + count + " keep " + circleFlush, null);
        // init state
        transferActive = false;
        crcOk = false;
        dataBuffer = new ByteArrayOutputStream();
        streamType = stream;

        // A count of 0 means 4096. The count is sent as 16 bits, so values above 65535 wrap.
        if (count == 0)
            count = 4096;

        // send command
        transferNonce = (short) MathUtil.getRandom().nextInt();
        ByteBuffer packet = ByteBuffer.allocate(circleFlush ? 19 : 18);
        packet.order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) 1);
        packet.put(streamType);
        packet.putLong(offset);
        packet.putShort((short) count);
        packet.putShort(transferNonce);
        if (! tagAccess.isTagAuthorized()) {
            packet.putInt(0);
        }
        if (circleFlush) {
            packet.put((byte)1);
        }

        // This is thrown after the state was reset, so a failed call leaves transferActive false.
        if (streamControlCharacteristic == null) {
            throw new IllegalStateException("TagStreamControl characteristic not initialized");
        }

        tagAccess.write(streamControlCharacteristic, packet.array(), TagSynchronousAccess.WriteMode.Authenticated);
        transferActive = true;

        // Makes handleNotification wait for a header. The CRC and the old chunk are cleared so
        // they don't mix with the previous transfer.
        expectedSeq = -1;

        crcAccumulator.reset();
        chunk = null;

        return true;
    }

    public synchronized BluetoothGattCharacteristic getNotifyCharacteristic() {
        if (notifyCharacteristic == null) {
            throw new IllegalStateException("TagNotify characteristic not initialized");
        } 
        else
        {
            return notifyCharacteristic;
        }
    }

    // called when we got a notification packet - return true if we're done else false
    public synchronized boolean handleNotification(BluetoothGattCharacteristic p, byte[] value) {
        // Ignores packets from other characteristics, packets with no active transfer, and packets
        // arriving before discovery.
        if (!p.equals(notifyCharacteristic) || !transferActive) {
            return false;
        }

        if (dataBuffer == null || tagMacAddress == null)
            return false;

        ByteBuffer pkt = ByteBuffer.wrap(value);
        pkt.order(ByteOrder.LITTLE_ENDIAN);

        CLog.d("TagLogXfer", StringUtils.bytesToString(value));
        if (value.length < 2) {
            CLog.w("TagLogXfer", "Datagram packet too short: " + value.length, null);
            return false;
        }

        int seq = pkt.getShort();
        CLog.d("TagLogXfer", "Got packet length " + value.length + " seq " + seq);
        // Each rejected packet returns before expectedSeq advances, so the same header or sequence
        // number is still awaited.
        if (expectedSeq == (short)-1) {
            if (seq != -1) {
                CLog.w("TagLogXfer", "Expecting header, got some other packet.", null);
                return false;
            } else if (value.length < 19) {
                CLog.w("TagLogXfer", "Expecting header, wrong length packet: " + value.length, null);
                return false;
            }
            byte stream = pkt.get();
            xferOffset = pkt.getLong();
            // Read as an unsigned 16-bit value, so lengths above 32767 stay positive.
            xferLength = pkt.getShort() & 0xFFFF;
            short nonce = pkt.getShort();
            xferRemainTotal = pkt.getInt();
            version = 1;
            startOfLog = false;
            if (value.length == 20) {
                startOfLog = pkt.get() != 0;
                version = 2;
            }
            if (stream != streamType) {
                CLog.w("TagLogXfer", "Expecting header for stream " + streamType + " got " + stream, null);
                return false;
            }
            if (nonce != transferNonce) {
                CLog.w("TagLogXfer", "Expecting header for token " + transferNonce + " got " + nonce, null);
                return false;
            }

            // The whole header, sequence bytes included, is fed to the CRC.
            crcAccumulator.update(value);
            receivedBytes = 0;
        }
        else
        {
            if (seq != expectedSeq) {
                CLog.w("TagLogXfer", "Unexpected sequence: expected " + expectedSeq + " got " + seq, null);
                return false;
            }

            // did we get a final packet?
            if (receivedBytes >= xferLength) {
                //validate the 6-byte received CRC, and also save the <int> CRC for later storage
                if (value.length < 6) {
                    CLog.w("TagLogXfer", "Expecting CRC packet got wrong size "+value.length, null);
                    return false;
                }

                // The first 4 computed CRC bytes are compared with bytes 2 to 5 of this packet. A
                // mismatch is only logged, and the chunk is still built with crcOk false. If the
                // header gave length 0, the packet with sequence 0 is already this CRC packet.
                byte[] computedCksum = crcAccumulator.getResult();

                // validate checksum
                crcOk = true;
                for (int i=0; i<4; i++) {
                    if (computedCksum[i] != value[i+2]) {
                        crcOk = false;
                    }
                }

                if (!crcOk) {
                    CLog.w("TagLogXfer", "Incorrect CRC " + StringUtils.bytesToString(value) + " computed cksum " + StringUtils.bytesToString(computedCksum), null);
                }

                chunk = new LogChunk();
                chunk.setData(dataBuffer.toByteArray());
                chunk.xferOffset = xferOffset;  // offset where this chunk started
                chunk.xferRemainTotal = xferRemainTotal;
                chunk.streamType = streamType;
                chunk.xferNonce = transferNonce;
                chunk.startOfLog = startOfLog;
                chunk.version = version;
                chunk.tagMacAddress = tagMacAddress;
                // Reads the same bytes 2 to 5 as a little-endian int, because the buffer position
                // is just past the sequence number.
                chunk.crc = pkt.getInt();
                chunk.crcOk = crcOk;

                // get connection nonce value
                if (value.length == 20) {
                    // A 20-byte closing packet also carries a 4-byte connection nonce and a
                    // 10-byte CMAC after the CRC: 2+4+4+10 bytes.
                    chunk.connectionNonce = pkt.getInt();
                    // 10 CMAC
                    byte[] cmac = new byte[10];
                    pkt.get(cmac, 0, 10);
                    chunk.setAesCmac(cmac);
                }

                // transfer complete
                transferActive = false;

                // This choice only sets the log level.
                if (xferLength == 1024 || xferLength == 2048) {
                    CLog.d("TagLogXfer", "end of xfer " + xferLength);
                } else {
                    CLog.i("TagLogXfer", null, "end of xfer " + xferLength, null);
                }

                return true;
            }
            else
            {
                // Clamps a packet that would overshoot xferLength. With xferLength 100,
                // receivedBytes 90 and a 20-byte packet, 90+18 exceeds 100, so packetLen becomes
                // 12 and only 10 payload bytes are kept. The CRC gets the same clamped length.
                int packetLen = value.length;

                // save data into the buffer

                if (packetLen + receivedBytes - 2 > xferLength)
                    packetLen = xferLength - receivedBytes + 2;

                dataBuffer.write(value, 2, packetLen - 2);
                receivedBytes += packetLen - 2;
                crcAccumulator.updateWithLength(value, packetLen);
            }
        }

        // Reached only after an accepted header or data packet; after the header, expectedSeq
        // moves from -1 to 0.
        ++expectedSeq;

        return false;
    }
}
