/*
 * Reads and removes per-key long sequence numbers in the shared preferences from Sp.get(). A read
 * also converts a value stored as int into a long. Both methods are static synchronized, so they
 * lock the class, and a read-and-convert cannot interleave with a removal.
 */
package com.talvario.sdk.util;

import android.content.SharedPreferences;

import com.talvario.sdk.CLog;

public class AppServerUtil {

    public static final String TAG = "AppServerUtil";

    public static synchronized long getSequenceNumber(String key) {
        SharedPreferences sp = Sp.get();
        try {
            // A key that is absent yields 0. A key stored as int makes getLong throw
            // ClassCastException, which sends the read into the conversion below.
            return sp.getLong(key, 0);
        } catch (ClassCastException e) { // necessary for migrating existing devices to long sequence numbers
            CLog.i(TAG, null, "Changing sequence number from int to long in SP for key " + key, null);
            SharedPreferences.Editor editor = sp.edit();
            int oldLocalSequenceNumber = sp.getInt(key, 0);
            editor.remove(key);
            editor.putLong(key, oldLocalSequenceNumber);
            editor.apply();
            return oldLocalSequenceNumber;
        }

    }

    public static synchronized void removeSequenceNumber(String key) {
        Sp.get().edit().remove(key).apply();
    }
}
