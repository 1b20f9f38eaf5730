package com.talvario.drivewell.app;

import com.google.android.gms.maps.GoogleMap;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.CountDownLatch;

/**
 * Runs when the hidden map has loaded with the new markers, route and camera. Only then is the
 * snapshot requested.
 */
public class StaticMapLoadedCallback implements GoogleMap.OnMapLoadedCallback {
    public final StaticMapWorker worker;
    public final Disposable onCancelNotifier;
    public final Observer resultHandler;
    public final String driveId;
    public final String tag;
    public final CountDownLatch latch;

    public StaticMapLoadedCallback(StaticMapWorker worker, Disposable onCancelNotifier, Observer resultHandler, String driveId, String tag, CountDownLatch latch) {
        this.worker = worker;
        this.onCancelNotifier = onCancelNotifier;
        this.resultHandler = resultHandler;
        this.driveId = driveId;
        this.tag = tag;
        this.latch = latch;
    }

    @Override
    public void onMapLoaded() {
        worker.activity.mHiddenMapForStatic.snapshot(new StaticMapSnapshotCallback(this));
    }
}
