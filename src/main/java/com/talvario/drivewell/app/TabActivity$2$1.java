package com.talvario.drivewell.app;

import io.reactivex.disposables.Disposable;

/**
 * Cancellation flag of one static map request; the worker skips callbacks once it is disposed.
 */
public class TabActivity$2$1 implements Disposable {
    public final TabActivity$2 worker;
    public volatile boolean disposed = false;

    public TabActivity$2$1(TabActivity$2 worker) {
        this.worker = worker;
    }

    @Override
    public void dispose() {
        disposed = true;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
