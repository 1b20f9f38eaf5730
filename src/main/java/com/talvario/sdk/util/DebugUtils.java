/*
 * Debug helpers: null checks that throw IllegalArgumentException, and a toast request that logs
 * its message and shows it only when both the caller's flag and the app configuration allow it.
 */
package com.talvario.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talvario.sdk.AppConfiguration;

import app.text.TextHelper;

public class DebugUtils {

    public static void checkNonNull(Object arg) {
        if (arg == null) {
            throw new IllegalArgumentException("Argument cannot be null");
        }
    }

    public static void checkForNullArguments(Object... args) {
        // Stops at the first null argument, and the exception does not say which position it held.
        for (Object arg : args) {
            checkNonNull(arg);
        }
    }

    public static void toast(final Context context, final String tag, final String msg, final boolean toast) {
        // Posting to the main looper lets any thread call this. The log line and the
        // canShowToasts() lookup run later, on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextHelper.logInfoAppended(TextHelper.newBuilderFrom("toast "), msg, tag, null, null);
                if (toast && AppConfiguration.getConfiguration(context).canShowToasts()) {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
