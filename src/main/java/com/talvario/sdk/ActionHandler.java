package com.talvario.sdk;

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
}
