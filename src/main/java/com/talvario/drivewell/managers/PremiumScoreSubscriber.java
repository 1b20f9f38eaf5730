package com.talvario.drivewell.managers;

/**
 * Told when the premium score has been updated.
 */
public interface PremiumScoreSubscriber {
    void onScoreUpdated();
}
