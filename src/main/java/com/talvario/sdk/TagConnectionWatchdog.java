/*
 * Aborts a tag connection that stalls. Callers pet the watchdog around each step. If no later pet
 * or cancel arrives before the deadline, run executes on the main looper and calls
 * connection.abort. A pet can only push the deadline later, and cancel clears it so the next pet
 * is accepted.
 */
package com.talvario.sdk;

import android.os.Handler;
import android.os.Looper;

public class TagConnectionWatchdog implements Runnable {
    private static final String TAG = "TagConnectionWatchdog";

    public final TagConnectionManager connection;
    public final Handler handler;
    public long expiryMillis = 0;
    public String petReason;
    public long timeoutMillis = 20000L;

    public TagConnectionWatchdog(TagConnectionManager connection) {
        this.connection = connection;
        handler = new Handler(Looper.getMainLooper());
    }

    public synchronized void pet(long timeoutMillis, String reason) {

        long now = Clock.now();
        long newExpiryMillis = now + timeoutMillis;
        // Example: 15 s remain and pet(5000) is called. The new deadline is 10 s earlier, so the
        // old one stands. An equal deadline is re-posted.
        if (newExpiryMillis < this.expiryMillis) {
            // The existing expiry is later than the new one, so keep it
            CLog.d(TAG, "Existing pet is already in the future");

            return;
        }

        // New candidate is not earlier than the current expiry so use it instead...
        cancel();

        this.timeoutMillis = timeoutMillis;
        this.petReason = reason;
        this.expiryMillis = newExpiryMillis;

        handler.postDelayed(this, timeoutMillis);
    }

    public synchronized void pet(String reason) {
        pet(20000L, reason);
    }

    public synchronized void cancel() {
        handler.removeCallbacks(this);
        // Zero makes any following pet's deadline later, so that pet is accepted.
        expiryMillis = 0;
    }

    @Override
    public void run() {
        CLog.i(TAG, null, "BTLE Connection timed out during " + petReason +
                " after " + timeoutMillis + " ms. Aborting connection to " +
                connection.getTagMacAddress() + ". Was " + connection.getConnectionState(), null);
        this.connection.abort();
    }
}
