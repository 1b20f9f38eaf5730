package com.talvario.drivewell.managers;

/**
 * Told when new discount data has been stored.
 */
public interface DiscountSubscriber {
    void notifyOnDiscountDataUpdated();
}
