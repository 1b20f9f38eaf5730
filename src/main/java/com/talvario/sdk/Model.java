package com.talvario.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.ModelConfiguration;
import com.google.gson.Gson;

/**
 * The SDK facade a host app holds: managers, configuration and lifecycle callbacks.
 */
public interface Model {
    AccountManager getAccountManager();

    Configuration getConfiguration();

    Context getContext();

    DeviceSettingsManager getDeviceSettingsManager();

    FriendManager getFriendManager();

    Gson getGson();

    LeaderboardManager getLeaderboardManager();

    Handler getMainHandler();

    ModelConfiguration getModelConfig();

    ScoreManager getScoreManager();

    TelematicsServiceManager getServiceManager();

    SupportManager getSupportManager();

    RemoteTaskScheduler getTaskScheduler();

    long getTime();

    TripManager getTripManager();

    VehicleTagsManager getVehicleTagsManager();

    boolean isAuthenticated();

    boolean isForeground();

    boolean isNetworkAvailable();

    void onCreate(Bundle savedInstanceState);

    void onDestroy();

    void onPause();

    void onResume();

    void onSaveInstanceState(Bundle outState);

    void onStart();

    void onStop();

    void onTrimMemory(int level);

    void toast(String tag, String text, int duration);
}
