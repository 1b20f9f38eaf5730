package com.talvario.drivewell.app;

import android.graphics.Bitmap;

import com.talvario.sdk.CLog;

import com.google.android.gms.maps.GoogleMap;

/**
 * Snapshot callback for one request. Every path counts the latch down in finally, which frees the
 * worker before its 6000 ms timeout.
 */
public class StaticMapSnapshotCallback implements GoogleMap.SnapshotReadyCallback {
    public final StaticMapLoadedCallback mapLoadedCallback;

    public StaticMapSnapshotCallback(StaticMapLoadedCallback mapLoadedCallback) {
        this.mapLoadedCallback = mapLoadedCallback;
    }

    @Override
    public void onSnapshotReady(Bitmap snapshot) {
        // The worker timed out on this request (the latch is already down) and may have drawn the
        // next route: this snapshot is not this drive's.
        if (mapLoadedCallback.latch.getCount() == 0) {
            return;
        }
        try {
            if (snapshot == null) {
                if (!mapLoadedCallback.onCancelNotifier.isDisposed()) {
                    mapLoadedCallback.resultHandler.onError(new NullPointerException("Error getting map thumbnail for drive id: " + mapLoadedCallback.driveId));
                }
            } else {
                CLog.d(mapLoadedCallback.tag, "New snapshot for drive id: " + mapLoadedCallback.driveId);
                // Cached even if the observer has been disposed, so a later request for the same
                // drive is served from the cache.
                mapLoadedCallback.worker.activity.mCache.put(mapLoadedCallback.driveId, snapshot);
                if (!mapLoadedCallback.onCancelNotifier.isDisposed()) {
                    mapLoadedCallback.resultHandler.onNext(snapshot);
                    mapLoadedCallback.resultHandler.onComplete();
                }
            }
        } catch (Throwable e) {
            if (!mapLoadedCallback.onCancelNotifier.isDisposed()) {
                try {
                    mapLoadedCallback.resultHandler.onError(e);
                } catch (Error anotherError) {
                    CLog.e(mapLoadedCallback.tag, "Error calling onError for drive id: " + mapLoadedCallback.driveId, e);
                }
            } else {
                CLog.e(mapLoadedCallback.tag, "Error applying snapshot for drive id: " + mapLoadedCallback.driveId, e);
            }
        } finally {
            mapLoadedCallback.latch.countDown();
        }
    }
}
