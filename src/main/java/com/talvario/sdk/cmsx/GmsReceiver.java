/*
 * Initialises the SDK with this receiver's tag and the intent, then logs a non-null intent and
 * passes it to a new cms.GmsReceiver instance.
 */
package com.talvario.sdk.cmsx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvario.sdk.CLog;
import com.talvario.sdk.Sdk;

public class GmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before the null check, so initialisation happens even for a null intent.
        Sdk.init(context,"GmsReceiver",intent);
        if (intent != null) {
            CLog.v("GmsReceiver", intent.toString());
            new com.talvario.sdk.cms.GmsReceiver().onReceive(context, intent);
        }
    }
}
