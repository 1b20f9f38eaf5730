package com.talvario.sdk;

import android.content.Intent;

/**
 * Single-method interface for handing off an Intent to be sent.
 */
public interface IntentSender2 {
    /**
     * Send a {@link Intent}.
     */
    public void send(Intent intent);
}
