/*
 * Gets the system PowerManager from the given context and reports whether the device is
 * interactive.
 */
package com.talvario.sdk;

import android.content.Context;
import android.os.PowerManager;

public class PowerStateMonitor {

    public final PowerManager powerManager;

    public PowerStateMonitor(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public boolean isScreenOn() { // Returns true for interactive state.
        return powerManager.isInteractive();
    }

}
