/*
 * Initialises the SDK and passes every received intent to a tag handler's timeout method. A
 * handler given to the constructor is used as it is; otherwise the shared instance is fetched on
 * the first broadcast and kept.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SvrReceiver extends BroadcastReceiver {

    public SvrTagHandler intentHandler;

    public SvrReceiver() {}

    public SvrReceiver(SvrTagHandler handler) {
        intentHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        Sdk.init(appContext, "SvrReceiver", intent);

        if (intentHandler == null) {
            intentHandler = SvrTagHandler.getInstance(appContext);
        }

        intentHandler.onTimeout(intent);
    }
}
