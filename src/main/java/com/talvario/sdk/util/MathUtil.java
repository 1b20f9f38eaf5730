/*
 * Hands out one SecureRandom, created lazily on the first call under the class lock. Also compares
 * boxed doubles so that two nulls are equal and a single null is not.
 */
package com.talvario.sdk.util;

import java.security.SecureRandom;

public class MathUtil {
    public static SecureRandom sRandom;

    public static synchronized SecureRandom getRandom() {
        if (sRandom == null) {
            sRandom = new SecureRandom();
        }
        return sRandom;
    }

    public static boolean isDoubleEqual(Double v1, Double v2) {
        if (v1 == null && v2 == null) {
            return true;
        }
        if (v1 == null || v2 == null) {
            return false;
        }
        return v1.equals(v2);
    }
}
