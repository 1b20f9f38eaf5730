package com.talvario.drivewell.util;

import com.google.gson.Gson;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.types.RewardBalance;
import com.talvario.sdk.PassThruRequester;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * App-wide cache of server data by key. A value younger than the caller's max age is given from
 * memory, otherwise the key's loader fetches it again on an io thread.
 */
public class DataCache {
    public static final String DATA_KEY_REWARDS_BALANCE = "DATA_KEY_REWARDS_BALANCE";
    public static final String REWARDS_BALANCE_PATH = "/mobile/v3/get_rewards_balance";

    public static class Entry {
        public final Object value;
        public final long timeMs;

        public Entry(Object value, long timeMs) {
            this.value = value;
            this.timeMs = timeMs;
        }
    }

    public final Map<String, Callable<?>> mLoaders = new ConcurrentHashMap<>();
    public final Map<String, Entry> mEntries = new ConcurrentHashMap<>();

    public DataCache() {
        register(DATA_KEY_REWARDS_BALANCE, () -> {
            PassThruRequester.SynchronousResponse response = PassThruRequester.get(DwApplication.sInstance)
                    .synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, REWARDS_BALANCE_PATH, null, null, null);
            if (response == null || response.response == null || response.httpCode < 200 || response.httpCode >= 400) {
                throw new IOException("rewards balance failed code=" + (response == null ? -1 : response.httpCode));
            }
            return new Gson().fromJson(response.response, RewardBalance.class);
        });
    }

    public void register(String key, Callable<?> loader) {
        mLoaders.put(key, loader);
    }

    public void clear() {
        mEntries.clear();
    }

    public void invalidate(String key) {
        mEntries.remove(key);
    }

    /**
     * Delivers the value on the main thread; an unknown key is an error.
     */
    @SuppressWarnings("unchecked")
    public <T> void getData(final String key, final long maxAgeMs, Observer<T> observer) {
        Observable.fromCallable(() -> {
            Entry entry = mEntries.get(key);
            long now = System.currentTimeMillis();
            if (entry != null && now - entry.timeMs <= maxAgeMs) {
                return (T) entry.value;
            }
            Callable<?> loader = mLoaders.get(key);
            if (loader == null) {
                throw new IllegalArgumentException("no loader for " + key);
            }
            T value = (T) loader.call();
            mEntries.put(key, new Entry(value, now));
            return value;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
