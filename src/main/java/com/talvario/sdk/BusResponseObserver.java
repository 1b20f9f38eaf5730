/*
 * Turns an RxJava stream of server responses into a single delivery. onNext marks each response as
 * successful with HTTP 200 and keeps the latest one. onComplete or onError then passes the stored
 * response to the callback on the main thread and posts it on the shared event bus. On an error
 * with nothing stored, the template is filled from the exception and delivered instead.
 */
package com.talvario.sdk;

import android.os.Handler;
import android.os.Looper;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.QueuedNetworkCallback;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class BusResponseObserver<T extends AppServerResponse> implements Observer<T> {

    public final QueuedNetworkCallback<T> callback;
    /**
     * The template object itself is changed and delivered when an error arrives before any
     * response.
     */
    public final T template;
    /**
     * Holds the latest onNext value, so a later item replaces an earlier one.
     */
    public T result;
    public final String tag;

    public BusResponseObserver(String tag, T template, QueuedNetworkCallback<T> callback) {
        this.tag = tag;
        this.template = template;
        this.callback = callback;
        this.result = null;
    }

    @Override
    public void onComplete() {
        // If onNext never ran, result is null and null is delivered to both the callback and the
        // bus.
        postToCallback(result);
        BusProvider.bus.post(result);
        CLog.v(tag, "onComplete");
    }

    @Override
    public void onError(Throwable e) {
        CLog.v(tag, tag + " onError " + e);
        AppServerResponse postResult = result;

        // An error that follows a successful onNext still reports the stored successful response.
        if (postResult == null) {
            if (e instanceof AppServerResponseException) {
                AppServerResponseException ase = (AppServerResponseException)e;
                // AppServerResponseException sets status, error and failure; NetworkException sets
                // only the status; any other throwable sets httpCode to -1.
                template.httpCode = ase.httpCode;
                template.errorResult = ase;
                template.isSuccess = false;
            } else if (e instanceof NetworkException) {
                template.httpCode = ((NetworkException)e).httpCode;
            } else {
                template.httpCode = -1;
            }
            postResult = template;
        }
        postToCallback((T)postResult);
        BusProvider.bus.post(postResult);
    }

    public void postToCallback(final T response) {
        if (callback != null) {
            // The callback always runs on the main looper: it is called directly when already
            // there, otherwise posted, so it then runs after the bus post that follows.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.post(response);
                    }
                });
            } else {
                callback.post(response);
            }
        }
    }

    @Override
    public void onNext(T response) {
        // Each received item is marked successful before it is stored.
        response.isSuccess = true;
        response.httpCode = 200;
        this.result = response;
        CLog.v(tag, tag + " onNext " + result);
    }

    @Override
    public void onSubscribe(Disposable d) {
        CLog.v(tag, tag + " onSubscribe");
    }
}
