package com.talvario.drivewell.app;

import android.graphics.Bitmap;

import com.talvario.sdk.CLog;

import com.google.android.gms.maps.GoogleMap;

/**
 * Snapshot callback for one request. Every path counts the latch down in finally, which frees the
 * worker before its 6000 ms timeout.
 */
public class TabActivity$2$2$1 implements GoogleMap.SnapshotReadyCallback {
    public final TabActivity$2$2 outer;

    public TabActivity$2$2$1(TabActivity$2$2 tabActivity$2$2) {
        this.outer = tabActivity$2$2;
    }

    @Override
    public void onSnapshotReady(Bitmap snapshot) {
        // The worker timed out on this request (the latch is already down) and may have drawn the
        // next route: this snapshot is not this drive's.
        if (outer.val$latch.getCount() == 0) {
            return;
        }
        try {
            if (snapshot == null) {
                if (!outer.val$onCancelNotifier.isDisposed()) {
                    outer.val$resultHandler.onError(new NullPointerException("Error getting map thumbnail for drive id: " + outer.val$driveId));
                }
            } else {
                CLog.d(outer.val$tag, "New snapshot for drive id: " + outer.val$driveId);
                // Cached even if the observer has been disposed, so a later request for the same
                // drive is served from the cache.
                outer.outer.activity.mCache.put(outer.val$driveId, snapshot);
                if (!outer.val$onCancelNotifier.isDisposed()) {
                    outer.val$resultHandler.onNext(snapshot);
                    outer.val$resultHandler.onComplete();
                }
            }
        } catch (Throwable e) {
            if (!outer.val$onCancelNotifier.isDisposed()) {
                try {
                    outer.val$resultHandler.onError(e);
                } catch (Error anotherError) {
                    CLog.e(outer.val$tag, "Error calling onError for drive id: " + outer.val$driveId, e);
                }
            } else {
                CLog.e(outer.val$tag, "Error applying snapshot for drive id: " + outer.val$driveId, e);
            }
        } finally {
            outer.val$latch.countDown();
        }
    }
}
