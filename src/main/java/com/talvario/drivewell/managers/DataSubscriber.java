package com.talvario.drivewell.managers;

/**
 * Told when a manager's data set has changed.
 */
public interface DataSubscriber {
    void onDataChanged();
}
