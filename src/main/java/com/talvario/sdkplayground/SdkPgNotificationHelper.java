/*
 * Reuses the base notification helper and only reports DwApp as the main activity class.
 */
package com.talvario.sdkplayground;

import android.app.Activity;
import android.content.Context;

import com.talvario.drivewell.app.DwNotificationHelper;

public class SdkPgNotificationHelper extends DwNotificationHelper {
    public SdkPgNotificationHelper(Context context) {
        super(context);
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return DwApp.class;
    }
}
