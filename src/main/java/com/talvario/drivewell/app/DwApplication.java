package com.talvario.drivewell.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.configuration.ClientConfigurationManager;
import com.talvario.drivewell.managers.LinkTagScanHandler;
import com.talvario.drivewell.managers.SummaryManager;
import com.talvario.drivewell.util.BehaviorManager;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.DataCache;
import com.talvario.sdk.AppAnalyticsManager;
import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.AppModel;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.OnNextObserver;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.Sdk;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.ModelConfiguration;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.UserSummaryResponse;
import com.talvario.sdk.util.Sp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Application: initialises the SDK, the client configuration and the app-wide model and managers.
 */
public class DwApplication extends Application implements androidx.work.Configuration.Provider {
    public static final String TAG = "DwApplication";
    public static final String WARNING_CHANNEL_ID = "CMT_WARNING_CHANNEL";

    public static DwApplication sInstance;
    public static ClientConfigurationManager mClientConfigManager;
    public static BehaviorManager mBehaviorManager;

    public DataCache mGlobalDataCache;
    public AppModel mModel;
    public AppAnalyticsManager mAnalyticsManager;
    public SummaryManager mSummaryManager;
    public DistractionManager mDistractionManager;
    public SummaryNetworkHandler mSummaryNetworkHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // on a device FirebaseInitProvider does this from the google-services values
        com.google.firebase.FirebaseApp.initializeApp(this);
        Sdk.init(this, TAG);
        Sp.get(this);
        AppPrefs.get(this);
        createWarningChannel();
        // the SDK's ServiceNotifier sends its warnings as local broadcasts
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(new ServiceNotificationReceiver(),
                new android.content.IntentFilter(com.talvario.sdk.types.ServiceConstants.ACTION_WARNING_NOTIFICATION));

        mClientConfigManager = new ClientConfigurationManager(this);
        mGlobalDataCache = new DataCache();
        mAnalyticsManager = new AppAnalyticsManager(this);
        registerActivityLifecycleCallbacks(new com.talvario.sdk.CmtActivityLifecycleCallbacks(mAnalyticsManager));
        mSummaryManager = new SummaryManager();
        mDistractionManager = new DistractionManager();

        mModel = new AppModel(this, new ModelConfiguration(), getServiceConfiguration());
        ((AppConfiguration) mModel.getConfiguration()).setComponentNameForPushNotification(
                new ComponentName(getPackageName(), getString(R.string.main_activity_class)));
        mModel.onCreate(null);
        mBehaviorManager = new BehaviorManager(this, mModel, mClientConfigManager);
        // keeps the impacts the SDK reports while no screen is open
        com.talvario.drivewell.api.impact.ImpactManager.getInstance(this);
    }

    /** WorkManager starts on first use with this configuration (no manifest merger adds its initializer). */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // the main process is the one named for the package (the host leaves ApplicationInfo.processName unset)
        return new androidx.work.Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }

    /** The backend, API key and the components the SDK starts, from resources. */
    public ServiceConfiguration getServiceConfiguration() {
        String[] countries = getResources().getStringArray(R.array.valid_countries);
        Set<String> validCountries = countries.length == 0 ? null : new HashSet<>(Arrays.asList(countries));
        return new ServiceConfiguration(getString(R.string.cmt_api_key), getString(R.string.server_endpoint),
                getResources().getBoolean(R.bool.isReleaseMode),
                new ComponentName(getPackageName(), getString(R.string.trip_recording_service_class)),
                new ComponentName(getPackageName(), ServiceNotificationReceiver.class.getName()),
                validCountries);
    }

    private void createWarningChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(WARNING_CHANNEL_ID,
                    getString(R.string.warning_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public Model getModel() {
        return mModel;
    }

    public AppAnalyticsManager getAnalyticsManager() {
        return mAnalyticsManager;
    }

    public SummaryManager getSummaryManager() {
        return mSummaryManager;
    }

    public DistractionManager getDistractionManager() {
        return mDistractionManager;
    }

    public LinkTagScanHandler getLinkTagScanHandler() {
        return LinkTagScanHandler.getInstance(mModel);
    }

    public void initSummaryNetworkHandler() {
        if (mSummaryNetworkHandler == null) {
            mSummaryNetworkHandler = new SummaryNetworkHandler();
        }
    }

    public SummaryNetworkHandler getSummaryNetworkHandler() {
        initSummaryNetworkHandler();
        return mSummaryNetworkHandler;
    }

    public boolean enabledSummaries() {
        return ConfigUtils.isConfigEnabled(this, getString(R.string.mobile_config_key_enable_summaries), R.bool.enableSummaries);
    }

    public boolean isV1ApiUsed() {
        return ConfigUtils.isConfigEnabled(this, getString(R.string.mobile_config_key_use_v1_api), R.bool.isV1ApiUsed);
    }

    public boolean isAutoResetNotificationsEnabled() {
        return ConfigUtils.isConfigEnabled(this, getString(R.string.mobile_config_key_auto_reset_notifications), R.bool.isAutoResetNotificationsEnabled);
    }

    public boolean isCrashlyticsEnabled() {
        return getResources().getBoolean(R.bool.isCrashlyticsEnabled);
    }

    public boolean isFirebaseAnalyticsEnabled() {
        return getResources().getBoolean(R.bool.isFirebaseAnalyticsEnabled);
    }

    /** Daily alarm; BootReceiver checks the auto-revoke state on "AUTO_RESET". */
    public void scheduleAutoResetNotificationAlarm() {
        setRepeatingBootReceiverAlarm("AUTO_RESET", 0, AlarmManager.INTERVAL_DAY);
    }

    /** Hourly alarm; BootReceiver applies the configured interval on "BATTERY_OPTIMIZATION". */
    public void setBatteryOptimizationDisabledNotification() {
        setRepeatingBootReceiverAlarm("BATTERY_OPTIMIZATION", 1, AlarmManager.INTERVAL_HOUR);
    }

    private void setRepeatingBootReceiverAlarm(String action, int requestCode, long interval) {
        Intent intent = new Intent(this, BootReceiver.class).setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, pendingIntent);
    }

    /**
     * The config value of configKey when set, otherwise the resource resId read as the given type
     * (Boolean, Integer or String).
     */
    @SuppressWarnings("unchecked")
    public static <T> T resolveLocalConfig(String configKey, int resId, Class<T> type) {
        String value = configKey == null ? null : ConfigUtils.getConfigValue(configKey, (String) null);
        if (type == Boolean.class) {
            return (T) (value != null ? Boolean.valueOf(value.trim()) : Boolean.valueOf(sInstance.getResources().getBoolean(resId)));
        } else if (type == Integer.class) {
            return (T) (value != null ? Integer.valueOf(value.trim()) : Integer.valueOf(sInstance.getResources().getInteger(resId)));
        }
        return (T) (value != null ? value : sInstance.getString(resId));
    }

    /** Keeps the latest trip list for the distraction screens. */
    public static class DistractionManager {
        public final List<ProcessedTripSummary> mTrips = new ArrayList<>();

        public synchronized void onTripListChanged(TripList tripList) {
            mTrips.clear();
            if (tripList != null && tripList.trips != null) {
                mTrips.addAll(tripList.trips);
            }
        }

        public synchronized List<ProcessedTripSummary> getTrips() {
            return new ArrayList<>(mTrips);
        }

        public synchronized void clearData() {
            mTrips.clear();
        }
    }

    /** Requests the user summary and posts the response on the bus. */
    public class SummaryNetworkHandler {
        public long mProfileId = -1;

        public void requestSummaries(long shortUserId) {
            if (shortUserId != mProfileId) {
                forceRefreshProfileId(shortUserId);
            }
        }

        public void forceRefreshProfileId(long shortUserId) {
            mProfileId = shortUserId;
            PassThruRequester.get(DwApplication.this).get("/mobile/v3/get_user_summary", UserSummaryResponse.class,
                    new OnNextObserver<UserSummaryResponse>() {
                        @Override
                        public void onNext(UserSummaryResponse response) {
                            BusProvider.bus.post(response);
                        }

                        @Override
                        public void onError(Throwable e) {
                            CLog.e(TAG, "user summary request failed", e);
                            if (mProfileId == shortUserId) {
                                mProfileId = -1;
                            }
                        }
                    });
        }
    }
}
