package com.talvario.sdk.bus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus of the app. Every name below is the same Bus. Events are posted from
 * worker and service threads too, so the bus does not enforce the main thread.
 */
public final class BusProvider {
    public static final Bus bus = new Bus(ThreadEnforcer.ANY);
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
