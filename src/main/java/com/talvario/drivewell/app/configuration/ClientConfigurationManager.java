package com.talvario.drivewell.app.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.types.configuration.ConfigurableContainer;
import com.talvario.sdk.CLog;
import com.talvario.sdk.PassThruRequester;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Holds the active client config (key/value, persisted across launches), fetches it from the
 * server per ConfigType, and hands out the typed config sections (ConfigurableContainer) to
 * subscribers by class.
 */
public class ClientConfigurationManager {
    public static final String TAG = "ClientConfigManager";
    public static final String PREFS_NAME = "client_configuration";
    public static final String PREF_ACTIVE_CONFIG = "active_config";
    public static final String PREF_ACTIVE_TYPE = "active_type";
    public static final String PREF_COMPANY_CONFIG = "company_config";
    public static final long FETCH_INTERVAL_HOURS = 4;

    /**
     * Fetches one kind of config from its endpoint.
     */
    public class ConfigProvider {
        public final ConfigType type;

        public ConfigProvider(ConfigType type) {
            this.type = type;
        }

        public ClientConfiguration fetchSynchronous() throws Exception {
            PassThruRequester.SynchronousResponse response = PassThruRequester.get(mContext)
                    .synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, type.path, null, null, null);
            if (response == null || response.response == null || response.httpCode < 200 || response.httpCode >= 400) {
                throw new Exception("config fetch " + type + " failed code=" + (response == null ? -1 : response.httpCode));
            }
            return ClientConfiguration.fromJson(type, response.response);
        }

        /**
         * Fetches on an io thread; both callbacks run on the main thread. A company config is
         * applied at once while no user config is active.
         */
        public Disposable fetchConfiguration(Consumer<ClientConfiguration> onSuccess, Consumer<Throwable> onError) {
            return Observable.fromCallable(this::fetchSynchronous)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(ClientConfigurationManager.this::applyCompanyConfig)
                    .subscribe(onSuccess, onError);
        }
    }

    public final Context mContext;
    public final SharedPreferences mPrefs;
    public final Map<ConfigType, ConfigProvider> mProviders = new EnumMap<>(ConfigType.class);
    public final Map<Class, ConfigurableContainer> mContainers = new ConcurrentHashMap<>();
    public final PublishSubject<ConfigurableContainer> mContainerSubject = PublishSubject.create();
    public volatile ClientConfiguration mActiveConfiguration;
    public Disposable mScheduledFetch;

    public ClientConfigurationManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (ConfigType type : ConfigType.values()) {
            mProviders.put(type, new ConfigProvider(type));
        }
        mActiveConfiguration = loadStoredConfiguration();
        scheduleFetch(mActiveConfiguration.type, 0);
    }

    public Context getContext() {
        return mContext;
    }

    private ClientConfiguration loadStoredConfiguration() {
        String json = mPrefs.getString(PREF_ACTIVE_CONFIG, null);
        if (json == null) {
            return new ClientConfiguration(ConfigType.REMOTE_COMPANY_CONFIG, null);
        }
        try {
            ConfigType type = ConfigType.valueOf(mPrefs.getString(PREF_ACTIVE_TYPE, ConfigType.REMOTE_COMPANY_CONFIG.name()));
            return ClientConfiguration.fromJson(type, json);
        } catch (Exception e) {
            CLog.e(TAG, "stored config unreadable", e);
            return new ClientConfiguration(ConfigType.REMOTE_COMPANY_CONFIG, null);
        }
    }

    public ConfigProvider getProvider(ConfigType type) {
        return mProviders.get(type);
    }

    public ClientConfiguration getActiveConfiguration() {
        return mActiveConfiguration;
    }

    public void setActiveConfiguration(ClientConfiguration configuration) {
        if (configuration == null) {
            return;
        }
        mActiveConfiguration = configuration;
        mPrefs.edit()
                .putString(PREF_ACTIVE_CONFIG, configuration.toJson())
                .putString(PREF_ACTIVE_TYPE, configuration.type.name())
                .apply();
        CLog.i(TAG, null, "active config " + configuration.type + " keys=" + configuration.values.size(), null);
    }

    /**
     * Refetches the type of the active config every FETCH_INTERVAL_HOURS.
     */
    public void scheduleFetch() {
        scheduleFetch(mActiveConfiguration != null ? mActiveConfiguration.type : ConfigType.USER_CONFIG);
    }

    public void scheduleFetch(ConfigType type) {
        scheduleFetch(type, FETCH_INTERVAL_HOURS);
    }

    /**
     * A failed fetch is logged and the next one waits for the following period.
     */
    public synchronized void scheduleFetch(ConfigType type, long initialDelayHours) {
        if (mScheduledFetch != null) {
            mScheduledFetch.dispose();
        }
        final ConfigProvider provider = getProvider(type);
        mScheduledFetch = Observable.interval(initialDelayHours, FETCH_INTERVAL_HOURS, TimeUnit.HOURS, Schedulers.io())
                .concatMap(tick -> Observable.fromCallable(provider::fetchSynchronous)
                        .doOnError(t -> CLog.e(TAG, "scheduled config fetch failed", t))
                        .onErrorResumeNext(Observable.<ClientConfiguration>empty()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(config -> {
                    if (config.type == ConfigType.USER_CONFIG) {
                        setActiveConfiguration(config);
                    } else {
                        applyCompanyConfig(config);
                    }
                }, t -> CLog.e(TAG, "scheduled config fetch stopped", t));
    }

    /**
     * Keeps the company config, and makes it active unless a user config is.
     */
    public void applyCompanyConfig(ClientConfiguration config) {
        if (config == null || config.type != ConfigType.REMOTE_COMPANY_CONFIG) {
            return;
        }
        mPrefs.edit().putString(PREF_COMPANY_CONFIG, config.toJson()).apply();
        if (mActiveConfiguration == null || mActiveConfiguration.type == ConfigType.REMOTE_COMPANY_CONFIG) {
            setActiveConfiguration(config);
        }
    }

    /**
     * After logout: drops the posted config sections and the user's config; the last company
     * config (if any) becomes active again.
     */
    public void resetDynamicConfig() {
        mContainers.clear();
        String company = mPrefs.getString(PREF_COMPANY_CONFIG, null);
        ClientConfiguration config = null;
        if (company != null) {
            try {
                config = ClientConfiguration.fromJson(ConfigType.REMOTE_COMPANY_CONFIG, company);
            } catch (Exception e) {
                CLog.e(TAG, "stored company config unreadable", e);
            }
        }
        setActiveConfiguration(config != null ? config : new ClientConfiguration(ConfigType.REMOTE_COMPANY_CONFIG, null));
    }

    public void postConfig(ConfigurableContainer config) {
        if (config == null) {
            return;
        }
        mContainers.put(config.getClass(), config);
        mContainerSubject.onNext(config);
    }

    /**
     * Latest posted section of the class (if any), then every later one.
     */
    @SuppressWarnings("unchecked")
    public <T extends ConfigurableContainer> Observable<T> observe(final Class<T> clazz) {
        return Observable.defer(() -> {
            ConfigurableContainer current = mContainers.get(clazz);
            Observable<ConfigurableContainer> later = mContainerSubject.filter(clazz::isInstance);
            return current != null ? later.startWith(current) : later;
        }).map(c -> (T) c);
    }

    public <T extends ConfigurableContainer> void subscribe(Class<T> clazz, Observer<T> observer) {
        this.<T>observe(clazz).subscribe(observer);
    }

    public <T extends ConfigurableContainer> Disposable subscribe(Class<T> clazz, Consumer<T> onNext, Consumer<Throwable> onError) {
        return this.<T>observe(clazz).subscribe(onNext, onError);
    }

    public <T extends ConfigurableContainer> Disposable subscribe(Class<T> clazz, Consumer<T> onNext, Consumer<Throwable> onError, Action onComplete) {
        return this.<T>observe(clazz).subscribe(onNext, onError, onComplete);
    }

    public boolean hasKey(String key) {
        ClientConfiguration config = mActiveConfiguration;
        return config != null && config.hasKey(key);
    }

    public String getString(String key) {
        ClientConfiguration config = mActiveConfiguration;
        return config == null ? null : config.getString(key);
    }

    /**
     * A missing key is false.
     */
    public boolean getBoolean(String key) {
        String value = getString(key);
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
    }

    /**
     * A missing or non-numeric value is 0.
     */
    public int getInteger(String key) {
        String value = getString(key);
        if (value == null) {
            return 0;
        }
        try {
            return (int) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            CLog.e(TAG, "not a number for " + key + ": " + value);
            return 0;
        }
    }
}
