package com.talvario.sdk.util;

import com.talvario.sdk.CLog;
import com.talvario.sdk.internal.types.TagImpactData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Parses a 19- or 20-byte little-endian impact record. Any other length, a wrong type byte or a
 * read failure yields null.
 */
public class ImpactUtil {
    public static final String TAG = "ImpactUtil";
    public static final int UNENCRYPTED_IMPACT_BYTE_LENGTH = 20 - 1;
    public static final int ENCRYPTED_IMPACT_DATA_LENGTH = 20;
    public static final int IMPACT_TYPE = 0x02;
    public static final double PLANAR_MAGNITUDE_CONSTANT = 1024.0d;

    /**
     * Utility method to parse an Impact byte array and return a {@link TagImpactData} object.
     * @param data The tag data to be parsed
     * @return Returns the parsed {@link TagImpactData} object, or null if the data cannot be parsed
     */
    public static TagImpactData parseImpact(byte[] data) {
        // 19 bytes is exactly what the reads below consume (1+4+3+1+6+2+2). A 20th byte is
        // accepted but never read.
        if (data.length < UNENCRYPTED_IMPACT_BYTE_LENGTH) {
            CLog.e(TAG, new StringBuilder("Impact data received with too few bytes: ").append(Arrays.toString(data)).toString());
            return null;
        }
        if (data.length > ENCRYPTED_IMPACT_DATA_LENGTH) {
            CLog.e(TAG, new StringBuilder("Impact data received with too many bytes: ").append(Arrays.toString(data)).toString());
            return null;
        }
        try {
            ByteBuffer bb = ByteBuffer.wrap(data);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            // The two forms differ only by length, and this label is used only in the log line.
            String encrypted = (data.length == ENCRYPTED_IMPACT_DATA_LENGTH) ? "encrypted" : "unencrypted";

            byte impactType = bb.get();
            if (impactType != IMPACT_TYPE) {
                CLog.e(TAG, String.format("Trying to parse data of type %s as impact data", impactType));
                return null;
            }

            // The division is done in double because the constant is a double. Example: a raw 4096
            // gives sqrt(4096 / 1024) = 2.0, and -4096 gives the same because of the absolute
            // value.
            int planarMagnitude = bb.getInt();
            // Square root of the scaled magnitude.
            double planarMagnitudeG = Math.sqrt(Math.abs(planarMagnitude / PLANAR_MAGNITUDE_CONSTANT));

            int u0 = (bb.get() & 0xFF);
            int u1 = (bb.get() & 0xFF);
            int u2 = (bb.get() & 0xFF);
            // Sign-extend the little-endian 24-bit value
            int offset = (u0 | (u1 << 8) | (u2 << 16));
            // The top bit of u2 is the 24-bit sign bit. Example: bytes 01 00 FF give 0x00FF0001,
            // and adding 0xFF000000 yields 0xFFFF0001, which is -65535.
            if (u2 >= 0x80) offset += 0xFF000000;

            // The 0xFF mask keeps the byte unsigned, so durationMs ranges from 0 to 2550. For
            // example, 25 gives 250 ms.
            int ds = (int) (bb.get() & 0xFF);
            // the duration byte is scaled by 10
            int durationMs = 10 * ds;

            // skip three unused short values
            bb.getShort();
            bb.getShort();
            bb.getShort();

            // Masked to 0..65535 so that values above 32767 are not read as negative.
            int impactCount = bb.getShort() & 0xFFFF;
            int secondsSinceLastImpact = bb.getShort() & 0xFFFF;

            CLog.d(TAG, String.format("Parsed %s tag impact data with planarMagnitude %s, duration %s, " +
                            "logOffset %s, impactCount %s, secondsAgo %s",
                    encrypted, planarMagnitudeG, durationMs,
                    offset, impactCount,
                    secondsSinceLastImpact));

            return new TagImpactData(planarMagnitudeG, durationMs, offset, impactCount, secondsSinceLastImpact);
        } catch (Exception e) {
            CLog.e(TAG, "Failure parsing tag impact data", e);
            return null;
        }
    }
}
