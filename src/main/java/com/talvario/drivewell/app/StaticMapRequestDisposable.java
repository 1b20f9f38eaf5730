package com.talvario.drivewell.app;

import io.reactivex.disposables.Disposable;

/**
 * Cancellation flag of one static map request; the worker skips callbacks once it is disposed.
 */
public class StaticMapRequestDisposable implements Disposable {
    public final StaticMapWorker worker;
    public volatile boolean disposed = false;

    public StaticMapRequestDisposable(StaticMapWorker worker) {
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
