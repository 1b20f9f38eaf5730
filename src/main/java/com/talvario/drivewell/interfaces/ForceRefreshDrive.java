package com.talvario.drivewell.interfaces;

/**
 * Told when a forced refetch of a drive has been stored.
 */
public interface ForceRefreshDrive {
    void handleForceRefresh();
}
