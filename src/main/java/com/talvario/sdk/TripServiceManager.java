/*
 * Starts and stops the trip recording service through an explicit intent resolved from the
 * internal configuration. It also keeps a persisted record of when the app last came to the
 * foreground. send initialises the SDK, fills in a default trip-start intent and hands it to
 * launchService. launchService decides whether a start is allowed, picks startForegroundService or
 * startService, and arms ServiceLaunchWatchdog when the service is not yet running.
 * backstopServiceWakeup uses the foreground timestamp and an app-upgrade flag to force a start
 * when the app has been away too long or was just upgraded.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.PermissionUtils;

import app.text.TextHelper;

public class TripServiceManager implements IntentSender2 {
    private static final String TAG = "ServiceManager";

    public static TripServiceManager instance;

    /**
     * Persisted flag read and removed by backstopServiceWakeup. While it is set, the next backstop
     * call launches the service unless the service is configured to run in the background.
     */
    public static String appUpgradeWakeupFlag = "APP_UPGRADED_WAKEUP_REQUIRED_FLAG";

    public final CoreEnv env;
    public BroadcastReceiver foregroundReceiver;

    public TripServiceManager(CoreEnv env) {
        this.env = env;
        registerForegroundReceiver();
    }

    public static synchronized TripServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new TripServiceManager(new DefaultCoreEnv(context.getApplicationContext()));
        }
        return instance;
    }

    public static synchronized TripServiceManager getInstance(CoreEnv env) {
        if (instance == null) {
            instance = new TripServiceManager(env);
        }
        return instance;
    }

    private void launchService(Intent intent) {
        // Locking on the manager turns the running check, the watchdog arming and the start call
        // into one step for concurrent senders.
        synchronized (this) {
            boolean alreadyRunning = CmtService.isRunning();
            boolean runsInBackground = env.getConfiguration().doesServiceRunInBackground();
            AppImportance appImportance = BatteryOptimizationUtils.getAppImportance();
            // The importance gate applies only when the service is configured to run in the
            // background and is not already up. Other importance values log the raw process
            // importance code and drop the request, with no start and no watchdog.
            if (!alreadyRunning && runsInBackground) {
                switch (appImportance) {
                    case FOREGROUND:
                    case FOREGROUND_SERVICE:
                    case VISIBLE:
                    case TOP_SLEEPING:
                    case PERCEPTIBLE:
                        // Allow the service to be started
                        break;
                    default: {
                        android.app.ActivityManager.RunningAppProcessInfo myProcessInfo = new android.app.ActivityManager.RunningAppProcessInfo();
                        android.app.ActivityManager.getMyMemoryState(myProcessInfo);
                        int importanceCode = myProcessInfo.importance;
                        CLog.w(TAG, "Cannot start service in background when appImportance is " + appImportance + " code=" + importanceCode, null);
                        return; // Return early to prevent service start
                    }

                }
            }

            CLog.di(TAG, "launch", intent + " already running=" + alreadyRunning + " appImportance=" + appImportance, null);
            // Armed before the start call, so a start that throws or never completes still trips
            // the 25-second check.
            if (!alreadyRunning) {
                ServiceLaunchWatchdog.getInstance(env.getContext()).onLaunchRequested();
            }

            // From API 26 on, foreground-service starts are used only when the service does not
            // run in the background. Background-running configurations and older releases use
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !runsInBackground) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && !PermissionUtils.hasFullLocationPermissions(env.getContext())) {
                    CLog.w(TAG, "starting foreground service without necessary background location permission", null);
                }
                env.getContext().startForegroundService(intent);
            } else {
                env.getContext().startService(intent);
            }

            Boolean isBackgroundRestricted = BatteryOptimizationUtils.isBackgroundRestricted(env.getContext());
            CLog.d(TAG, "isBackgroundRestricted=" + isBackgroundRestricted);
            // isBackgroundRestricted may return null, so only an explicit true triggers the user
            // notification. The notification is shown after the start was attempted.
            if (Boolean.TRUE.equals(isBackgroundRestricted)) {
                CLog.i(TAG, null, "Notifying user background restricted", null);
                ServiceNotifier.getInstance(env.getContext()).display(ServiceNotificationType.BACKGROUND_RESTRICTED, -1);
            }
        }
    }

    private ComponentName getServiceComponent() {
        ComponentName componentName = env.getInternalConfiguration().getComponentName(AppConfiguration.tripRecordingServiceName);
        if (componentName == null) {
            CLog.e(TAG, "Cannot find component name for Trip Recording Service");
            return null;
        }
        CLog.di(TAG, "Trip Recording Service component", componentName.toString(), null);

        return componentName;
    }

    private void registerForegroundReceiver() {
        // Guards against registering a second receiver for the same action.
        if (foregroundReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND");

        foregroundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CLog.v(TAG, "onEnterForeground");
                recordAppForegrounded();
            }
        };
        env.getLocalBroadcastManager().registerReceiver(foregroundReceiver, filter);
    }

    public void stopTripService() {
        ComponentName componentName = getServiceComponent();
        if(componentName==null) {
            return;
        }
        // The stop intent carries only the component, which is enough for an explicit stopService.
        Intent intent = new Intent().setComponent(componentName);
        env.getContext().stopService(intent);
    }

    public void recordAppForegrounded() {
        long now = System.currentTimeMillis();
        CLog.v(TAG, "updateAppForegroundedMillis " + now);
        env.getPersistedSp().edit().putLong("APP_FOREGROUNDED_MILLIS", now).apply();
    }

    @Override
    public void send(Intent startIntent) {
        // SDK initialisation runs first, even when the component lookup below fails and nothing is
        // launched.
        Sdk.init(env.getContext(), TAG, startIntent);

        ComponentName componentName = getServiceComponent();
        if(componentName==null) {
            return;
        }
        if (startIntent == null) {
            startIntent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
        } else {
            TextHelper.logVerboseObject("startService ", startIntent, TAG);
        }
        // Setting the component makes the intent explicit, so caller-supplied intents go to the
        // configured service whatever their own target.
        startIntent = startIntent.setComponent(componentName);

        launchService(startIntent);
    }

    public synchronized void backstopServiceWakeup() {
        boolean doesServiceRunInBackground = env.getConfiguration().doesServiceRunInBackground();
        long lastAppForegroundedMillis = getLastAppForegroundedMillis();
        long elapsedMillis = System.currentTimeMillis() - lastAppForegroundedMillis;
        long maxAppForegroundElapsed = env.getInternalConfiguration().getMaxAppForegroundElapsed();
        // A max of zero or less disables this path. Example: with max 3600000 ms and the app last
        // foregrounded 2 hours ago, elapsed is 7200000 > 3600000. A start is then sent if the
        // service is down and not background-configured. With no stored timestamp the value read
        // is 0, so elapsed is the whole current time and the check passes.
        if (maxAppForegroundElapsed > 0 && elapsedMillis > maxAppForegroundElapsed && !CmtService.isRunning() && !doesServiceRunInBackground) {
            CLog.w(TAG, "backstopServiceWakeup, fg elapsed " + elapsedMillis +
                    ">" + maxAppForegroundElapsed, null);

            Intent startIntent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
            startIntent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", DetectorBelief.AM.getValue());

            send(startIntent);
        } else {
            CLog.v(TAG, "backstopServiceWakeup: skipping");
        }

        SharedPreferences sp = env.getPersistedSp();
        boolean resetNeeded = sp.getBoolean(TripServiceManager.appUpgradeWakeupFlag, false);
        // Independent of the check above, so one call can send two start intents. The flag is
        // removed even when no start is sent because the service runs in the background.
        if (resetNeeded) {
            if (!doesServiceRunInBackground) {
                CLog.i(TAG, null, "backstopServiceWakeup, app upgrade triggering service launch", null);

                Intent startIntent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
                startIntent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", DetectorBelief.ND.getValue());

                send(startIntent);
            }

            sp.edit().remove(TripServiceManager.appUpgradeWakeupFlag).apply();
        }

    }

    public long getLastAppForegroundedMillis() {
        long lastAppForegroundDetectedMillis = env.getPersistedSp().getLong("APP_FOREGROUNDED_MILLIS", 0);
        CLog.v(TAG, "getLastAppForegroundedMillis " + lastAppForegroundDetectedMillis);
        return lastAppForegroundDetectedMillis;
    }
}
