package com.talvario.sdk;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer for callers that only need onNext; errors are logged.
 */
public abstract class OnNextObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onError(Throwable e) {
        CLog.e("OnNextObserver", "onError", e);
    }

    @Override
    public void onComplete() {
    }
}
