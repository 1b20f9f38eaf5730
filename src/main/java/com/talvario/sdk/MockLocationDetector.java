package com.talvario.sdk;

import android.content.Context;
import android.provider.Settings;

/**
 * Tells whether the device-wide "allow mock locations" developer setting of older Android
 * versions is on. Newer versions select a mock app instead and report "0" here.
 */
public class MockLocationDetector {
    public final Context context;

    public MockLocationDetector(Context context) {
        this.context = context;
    }

    public boolean isLegacyDevice() {
        String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        return value != null && !"0".equals(value);
    }
}
