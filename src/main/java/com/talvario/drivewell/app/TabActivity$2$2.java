package com.talvario.drivewell.app;

import d.e.a.b.k.b_2;

import f.b.s;

import java.util.concurrent.CountDownLatch;

/**
 * Runs when the hidden map has loaded with the new markers, route and camera. Only then is the
 * snapshot requested.
 */
public class TabActivity$2$2 implements b_2.e_2 {
    public final TabActivity$2 outer;
    public final /* synthetic */ f.b.b.b_2 val$onCancelNotifier;
    public final /* synthetic */ s val$resultHandler;
    public final /* synthetic */ String val$driveId;
    public final /* synthetic */ String val$tag;
    public final /* synthetic */ CountDownLatch val$latch;

    public TabActivity$2$2(TabActivity$2 tabActivity$2, f.b.b.b_2 onCancelNotifier, s resultHandler, String driveId, String tag, CountDownLatch latch) {
        this.outer = tabActivity$2;
        this.val$onCancelNotifier = onCancelNotifier;
        this.val$resultHandler = resultHandler;
        this.val$driveId = driveId;
        this.val$tag = tag;
        this.val$latch = latch;
    }

    @Override
    public void onMapLoaded() {
        outer.activity.mHiddenMapForStatic.a(new TabActivity$2$2$1(this));
    }
}
