package com.talvario.drivewell.app;

import com.google.android.gms.maps.GoogleMap;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.CountDownLatch;

/**
 * Runs when the hidden map has loaded with the new markers, route and camera. Only then is the
 * snapshot requested.
 */
public class TabActivity$2$2 implements GoogleMap.OnMapLoadedCallback {
    public final TabActivity$2 outer;
    public final /* synthetic */ Disposable val$onCancelNotifier;
    public final /* synthetic */ Observer val$resultHandler;
    public final /* synthetic */ String val$driveId;
    public final /* synthetic */ String val$tag;
    public final /* synthetic */ CountDownLatch val$latch;

    public TabActivity$2$2(TabActivity$2 tabActivity$2, Disposable onCancelNotifier, Observer resultHandler, String driveId, String tag, CountDownLatch latch) {
        this.outer = tabActivity$2;
        this.val$onCancelNotifier = onCancelNotifier;
        this.val$resultHandler = resultHandler;
        this.val$driveId = driveId;
        this.val$tag = tag;
        this.val$latch = latch;
    }

    @Override
    public void onMapLoaded() {
        outer.activity.mHiddenMapForStatic.snapshot(new TabActivity$2$2$1(this));
    }
}
