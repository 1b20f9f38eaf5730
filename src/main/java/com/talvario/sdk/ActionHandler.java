package com.talvario.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Handles one kind of RemoteAction. The dispatcher calls handle, which by default passes the
 * action on to onAction.
 */
public abstract class ActionHandler {
    public void handle(RemoteAction action) {
        onAction(action);
    }

    public void onAction(RemoteAction action) {
    }

    /** Runs the work on the main thread. */
    public void execute(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }
}
