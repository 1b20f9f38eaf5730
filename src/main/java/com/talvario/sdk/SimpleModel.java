/*
 * A minimal Model that captures context, configuration, user manager and task scheduler once in
 * its constructor and returns null or false from most of the other getters. The lifecycle
 * callbacks only log, except onStart and onStop, which register and unregister this object on the
 * shared BusProvider bus. getGson builds its serializer set afresh on each call.
 */
package com.talvario.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerErrorCodeDeserializer;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DateDeserializer;
import com.talvario.sdk.types.DateSerializer;
import com.talvario.sdk.types.ModelConfiguration;
import com.talvario.sdk.types.TimeZoneDeserializer;
import com.talvario.sdk.types.TimeZoneSerializer;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;

import app.text.TextHelper;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.TimeZone;

public class SimpleModel implements Model {
    public final Configuration configuration;
    public final Context context;
    /**
     * Bound to the main looper, so work posted here runs on the UI thread whichever thread created
     * the model.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final RemoteTaskScheduler taskScheduler;
    public final UserManager userManager;

    /**
     * Configuration, user manager and scheduler are looked up once here and kept in final fields
     * for the model's lifetime.
     */
    public SimpleModel(Context context) {
        this.context = context;
        this.configuration = AppConfiguration.getConfiguration(context);
        this.userManager = UserManager.get(context);
        this.taskScheduler = RemoteTaskScheduler.get(context);
    }

    @Override // com.talvario.sdk.Model
    public Handler getMainHandler() {
        return this.mainHandler;
    }

    @Override // com.talvario.sdk.Model
    public Configuration getConfiguration() {
        return this.configuration;
    }

    @Override // com.talvario.sdk.Model
    public Context getContext() {
        return this.context;
    }

    @Override // com.talvario.sdk.Model
    public RemoteTaskScheduler getTaskScheduler() {
        return this.taskScheduler;
    }

    @Override // com.talvario.sdk.Model
    public long getTime() {
        // Wall-clock time, which can jump if the device clock is changed.
        return System.currentTimeMillis();
    }

    @Override // com.talvario.sdk.Model
    public boolean isAuthenticated() {
        return this.userManager.isAuthenticated();
    }

    @Override // com.talvario.sdk.Model
    public boolean isNetworkAvailable() {
        // Returns false when there is no active network (getActiveNetworkInfo gives null) or when
        // it exists but is not connected.
        ConnectivityManager mgr = (ConnectivityManager) getContext().getSystemService("connectivity");
        NetworkInfo info = mgr.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override // com.talvario.sdk.Model
    public void onCreate(Bundle savedInstanceState) {
        // Logs the user id looked up through UserManager.get rather than through the stored
        // userManager field.
        CLog.i("SimpleModel", null, TextHelper.newBuilderFrom("userID=").append(UserManager.get(this.context).getUserID()).toString(), null);
    }

    @Override // com.talvario.sdk.Model
    public void onDestroy() {
        CLog.v("SimpleModel", "onDestroy");
    }

    @Override // com.talvario.sdk.Model
    public void onPause() {
        CLog.v("SimpleModel", "onPause");
    }

    @Override // com.talvario.sdk.Model
    public void onResume() {
        CLog.v("SimpleModel", "onResume");
    }

    @Override // com.talvario.sdk.Model
    public void onSaveInstanceState(Bundle outState) {
        CLog.v("SimpleModel", "onSaveInstanceState");
    }

    @Override // com.talvario.sdk.Model
    public void onStart() {
        CLog.v("SimpleModel", "onStart");
        // The model receives bus events only between onStart and onStop, so the two must stay
        // paired.
        BusProvider.bus.register(this);
    }

    @Override // com.talvario.sdk.Model
    public void onStop() {
        CLog.v("SimpleModel", "onStop");
        BusProvider.bus.unregister(this);
    }

    @Override // com.talvario.sdk.Model
    public void onTrimMemory(int level) {
    }

    /**
     * The manager getters below return null in this class, so callers must handle null or use a
     * subclass that overrides them.
     */
    @Override // com.talvario.sdk.Model
    public AccountManager getAccountManager() {
        return null;
    }

    @Override // com.talvario.sdk.Model
    @Deprecated
    public FriendManager getFriendManager() {
        return null;
    }

    @Override // com.talvario.sdk.Model
    public Gson getGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new DateDeserializer());
        builder.registerTypeAdapter(Date.class, new DateSerializer());
        builder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        builder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
        builder.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        return builder.create();
    }

    @Override // com.talvario.sdk.Model
    @Deprecated
    public LeaderboardManager getLeaderboardManager() {
        return null;
    }

    @Override // com.talvario.sdk.Model
    public ModelConfiguration getModelConfig() {
        return null;
    }

    @Override // com.talvario.sdk.Model
    public ScoreManager getScoreManager() {
        return null;
    }

    @Override // com.talvario.sdk.Model
    public boolean isForeground() {
        // Always false here, whatever state the app is in.
        return false;
    }

    @Override // com.talvario.sdk.Model
    public TripManager getTripManager() {
        return null;
    }

    @Override // com.talvario.sdk.Model
    public DeviceSettingsManager getDeviceSettingsManager() {
        return null;
    }

    @Override // com.talvario.sdk.Model
    public VehicleTagsManager getVehicleTagsManager() {
        return null;
    }

    @Override // com.talvario.sdk.Model
    public SupportManager getSupportManager() {
        return null;
    }

    @Override // com.talvario.sdk.Model
    public TelematicsServiceManager getServiceManager() {
        return null;
    }

    @Override // com.talvario.sdk.Model
    public void toast(String caller, String text, int duration) {
        // Logs the text under the caller's tag, then shows it; Toast needs a Looper thread, and
        // mainHandler is available for posting from other threads.
        TextHelper.logInfoPair("toast: ", text, caller, null, null);
        Toast.makeText(this.context, text, duration).show();
    }
}
