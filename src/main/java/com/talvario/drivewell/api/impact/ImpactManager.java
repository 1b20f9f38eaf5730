package com.talvario.drivewell.api.impact;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvario.drivewell.app.impact.ImpactReceiver;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.ImpactManagerObservable;
import com.talvario.sdk.internal.types.PhoneImpactData;
import com.talvario.sdk.internal.types.TagTripAndImpactData;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import org.joda.time.DateTime;

/**
 * UI side of impact (crash) detection: remembers a detected impact until the user has seen it,
 * and counts the reminder notifications. Settings come from the "impact_detection" config, e.g.
 * {"enabled": true, "retry_enabled": true, "max_retries": 3, "menu_enabled": true}.
 */
public class ImpactManager {
    public static final String TAG = "ImpactManager";
    public static final String CONFIG_KEY = "impact_detection";
    public static final String PREFS_NAME = "impact_manager";
    public static final String PREF_HAS_IMPACT = "has_impact";
    public static final String PREF_IMPACT_TIME = "impact_time";
    public static final String PREF_RETRY_COUNT = "retry_count";
    public static final String PREF_LAST_NOTIFICATION = "last_notification_time";
    public static final int DEFAULT_MAX_RETRIES = 3;

    public static ImpactManager sInstance;

    public final Context mContext;
    public final SharedPreferences mPrefs;
    public final PublishSubject<Long> mImpacts = PublishSubject.create();

    public ImpactManager(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        subscribeToSdkImpacts();
    }

    public static synchronized ImpactManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImpactManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    private void subscribeToSdkImpacts() {
        ImpactManagerObservable bus = ImpactManagerObservable.getInstance();
        bus.subscribeToPhoneOnlyImpacts(new Observer<PhoneImpactData>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(PhoneImpactData data) {
                onImpact();
            }

            @Override
            public void onError(Throwable e) {
                CLog.e(TAG, "phone impact stream failed", e);
            }

            @Override
            public void onComplete() {
            }
        });
        bus.subscribeToTagImpacts(new Observer<TagTripAndImpactData>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(TagTripAndImpactData data) {
                onImpact();
            }

            @Override
            public void onError(Throwable e) {
                CLog.e(TAG, "tag impact stream failed", e);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Records a new impact (when detection is on) and resets the reminder count.
     */
    public void onImpact() {
        if (!isDetectionEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        mPrefs.edit().putBoolean(PREF_HAS_IMPACT, true).putLong(PREF_IMPACT_TIME, now).putInt(PREF_RETRY_COUNT, 0).apply();
        CLog.i(TAG, null, "impact recorded", null);
        // the notice reaches a user who is away from the app; the retry alarm repeats it
        ImpactReceiver.showImpactNotification(mContext);
        if (isRetryEnabled()) {
            ImpactReceiver.scheduleRetryNotification(mContext);
        }
        mImpacts.onNext(now);
    }

    public Observable<Long> impactListener() {
        return mImpacts;
    }

    /**
     * Called once the user has answered the impact screen.
     */
    public void clearImpact() {
        mPrefs.edit().remove(PREF_HAS_IMPACT).remove(PREF_IMPACT_TIME).remove(PREF_RETRY_COUNT).apply();
    }

    public boolean hasImpact() {
        return isDetectionEnabled() && mPrefs.getBoolean(PREF_HAS_IMPACT, false);
    }

    public boolean hasRetryImpact() {
        return hasImpact() && isRetryEnabled();
    }

    private JsonObject config() {
        String value = ConfigUtils.getConfigValue(CONFIG_KEY, "");
        try {
            return value.isEmpty() ? new JsonObject() : JsonParser.parseString(value).getAsJsonObject();
        } catch (Exception e) {
            CLog.e(TAG, "bad impact config " + value, e);
            return new JsonObject();
        }
    }

    private boolean flag(String name) {
        JsonObject config = config();
        return config.has(name) && config.get(name).isJsonPrimitive() && config.get(name).getAsBoolean();
    }

    public boolean isDetectionEnabled() {
        return flag("enabled");
    }

    public boolean isRetryEnabled() {
        return flag("retry_enabled");
    }

    public boolean isImpactMenuEnabled() {
        return flag("menu_enabled");
    }

    public int getMaxRetries() {
        JsonObject config = config();
        return config.has("max_retries") && config.get("max_retries").isJsonPrimitive()
                ? config.get("max_retries").getAsInt() : DEFAULT_MAX_RETRIES;
    }

    public void updateRetryCount() {
        mPrefs.edit().putInt(PREF_RETRY_COUNT, mPrefs.getInt(PREF_RETRY_COUNT, 0) + 1).apply();
    }

    public boolean reachedMaxRetries() {
        return mPrefs.getInt(PREF_RETRY_COUNT, 0) >= getMaxRetries();
    }

    public void setLastImpactNotificationTime(DateTime time) {
        mPrefs.edit().putLong(PREF_LAST_NOTIFICATION, time.getMillis()).apply();
    }

    public DateTime getLastImpactNotificationTime() {
        long millis = mPrefs.getLong(PREF_LAST_NOTIFICATION, 0);
        return millis == 0 ? null : new DateTime(millis);
    }
}
