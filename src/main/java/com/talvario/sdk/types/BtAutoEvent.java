package com.talvario.sdk.types;

import android.content.Intent;

/**
 * A car Bluetooth connection change, sent as a local broadcast.
 */
public class BtAutoEvent {
    public static final String EXTRA_MAC = "EXTRA_BT_AUTO_DEVICE";
    public static final String EXTRA_CONNECTED = "EXTRA_BT_AUTO_CONNECTED";

    public final String mac;
    public final boolean isConnected;

    public BtAutoEvent(String mac, boolean isConnected) {
        this.mac = mac;
        this.isConnected = isConnected;
    }

    public Intent toIntent(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_MAC, mac);
        intent.putExtra(EXTRA_CONNECTED, isConnected);
        return intent;
    }

    /** Null when the intent carries no event. */
    public static BtAutoEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_CONNECTED)) {
            return null;
        }
        return new BtAutoEvent(intent.getStringExtra(EXTRA_MAC), intent.getBooleanExtra(EXTRA_CONNECTED, false));
    }

    @Override
    public String toString() {
        return "BtAutoEvent[" + mac + " connected=" + isConnected + "]";
    }
}
