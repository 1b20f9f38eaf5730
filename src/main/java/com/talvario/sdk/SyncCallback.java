/*
 * Base class for sync completion callbacks; each instance gets a small id from a shared counter.
 */
package com.talvario.sdk;

import app.text.TextHelper;

public abstract class SyncCallback {
    public final int id;

    public abstract void finished(boolean retry);

    public SyncCallback() {
        id = getCounter();
    }

    public static int _idCounter = -1;
    public static synchronized int getCounter() {
        // Ids wrap after 255: the first call gives 0, the 256th gives 255, and the 257th gives 0
        // again.
        if (++_idCounter > 0xFF) {
            _idCounter=0;
        }
        return _idCounter;
    }

    @Override
    public String toString() {
        return TextHelper.appendIntChar(TextHelper.newBuilderFrom("SyncCallback{id="), id,'}');
    }
}
