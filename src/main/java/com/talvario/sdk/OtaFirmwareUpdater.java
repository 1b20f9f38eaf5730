/*
 * Updates a tag's firmware over a vendor BLE GATT service. discoverCharacteristics runs first to
 * fill the control and data characteristic fields. performUpdate then splits the image into
 * 20-byte chunks, sends a prepare command, checks the image CRC against the server value, sends
 * the length, streams the chunks and ends with a verify command carrying the CRC and an optional
 * cmac. Control commands go through tagAccess.writeAndWaitForNotify, and handleResponse decodes
 * the first byte of each reply. The crc field is computed by verifyCrc and read later by
 * sendVerification, and status is shared through synchronized accessors.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.talvario.sdk.bluetooth.CmtBluetoothGatt;
import com.talvario.sdk.util.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class OtaFirmwareUpdater {

	// UUIDs for the OTA FU service (vendor specific)
	private static final UUID OTAFU_SERVICE = UUID.fromString("9e5d1e47-5c13-43a0-8635-82ad38a1386f");
	/**
	 * Receives the prepare, length, chunk CRC and verify command bytes; replies are awaited on
	 * this same characteristic.
	 */
	private static final UUID OTAFU_CONTROL = UUID.fromString("e3dd50bf-f7a7-4e99-838e-570a086c666b");
	private static final UUID OTAFU_DATA = UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe36");
	/**
	 * The three extra data characteristics are optional: discoverCharacteristics succeeds without
	 * them, and sendData uses grouped mode only when data1 was found.
	 */
	private static final UUID OTAFU_DATA1 = UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe37");
	private static final UUID OTAFU_DATA2 = UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe38");
	private static final UUID OTAFU_DATA3 = UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe39");

	private static final String TAG = "OTAFUManager";

	/**
	 * Maximum payload per data write; a 45-byte image becomes chunks of 20, 20 and 5 bytes.
	 */
	private static final int CHUNKSIZE = 20;

	/**
	 * Lookup table for toHex, indexed by a 4-bit nibble value from 0 to 15.
	 */
	public static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	// control-point commands
	private static final byte OTAFU_CMD_LENGTH = 0x02;
	private static final byte OTAFU_CMD_PREPARE = 0x01;
	private static final byte OTAFU_CMD_CHUNK_CRC = 0x08;
	private static final byte OTAFU_CMD_VERIFY = 0x03;

	public BluetoothGattCharacteristic controlCharacteristic;
	public BluetoothGattCharacteristic dataCharacteristic;
	public BluetoothGattCharacteristic data1Characteristic;
	public BluetoothGattCharacteristic data2Characteristic;
	public BluetoothGattCharacteristic data3Characteristic;

	// counters for sending chunks
	public byte[][] chunks;
	/**
	 * Set by chunkImage to the number of chunks, counting a short final one.
	 */
	public int chunkCount;
	/**
	 * Incremented by sendData for each chunk write and divided by chunkCount to get the progress
	 * percentage.
	 */
	public int chunksSent;
	/**
	 * Cleared at the start of performUpdate and on successful discovery; sendData returns false
	 * when it finds this set after a write.
	 */
	public boolean aborted;
	public String status;

	public final TagSynchronousAccess tagAccess;

	/**
	 * Image size in bytes, set by chunkImage and sent by sendLength.
	 */
	public long length = 0;
	/**
	 * Reset and filled over all chunks by verifyCrc; sendVerification sends its result, so
	 * verifyCrc must run first.
	 */
	public final OtaCrc crc=new OtaCrc();

	public OtaFirmwareUpdater(TagSynchronousAccess tagAccess) {
		this.tagAccess = tagAccess;
	}

	/**
	 * Enables notifications on the control characteristic, where the tag's replies to control
	 * commands are expected.
	 */
	private void enableNotifications(CmtBluetoothGatt gatt) {
		gatt.setCharacteristicNotification(controlCharacteristic, true);
	}

	/**
	 * Sends the image length as three little-endian bytes after the command byte; for example,
	 * length 70000 = 0x011170 gives 02 70 11 01. Returns true only for a status-0 reply, and an
	 * exception is logged and yields false.
	 */
	private boolean sendLength() {

		try {
			CLog.i(TAG, null, "Sending Length", null);
			// command byte followed by a 3-byte length
			ByteBuffer b = ByteBuffer.allocate(4);
			b.order(ByteOrder.LITTLE_ENDIAN);
			b.put(OTAFU_CMD_LENGTH);
			b.put((byte) (length & 0xFF));
			b.put((byte) ((length >> 8) & 0xFF));
			b.put((byte) ((length >> 16) & 0xFF));
			byte[] response = tagAccess.writeAndWaitForNotify(controlCharacteristic, b.array(), TagSynchronousAccess.WriteMode.Authenticated);
            return handleResponse(response);
		}
		catch (Exception e) {
			CLog.e(TAG, "Error in sendLength: " + e.getMessage());
		}

		return false;
	}

	/**
	 * One-byte prepare command; returns true only for a status-0 reply.
	 */
	private boolean sendPrepare() {

		try {
			CLog.i(TAG, null, "Sending Prepare", null);
			byte[] response = tagAccess.writeAndWaitForNotify(controlCharacteristic, new byte[]{OTAFU_CMD_PREPARE}, TagSynchronousAccess.WriteMode.Authenticated);
            return handleResponse(response);
		}
		catch (Exception e) {
			CLog.e(TAG, "Error in sendPrepare: " + e.getMessage());
		}


		return false;
	}

	/**
	 * Checks chunkCount before dividing; integer division gives, for example, 7 * 100 / 30 = 23.
	 * Synchronized like the status accessors.
	 */
	private synchronized void updateProgress() {
		if (chunkCount <= 0) return; // avoid div by 0
		int percentDone = chunksSent * 100 / chunkCount;

	}

	/**
	 * Builds a 5-byte command (command byte plus 4-byte CRC), or 13 bytes when a cmac is given.
	 * The buffer leaves exactly 8 bytes for the cmac, so a longer array makes put throw, which the
	 * catch turns into false.
	 */
	private boolean sendVerification(byte[] checksum) {

		try {
			CLog.i(TAG, null, "Sending Verification, cmac " + ((checksum != null) ? "not null" : "null"), null);
			// command, 4-byte CRC and an optional 8-byte cmac
			ByteBuffer b = ByteBuffer.allocate((checksum != null) ? (1 + Integer.SIZE / Byte.SIZE + 8) : (1 + Integer.SIZE / Byte.SIZE));
			b.put(OTAFU_CMD_VERIFY);
			b.put(crc.getResult());
			if (checksum != null) {
				b.put(checksum);
			}
			byte[] response = tagAccess.writeAndWaitForNotify(controlCharacteristic, b.array(), TagSynchronousAccess.WriteMode.Authenticated);
            boolean status = handleResponse(response);
            // On a failed reply, logs the whole command in hex together with the cmac.
            if (!status) {
				CLog.e(TAG,"CRC failure: " + StringUtils.getHex(b.array())+" cmac="+StringUtils.getHex(checksum));
			}
			return status;
		}
		catch (Exception e) {
			CLog.e(TAG, "Error in sendVerification: " + e.getMessage());
		}


		return false;
	}

	/**
	 * Turns each byte into two uppercase hex digits, high nibble first; for example, bytes 0xA5
	 * and 0x07 give "A507". The & 0xFF stops sign extension, so negative bytes still index 0 to
	 * 15.
	 */
	public static String toHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for ( int i = 0; i < bytes.length; i++ ) {
			int d = bytes[i] & 0xFF;
			out[i * 2] = hexArray[d >>> 4];
			out[i * 2 + 1] = hexArray[d & 0x0F];
		}
		String hex = new String(out);
		return hex;
	}


	/**
	 * Returns true only when the service, the control characteristic and the main data
	 * characteristic are all found; data1 to data3 may still be null afterwards. Counters and the
	 * abort flag are reset only on that success path.
	 */
	public boolean discoverCharacteristics(CmtBluetoothGatt gatt) {

		boolean success = false;

		BluetoothGattService svc = gatt.getService(OTAFU_SERVICE);

		if (svc != null) {

			success = true;
			controlCharacteristic = svc.getCharacteristic(OTAFU_CONTROL);

			if (controlCharacteristic == null) {
				success = false;
				CLog.e(TAG, "Can't find OTAFU Control characteristic");
			}
			else {

				dataCharacteristic = svc.getCharacteristic(OTAFU_DATA);

				if (dataCharacteristic == null) {
					success = false;
					CLog.e(TAG, "Can't find OTAFU Data characteristic");
				}
				else {

					data1Characteristic = svc.getCharacteristic(OTAFU_DATA1);
					data2Characteristic = svc.getCharacteristic(OTAFU_DATA2);
					data3Characteristic = svc.getCharacteristic(OTAFU_DATA3);

					chunkCount = 0;
					chunksSent = 0;
					aborted = false;
				}
			}
		}
		else {
			success = false;
			CLog.e(TAG, "Can't find OTAFU service");
		}

		return success;
	}


	/**
	 * Runs the shared crc over every chunk in order, so the result covers the whole image, and any
	 * failed update returns false. A non-null server checksum must match byte for byte, while a
	 * null one is logged and still passes.
	 */
	private boolean verifyCrc(byte[] checksum) {

		crc.reset();

		for (int i = 0; i < chunks.length; i++) {
			if (!crc.update(chunks[i])) return false;
		} // for each chunk

		if (checksum != null) {
			if (!Arrays.equals(crc.getResult(), checksum)) {
				CLog.e(TAG, "Calculated CRC does not match server CRC: " + toHex(crc.getResult()) + " " + toHex(checksum));
				return false;
			}
			else {
				CLog.v(TAG, "Calculated CRC matches server CRC.");
			}
		} else {
			CLog.e(TAG, "No CRC from server.");
		}

		return true;
	}

	/**
	 * Needs a non-empty image, which performUpdate checks with hasImage, because the final log
	 * reads chunks[chunkCount - 1]. For example, 45 bytes gives 45 / 20 = 2 with remainder 5, so
	 * chunkCount becomes 3 and the last chunk gets 5 bytes. Always returns true.
	 */
	private boolean chunkImage(byte[] image) {

		// figure out the length
		length = image.length;
		chunkCount = (int) (length / CHUNKSIZE);
		if ( length % CHUNKSIZE == 0) {
			chunks = new byte[chunkCount][CHUNKSIZE];
		}
		else {
			chunkCount += 1;
			chunks = new byte[chunkCount][CHUNKSIZE];

			// special case for last chunk
			chunks[chunkCount - 1] = new byte[(int) (length % CHUNKSIZE)];

		}

		for (int c = 0; c < chunks.length; c++) {
			for (int b = 0; b < CHUNKSIZE; b++) {

				int i = c * CHUNKSIZE + b;
				// Stops copying into the short final chunk once the image ends, so b never passes
				// that chunk's length.
				if (i >= length) break;

				chunks[c][b] = image[i];

			}
		}

		CLog.i(TAG, null, "Length="+length+" CCount="+chunkCount+" last="+chunks[chunkCount-1].length, null);

		return true;
	}

	private boolean hasImage(byte[] image) {
		return (image != null && image.length > 0);
	}

	/**
	 * Reads only the first byte. Status 0 returns true without touching status. Any other code is
	 * mapped to text, stored through setStatus with a "Response from tag OTA: " prefix, logged
	 * with the raw code, and returns false.
	 */
	private boolean handleResponse(byte[] data) {

		if (data == null || data.length <= 0) return false; // caller treats this as failure.

		String status;
		switch (data[0]) {
			case 0x0:
				status = "OK";
				break;
			case 0x01:
				status = "Unsupported command";
				break;
			case 0x02:
				status = "Illegal state";
				break;
			case 0x04:
				status = "Invalid image";
				break;
			case 0x05:
				status = "Invalid image size";
				break;
			case 0x06:
				status = "More data";
				break;
			case 0x07:
				status = "CRC failure";
				break;
			case 0x08:
				status = "Missing version stamp";
				break;
			case 0x09:
				status = "Wrong hardware version";
				break;
			case 0x0a:
				status = "Would downgrade";
				break;
			case 0x0b:
				status = "Pending image";
				break;
			default:
				status = "Unknown";
				break;
		}
		if (data[0] == 0x0) {
			CLog.i(TAG, null, "Response OK from tag OTA", null);
			return true;
		}
		status = "Response from tag OTA: " + status;

		updateProgress();
		setStatus(status);

		CLog.e(TAG, status + " (" + data[0] + ")");

		return false;

	}

	/**
	 * With data1 present, each pass writes up to three chunks to data1, data2 and data3 and then
	 * asks the tag to check that group's CRC. Without data1, every chunk goes to the main data
	 * characteristic with no CRC check. Returns true once all chunks are written, and false on
	 * abort, a failed reply or an exception.
	 */
	private boolean sendData() {

		try {
			CLog.i(TAG, null, "Sending Data", null);

			setStatus("Sending");

            // Accumulates the chunks written in grouped mode and is only logged at the end.
            final OtaCrc crcAll = new OtaCrc();

			boolean first = true;
			// Number of allowed retries; because the count must exceed this value, the transfer
			// aborts on the fourth consecutive chunk-CRC failure.
			final int CHUNK_CRC_RETRY = 3;
			int chunkCrcFailureCount = 0;
			boolean chunkCrcOK = true;

			if (data1Characteristic != null) {
				// up to three chunks per group, each group checked with a chunk CRC
				for (int i = 0; i < chunks.length; ) {
					updateProgress();

				    OtaCrc chunkCrc = new OtaCrc();

                    int chunksInGroup = 0;
					if (i < chunks.length) {
						chunksSent++;
						chunksInGroup++;
                        chunkCrc.update(chunks[i]);
                        crcAll.update(chunks[i]);

                        boolean ok = tagAccess.write(data1Characteristic, chunks[i], TagSynchronousAccess.WriteMode.Unencrypted);
						CLog.i(TAG, null, "Sending chunk "+i+"/"+chunks.length+" got "+ok, null);
						i++;
						if (!ok || aborted) {
							CLog.w(TAG, "Aborting OTA.", null);
							return false;
						}
					}
					if (i < chunks.length) {
						chunksSent++;
						chunksInGroup++;
                        chunkCrc.update(chunks[i]);
                        crcAll.update(chunks[i]);
                        tagAccess.write(data2Characteristic, chunks[i], TagSynchronousAccess.WriteMode.Unencrypted);
						i++;
					}
					if (i < chunks.length) {
						chunksSent++;
						chunksInGroup++;
                        chunkCrc.update(chunks[i]);
                        crcAll.update(chunks[i]);
                        tagAccess.write(data3Characteristic, chunks[i], TagSynchronousAccess.WriteMode.Unencrypted);
						i++;
					}

					if (chunkCrcOK) {
						// send chunk crc check: command, group size, start index, 4-byte CRC
						ByteBuffer b = ByteBuffer.allocate(2 + Integer.SIZE / Byte.SIZE + 4);
						b.order(ByteOrder.LITTLE_ENDIAN);
						b.put(OTAFU_CMD_CHUNK_CRC);
						b.put((byte) chunksInGroup);
						int commandIndex=i - chunksInGroup;
						b.putInt(commandIndex);
						b.put(chunkCrc.getResult());
						byte[] value = tagAccess.writeAndWaitForNotify(controlCharacteristic, b.array(), TagSynchronousAccess.WriteMode.Authenticated);
						// A null reply ends the transfer; an empty one throws on value[0] and is
						// caught as false.
						if (value == null) {
							return false;
						}
						if (value[0] == 0) {
							chunkCrcFailureCount = 0;
						}
						else {
							// Code 7 is the tag's CRC failure; rewinding i to commandIndex resends
							// the same group on the next pass.
							if (value[0] == 7) {
								chunkCrcFailureCount++;
								if (chunkCrcFailureCount > CHUNK_CRC_RETRY) {
									CLog.i(TAG, null, CHUNK_CRC_RETRY+" CRC failures - aborting", null);
									// report it as 'Pending image'
									value[0] = 0xb;
									handleResponse(value);
									return false;
								}
								else {
									// re-run this batch again
									CLog.i(TAG, null, "Chunk failed, retry", null);
									i=commandIndex;
								}
							} else {
								// 'Illegal state' on the first group: continue without chunk crc
								if (first && value[0] == 0x2) {
									CLog.i(TAG,null,"Detected fastmode without chunk crc",null);
									chunkCrcOK=false;
								}
								else {
									handleResponse(value);
									return false;
								}
							}
						}
					}

					// With chunk CRC off, each pass writes up to four chunks: three through data1
					// to data3 and one more here through the main data characteristic.
					if (chunkCrcOK==false && i < chunks.length){
						// fastmode
						chunksSent++;
                        tagAccess.write(dataCharacteristic, chunks[i], TagSynchronousAccess.WriteMode.Unencrypted);
						i++;
					}
					first = false;
				}
			}
			else {
				// one 20-byte chunk per write
				for (int i = 0; i < chunks.length; i++) {
					updateProgress();
					chunksSent++;
					boolean ok=tagAccess.write(dataCharacteristic, chunks[i], TagSynchronousAccess.WriteMode.Unencrypted);
					CLog.i(TAG, null, "Sending chunk " + i + " got " + ok, null);
					if (!ok || aborted) {
						CLog.w(TAG, "Aborting OTA.", null);
						return false;
					}
				}
			}
			CLog.i(TAG,null,"final cksum = "+toHex(crcAll.getResult()),null);
			return true;
		}
		catch (Exception e) {
			CLog.e(TAG, "Error in sendData: " + e.getMessage());
		}

		return false;
	}


	/**
	 * Runs the steps in a fixed order and stops at the first failure, setting a status for each
	 * failure except verification, where only a non-zero tag reply sets one through
	 * handleResponse. csc is the server CRC compared in verifyCrc, and cmac is appended to the
	 * verify command. Uses the characteristic fields that discoverCharacteristics fills.
	 */
	public boolean performUpdate(byte[] image, byte[] csc, byte[] cmac, CmtBluetoothGatt gatt) {

        chunkCount = 0;
        chunksSent = 0;
        aborted = false;

        try {
            setStatus("Connecting");

            // make sure we can get notifications
            enableNotifications(gatt);

            if (!hasImage(image)) {
                setStatus("Invalid image");
                CLog.e(TAG, "firmware check failed");
            } else {
                // Runs before every send step, since it sets the length and chunks used by
                // sendLength, verifyCrc and sendData.
                chunkImage(image);

                if (!sendPrepare()) { // response checked for errors
                    setStatus("Unable to connect");
                    CLog.e(TAG, "failed to send prepare");
                } else if (!verifyCrc(csc)) {
                    setStatus("Invalid image");
                    CLog.e(TAG, "failed to calculate CRC");
                } else if (!sendLength()) { // return value of sendLength (in case of no response, returns false)
                    setStatus("Unable to connect");
                    CLog.e(TAG, "failed to send length");
                } else if (!sendData()) { // return value of sendData (in case of no response, returns false)
                    setStatus("Send failed");
                    CLog.e(TAG, "failed to send data");
                } else if (!sendVerification(cmac)) { // return value of sendVerification (in case of no response, returns false)
                    CLog.e(TAG, "failed to send verification");
                } else {
                    setStatus("Success");
                    CLog.i(TAG, null, "OTAFU Successful.", null);
                    return true;
                }
            }
        }
		catch (Exception e) {
			CLog.e(TAG, "performOTAFU", e);
        }

        return false;
    }



    /**
     * Synchronized with getStatus, so a reader on another thread sees the latest value written
     * here.
     */
    public synchronized void setStatus(String status) {
        this.status = status;
    }

    public synchronized String getStatus() {
        return status;
    }

}
