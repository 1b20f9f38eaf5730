package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.util.Sp;

import java.lang.reflect.Type;

/**
 * Base of the SDK managers: holds the model, registers with the bus between onStart and onStop,
 * and caches server results as JSON in the SDK preferences.
 */
public abstract class AbstractManager {
    public final Model model;
    public final Context context;
    /** True while registered with the bus (between onStart and onStop). */
    public volatile boolean registered = false;

    public AbstractManager(Model model) {
        this.model = model;
        this.context = model.getContext();
    }

    public Model getModel() {
        return model;
    }

    public void onStart() {
        if (!registered) {
            BusProvider.bus.register(this);
            registered = true;
        }
        start3();
    }

    public void onStop() {
        if (registered) {
            BusProvider.bus.unregister(this);
            registered = false;
        }
    }

    /** Hook run at the end of onStart and startMonitor. */
    public void start3() {
    }

    public void startMonitor() {
        start3();
    }

    public void stopMonitor() {
    }

    public void checkStarted() {
        if (!registered) {
            CLog.w(getClass().getSimpleName(), "called before onStart", null);
        }
    }

    public void checkReady() {
        checkStarted();
    }

    public void checkRegistered() {
        checkStarted();
    }

    public void checkState() {
        checkStarted();
    }

    public void ensureReady() {
        checkStarted();
    }

    public void prepareVehicleDb() {
        VehicleDb.get(context);
    }

    /** Runs the callback with the value on the main thread; a null callback is skipped. */
    public <T> void invokeCallback(final Callback<T> callback, final T value) {
        if (callback == null) {
            return;
        }
        model.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.post(value);
            }
        });
    }

    public <T> void notifyCallback(Callback<T> callback, T value) {
        invokeCallback(callback, value);
    }

    public <T> void postToCallback(Callback<T> callback, T value) {
        invokeCallback(callback, value);
    }

    public void saveToJson(String tag, String key, Object value, Type type) {
        String json = model.getGson().toJson(value, type);
        Sp.get(context).edit().putString(key, json).apply();
        CLog.v(tag, "saved " + key);
    }

    /** The cached value under key, or null when absent or unreadable. */
    public <T> T loadFromJson(String tag, String key, Type type) {
        String json = Sp.get(context).getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return model.getGson().fromJson(json, type);
        } catch (Exception e) {
            CLog.e(tag, "loadFromJson " + key, e);
            return null;
        }
    }
}
