/*
 * Fetches the server configuration, detects whether it changed, applies and announces a change,
 * and schedules the fetch through WorkManager. fetchConfiguration runs a get-config request,
 * compares the raw body with a copy cached in the "cmt_sdk_cached_config" preferences, and on a
 * change updates Configuration, restarts the Bluetooth scan and sends a local
 * CONFIGURATION_CHANGED broadcast. Successful fetches set RESTART_FLAG and a last-success time,
 * which isFetchDue reads; clearRestartFlag and clearCachedConfig remove those markers so a later
 * check finds a fetch due. scheduleConfigFetch enqueues ConfigFetchWorker either as a four-hourly
 * periodic job or as a single run.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.internal.types.BtScanRestart;
import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.util.Sp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The static instance keeps a Context alive for the whole process; getInstance stores the
 * application context so no Activity is held.
 */
@SuppressLint("StaticFieldLeak")
public class ConfigFetcher {
    private static final String TAG = "ConfigFetcher";

    public static ConfigFetcher instance;
    public final Context context;
    public final Configuration configuration;

    public ConfigFetcher(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    /**
     * The first caller's context and the Configuration read at that moment are captured for good;
     * later calls return the same fetcher whatever context they pass.
     */
    public static synchronized ConfigFetcher getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigFetcher(context.getApplicationContext(), AppConfiguration.getConfiguration(context));
        }
        return instance;
    }

    public ConfigFetchResult fetchConfiguration() {
        AppServerTask task = new AppServerGetConfigTask(context);
        NetworkResultStatus result = task.makeRequest();
        // The same now value is used for the attempt and success timestamps, so after a success
        // both hold the same time.
        long now = System.currentTimeMillis();
        // All writes go through one editor that is applied in the finally block, so the attempt
        // time is saved on every return path, including when an exception escapes.
        SharedPreferences.Editor sp = Sp.get(context).edit();
        sp.putLong("configuration_fetch_last_attempt_ms", now);
        try {
            CLog.v(TAG, "config fetch result=" + result);
            if (result == NetworkResultStatus.SUCCESS) {
                CLog.v(TAG, "raw config " + task.getResponseBody());
                boolean hasChanged;
                // Locking makes compare-save-apply atomic across concurrent fetches: if two
                // fetches return the same new body, only the first sees a change and updates
                // Configuration.
                synchronized (this) {
                    hasChanged = saveRawConfigIfChanged(task.getResponseBody());
                    if (hasChanged) {
                        // Expects getResponse to return a HashMap of String to String; any other
                        // runtime type fails this cast with ClassCastException.
                        configuration.setServerConfiguration((HashMap<String, String>) task.getResponse());
                    } else {
                        CLog.v(TAG, "config unchanged");
                    }
                }
                // The scan restart and broadcast run outside the lock, so listeners reacting to
                // the change never wait on it.
                if (hasChanged) {
                    CLog.i(TAG, null, "broadcasting ACTION_CONFIGURATION_CHANGED", null);
                    BtScanBootstraper.get(context).restart(BtScanRestart.CONFIG_CHANGE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.talvario.action.CONFIGURATION_CHANGED"));
                }
                // RESTART_FLAG and configuration_fetch_last_ms are written only on success, so
                // failed attempts leave isFetchDue's answer unchanged.
                sp.putBoolean("RESTART_FLAG", true);
                sp.putLong("configuration_fetch_last_ms", now);
                return new ConfigFetchResult(false, hasChanged);
            }
            // A 4xx response returns a result whose first value is false, the same as on success;
            // any other failure, such as a 500, reaches the last return with true.
            if (task.getCode() >= 400 && task.getCode() < 500) {
                CLog.w(TAG, "server rejected get_config code=" + task.getCode(), null);
                return new ConfigFetchResult(false, null);
            }
            CLog.v(TAG, "get_config failed code=" + task.getCode());
            return new ConfigFetchResult(true, null);
        } finally {
            sp.apply();
        }
    }

    public void clearRestartFlag() {
        Sp.get(context).edit().remove("RESTART_FLAG").apply();
    }

    /**
     * A fetch is due when RESTART_FLAG is missing or the last success lies more than 3 hours
     * (10,800,000 ms) away; Math.abs also counts a clock set back by over 3 hours, and a missing
     * timestamp reads as 0, which is always far enough away.
     */
    public boolean isFetchDue() {
        return !Sp.get(context).contains("RESTART_FLAG")
                || Math.abs(System.currentTimeMillis() - Sp.get(context).getLong("configuration_fetch_last_ms", 0)) > TimeUnit.HOURS.toMillis(3);
    }

    /**
     * Removing the cached JSON makes the next successful fetch count as a change, and removing the
     * last-success time makes isFetchDue return true; RESTART_FLAG is left in place.
     */
    public void clearCachedConfig() {
        SharedPreferences prefs = context.getSharedPreferences("cmt_sdk_cached_config", Context.MODE_PRIVATE);
        if (prefs.contains("RAW_CONFIG_JSON")) {
            prefs.edit().remove("RAW_CONFIG_JSON").apply();
            CLog.i(TAG, null, "Cleared cached config", null);
        }
        Sp.get(context).edit().remove("configuration_fetch_last_ms").apply();
    }

    private boolean saveRawConfigIfChanged(String rawConfig) {
        SharedPreferences preferences = context.getSharedPreferences("cmt_sdk_cached_config", Context.MODE_PRIVATE);
        String previous = preferences.getString("RAW_CONFIG_JSON", null);
        // A null body counts as unchanged, so Configuration and the cache keep their current
        // values.
        if (rawConfig == null) {
            CLog.e(TAG, "received empty config");
            return false;
        } else if (previous == null || !previous.equals(rawConfig)) {
            CLog.v(TAG, "cached config changed old=" + previous + " new=" + rawConfig);
            preferences.edit().putString("RAW_CONFIG_JSON", rawConfig).apply();
            return true;
        } else {
            CLog.v(TAG, "cached config unchanged");
            return false;
        }
    }

    public EnqueuedWorkRequest scheduleConfigFetch(boolean runAtLeastEvery4hours, boolean wipeConfig) {

        if (wipeConfig) {
            // clear existing configuration on fetch request
            clearCachedConfig();
        }

        // Periodic and one-off requests use different unique names and tags, so one of each can be
        // queued at the same time; the input flag tells the worker which kind it is running as.
        if (runAtLeastEvery4hours) {
            CLog.i(TAG, null, "scheduleRecurring. clearBeforeFetch=" + wipeConfig, null);
            WorkRequest.Builder<?, ?> builder = new PeriodicWorkRequest.Builder(ConfigFetchWorker.class, 4L, TimeUnit.HOURS);
            builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS);
            builder.addTag("ConfigFetcher");
            Map<String, Object> inputValues = new HashMap<>();
            inputValues.put("CONFIG_FETCH_IS_REPEATING_KEY", true);
            Data input = new Data.Builder().putAll(inputValues).build();
            builder.setInputData(input);
            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
            Constraints constraints = constraintsBuilder.build();
            builder.setConstraints(constraints);
            PeriodicWorkRequest request = (PeriodicWorkRequest) builder.build();
            // REPLACE swaps any existing periodic schedule under this name for this request, and
            // the 4-hour period restarts from now.
            Operation operation = WorkManager.getInstance(context).enqueueUniquePeriodicWork("ConfigFetcher", ExistingPeriodicWorkPolicy.REPLACE, request);
            return new EnqueuedWorkRequest(request.getId(), operation);
        }
        CLog.i(TAG, null, "schedule. clearBeforeFetch=" + wipeConfig, null);
        WorkRequest.Builder<?, ?> builder = new OneTimeWorkRequest.Builder(ConfigFetchWorker.class);
        builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS);
        builder.addTag("ConfigFetcher-once");
        Map<String, Object> inputValues = new HashMap<>();
        inputValues.put("CONFIG_FETCH_IS_REPEATING_KEY", false);
        Data input = new Data.Builder().putAll(inputValues).build();
        builder.setInputData(input);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();
        builder.setConstraints(constraints);
        OneTimeWorkRequest request = (OneTimeWorkRequest) builder.build();
        // With KEEP, an unfinished one-off fetch already under this name stays in place and this
        // new request is not added.
        Operation operation = WorkManager.getInstance(context).enqueueUniqueWork("ConfigFetcher-once", ExistingWorkPolicy.KEEP, request);
        return new EnqueuedWorkRequest(request.getId(), operation);
    }

}
