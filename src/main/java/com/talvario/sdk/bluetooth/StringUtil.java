package com.talvario.sdk.bluetooth;

/** Hex helpers for the shim's JSON messages. */
public final class StringUtil {
    private StringUtil() {
    }

    /** "0a1B" gives {0x0a, 0x1b}; separators ':' and spaces are skipped. */
    public static byte[] hexToBytes(String hex) {
        String s = hex.replace(":", "").replace(" ", "");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
