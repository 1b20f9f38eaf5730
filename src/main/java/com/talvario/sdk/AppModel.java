/*
 * Holds the app's shared state and the feature managers, and drives them through the host
 * lifecycle. The constructor loads and customizes the configuration, then builds each manager with
 * this model so they can reach its context, handlers and configuration. onStart registers with the
 * event bus, subscribes to user-id changes, starts the managers, launches a fresh heartbeat thread
 * and pokes the syncher. onStop undoes these steps. The heartbeat runs heartbeatRunnable 500 ms
 * after its looper is ready and then every 10 s, doing work only while onResume has set
 * foreground. A non-null heartbeatHandler, guarded by lock, marks the heartbeat as running.
 */
package com.talvario.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Toast;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.Heartbeat;
import com.talvario.sdk.types.ModelConfiguration;
import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.Gson;

import app.text.TextHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Locale;
import java.util.Random;

public class AppModel implements Model {
    public static final String PREF_FILE_KEY = "CMT_prefs";
    public static final String RESULTS_DIR_NAME = "results";

    public static final Random random = new Random();
    public final Handler mainHandler;
    /**
     * lock is the same object as this, so synchronized (lock) and synchronized (this) share one
     * monitor.
     */
    public final AppModel lock = this;

    public Disposable subscription;
    /**
     * Keeps bus registration to once per onStart/onStop pair, even when onStart repeats.
     */
    public boolean registeredWithBus = false;

    public final AccountManager accountManager;
    public final UserManager userManager;
    public final ScoreManager scoreManager;
    public final TelematicsServiceManager serviceManager;
    public final TripManager tripManager;
    public final VehicleTagsManager vehicleTagsManager;
    public final Context context;
    public final Configuration configuration;
    public final ModelConfiguration modelConfig;

    /**
     * The handler is created in onLooperPrepared because the thread's looper exists only once the
     * thread is running.
     */
    class HeartbeatThread extends HandlerThread {
        public HeartbeatThread() {
            super("AppModel");
        }

        @Override
        public void onLooperPrepared() {
            // The thread starts under the name "AppModel" and renames itself from inside once its
            // looper is ready.
            Thread.currentThread().setName("HeartbeatThread");
            synchronized (lock) {
                heartbeatHandler = new Handler(getLooper());
                // The first heartbeat runs 500 ms after the looper is ready; later runs reschedule
                // themselves.
                heartbeatHandler.postDelayed(heartbeatRunnable, 500L);
            }
        }
    }

    /**
     * heartbeat thread for executing periodic checks
     */
    public HeartbeatThread heartbeatThread = null;
    /**
     * Null means the heartbeat is stopped: heartbeatRunnable and postHeartbeat both check it under
     * lock before posting.
     */
    public Handler heartbeatHandler;
    public final RemoteTaskScheduler taskScheduler;
    public final DeviceSettingsManager deviceSettingsManager;
    @Deprecated
    public final FriendManager friendManager;
    @Deprecated
    public final LeaderboardManager leaderboardManager;
    public final SupportManager supportManager;
    public final DeviceStateManager deviceStateManager;

    /**
     * Set true in onResume and false in onPause; the heartbeat does its foreground work only while
     * it is true.
     */
    public boolean foreground = false;

    public AppModel(Context context, ModelConfiguration modelConfig, ServiceConfiguration serviceConfiguration) {
        dumpThreadInfo("ctor");
        mainHandler = new Handler(Looper.getMainLooper());

        this.modelConfig = modelConfig;
        this.context = context;
        configuration = AppConfiguration.getConfiguration(context);
        userManager = UserManager.get(context);
        // Customization happens before any manager is built, so managers that read the
        // configuration through this model see the customized values.
        configuration.customizeService(serviceConfiguration);

        taskScheduler = RemoteTaskScheduler.get(context);
        accountManager = new AccountManager(this);
        scoreManager = new ScoreManager(this);
        tripManager = new TripManager(this);
        // Obtained from tripManager, so tripManager must be constructed first.
        vehicleTagsManager = tripManager.getVehicleTagsManager();
        serviceManager = new TelematicsServiceManager(this);
        friendManager = new FriendManager(this);
        leaderboardManager = new LeaderboardManager(this);
        deviceSettingsManager = new DeviceSettingsManager(this);
        supportManager = new SupportManager(this);
        deviceStateManager = new DeviceStateManager(this);
    }

    public void dumpThreadInfo(String where) {
        // Logs the calling thread's id and name at verbose level.
        CLog.v("AppModel", " thread id=" + Thread.currentThread().getId()
                + " name=" + Thread.currentThread().getName());
    }

    @Override
    public AccountManager getAccountManager() {
        return accountManager;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public DeviceSettingsManager getDeviceSettingsManager() {
        return deviceSettingsManager;
    }

    @Override
    @Deprecated
    public FriendManager getFriendManager() {
        return friendManager;
    }

    @Override
    public Gson getGson() {
        return GsonHelper.getGson();
    }

    @Override
    @Deprecated
    public LeaderboardManager getLeaderboardManager() {
        return leaderboardManager;
    }

    @Override
    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public ModelConfiguration getModelConfig() {
        return modelConfig;
    }

    @Override
    public ScoreManager getScoreManager() {
        return scoreManager;
    }

    @Override
    public TelematicsServiceManager getServiceManager() {
        return serviceManager;
    }

    @Override
    public SupportManager getSupportManager() {
        return supportManager;
    }

    @Override
    public RemoteTaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    /**
     * returns System.currentTimeMillis()
     */
    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }

    @Override
    public TripManager getTripManager() {
        return tripManager;
    }

    @Override
    public VehicleTagsManager getVehicleTagsManager() {
        return vehicleTagsManager;
    }

    @Override
    public boolean isAuthenticated() {
        return userManager.isAuthenticated();
    }

    @Override
    public boolean isForeground() {
        return foreground;
    }

    @Override
    public boolean isNetworkAvailable() {
        Context context = getContext();
        ConnectivityManager connManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which yields false, as does
        // a network that exists but is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public void onCreate(Bundle state) {
        Sdk.init(this.context, "AppModel");

        dumpThreadInfo("onCreate");
        serviceManager.onDestroy();

        Locale locale = Locale.getDefault();
        CLog.i("AppModel", null, TextHelper.newBuilderFrom("userID=").append(userManager.getUserID()).append(" locale=").append(locale.toString()).toString(), null);
    }

    @Override
    public void onDestroy() {
        CLog.v("AppModel", "onDestroy");
        if (heartbeatThread != null) {
            // Interrupts the thread rather than quitting its looper; onStop is what nulls the
            // handler and ends rescheduling.
            heartbeatThread.interrupt();
        }
    }

    @Override
    public void onPause() {
        CLog.i("AppModel", null, "onPause", null);
        foreground = false;
        serviceManager.onPause();
    }

    @Override
    public void onResume() {
        CLog.i("AppModel", null, "onResume", null);
        foreground = true;
        serviceManager.onResume();
        tripManager.onResume();
        friendManager.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        CLog.v("AppModel", "onSaveInstanceState");
    }

    /**
     * The Disposable saved in onSubscribe lets onStop cancel this subscription; each onStart makes
     * a new one.
     */
    private void subscribeToUserId() {
        UserManager.get(context).subscribe(new Observer<Long>() {

            @Override
            public void onSubscribe(Disposable d) {
                subscription = d;
            }

            @Override
            public void onNext(Long userId) {
                toast("AppModel", "userid " + userId, Toast.LENGTH_LONG);
                // Any id above zero counts as signed in, so an id of 42 posts AUTHENTICATED, while
                // 0 or a negative id posts DEREGISTERED.
                BusProvider.bus.post(userId > 0 ? AuthStateChange.AUTHENTICATED :
                        AuthStateChange.DEREGISTERED);
            }

            @Override
            public void onError(Throwable e) {
                CLog.e("AppModel", "userid observer", e);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void onStart() {
        CLog.i("AppModel", null, "onStart", null);
        if (!registeredWithBus) {
            BusProvider.bus.register(this);
            registeredWithBus = true;
        }
        subscribeToUserId();

        serviceManager.onStart();

        deviceSettingsManager.onStart();
        accountManager.onStart();
        scoreManager.onStart();
        friendManager.onStart();
        leaderboardManager.onStart();

        vehicleTagsManager.onStart();
        tripManager.onStart();
        supportManager.onStart();
        deviceStateManager.onStart();

        // Quits any earlier heartbeat thread so that only the new thread's looper keeps running
        // the runnable; the new thread then replaces heartbeatHandler.
        if (heartbeatThread != null) {
            heartbeatThread.quit();
        }
        heartbeatThread = new HeartbeatThread();
        heartbeatThread.start();

        Syncher syncher = Syncher.get(getContext());
        // The callback only logs whether the syncher asked to be rescheduled.
        syncher.poke(new SyncCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i("AppModel", null, "syncher finished needsReschedule=" + needsReschedule, null);
            }
        });
    }

    @Override
    public void onStop() {
        CLog.i("AppModel", null, "onStop", null);
        if (registeredWithBus) {
            BusProvider.bus.unregister(this);
            registeredWithBus = false;
        }
        // Disposing ends the user-id subscription from onStart, so no AuthStateChange is posted
        // while stopped.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        deviceStateManager.onStop();
        serviceManager.onStop();

        accountManager.onStop();
        scoreManager.onStop();
        friendManager.onStop();
        leaderboardManager.onStop();
        vehicleTagsManager.onStop();
        tripManager.onStop();

        deviceSettingsManager.onStop();
        supportManager.onStop();

        if (heartbeatThread != null) {
            heartbeatThread.quit();
        }
        // Nulling the handler under lock stops the loop: a run already in progress sees null at
        // its end and does not repost, and postHeartbeat becomes a no-op.
        synchronized (lock) {
            if (heartbeatHandler != null) {
                heartbeatHandler = null;
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void toast(String tag, String text, int duration) {
        TextHelper.logInfoStrings("toast: ", text, tag, null, null);
        // The text is always logged, but a toast is shown only if the configuration allows toasts.
        if (configuration.canShowToasts()) {
            Toast.makeText(getContext(), text, duration).show();
        }
    }

    public Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Exits without rescheduling if onStop has cleared the handler.
            synchronized (lock) {
                if (heartbeatHandler == null) {
                    return;
                }
            }

            if (isForeground()) {
                if (serviceManager != null) {
                    serviceManager.refreshConnections();
                }
                if (tripManager != null) {
                    tripManager.heartbeat();
                }

                BusProvider.bus.post(Heartbeat.FOREGROUND);
            }

            synchronized (lock) {
                if (heartbeatHandler != null) {
                    // Removing pending copies first keeps a single scheduled run; for example, a
                    // postHeartbeat at 3 s cancels the run due at 10 s and reschedules for 13 s.
                    heartbeatHandler.removeCallbacks(heartbeatRunnable);
                    heartbeatHandler.postDelayed(heartbeatRunnable, 10000);
                }
            }
        }
    };

    /**
     * Requests an immediate heartbeat on the heartbeat thread; it does nothing before the looper
     * is ready or after onStop, and the run resets the 10 s cadence.
     */
    public void postHeartbeat() {
        synchronized (lock) {
            if (heartbeatHandler != null) {
                heartbeatHandler.post(heartbeatRunnable);
            }
        }
    }
}
