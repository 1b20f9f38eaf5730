package com.talvario.sdk.util;

import android.content.Intent;
import android.os.Bundle;

import com.talvario.sdk.types.NonStartReasons;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/** String helpers for logging and identifiers. */
public class StringUtils {
    public static final int DEFAULT_SHORT_LENGTH = 8;

    /** The first length characters, so ids can be logged without showing all of them. */
    public static String getShortenedString(String s, int length) {
        if (s == null) {
            return "null";
        }
        return s.length() <= length ? s : s.substring(0, length);
    }

    public static String getShortenedString(String s) {
        return getShortenedString(s, DEFAULT_SHORT_LENGTH);
    }

    public static String getHex(byte[] bytes) {
        return getHex(bytes, "");
    }

    /** Upper-case hex of each byte, joined with separator. */
    public static String getHex(byte[] bytes, String separator) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(String.format(Locale.US, "%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Bytes as space-separated hex in brackets, e.g. "[01 A0]". */
    public static String bytesToString(byte[] bytes) {
        return "[" + getHex(bytes, " ") + "]";
    }

    /** Lower-case hex SHA-256 of the UTF-8 text. */
    public static String hash(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return getHex(digest).toLowerCase(Locale.US);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The display language tag, e.g. "en-US". */
    public static String getLanguage() {
        return Locale.getDefault().toLanguageTag();
    }

    public static String getString(List<NonStartReasons> reasons) {
        if (reasons == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (NonStartReasons r : reasons) {
            if (sb.length() > 0) sb.append(',');
            sb.append(r);
        }
        return sb.toString();
    }

    /** The intent's action and extras, for logging. */
    public static String getString(Intent intent) {
        StringBuilder sb = new StringBuilder("Intent{action=").append(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            sb.append(", extras={");
            boolean first = true;
            for (String key : extras.keySet()) {
                if (!first) sb.append(", ");
                sb.append(key).append('=').append(extras.get(key));
                first = false;
            }
            sb.append('}');
        }
        return sb.append('}').toString();
    }

    /** ISO-8601 UTC time with milliseconds. */
    public static String formatDateTimeUTC(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** The 16 bytes of the UUID, most significant first. */
    public static byte[] getBytes(UUID uuid) {
        ByteBuffer bb = ByteBuffer.allocate(16);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    /** The parts joined with the separator; null parts are left out. */
    public static String join(String separator, String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null) continue;
            if (sb.length() > 0) sb.append(separator);
            sb.append(p);
        }
        return sb.toString();
    }
}
