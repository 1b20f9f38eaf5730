package com.talvario.sdk.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus of the app. Every name below is the same Bus. Events are posted from
 * worker and service threads too; the subscribers (screens) touch views, so such events are
 * handed to the main thread.
 */
public final class BusProvider {
    public static final Bus bus = new Bus(ThreadEnforcer.ANY) {
        @Override
        public void post(Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> super.post(event));
            }
        }
    };
    public static final Bus BUS = bus;
    public static final Bus INSTANCE = bus;
    public static final Bus instance = bus;
    public static final Bus eventBus = bus;

    private BusProvider() {
    }

    public static Bus getInstance() {
        return bus;
    }
}
