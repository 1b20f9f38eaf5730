/*
 * Runs the SDK's server sync on one background handler thread and schedules it through
 * WorkManager. sync, poke and sendDeviceSettings only post messages, and SyncHandler sends each
 * one to process, to a poke throttle, or to finish. When the user is authenticated, process runs
 * the profile request, the optional vehicle and tag requests, and the device-settings request. It
 * then fetches config and loads the country data in every case. After a full success it stores a
 * random future timestamp in shared preferences, which later pokes compare against. scheduleWork
 * enqueues SyncWorker as unique one-time or unique periodic work and remembers the request it
 * built.
 */
package com.talvario.sdk;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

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

import com.talvario.sdk.clog.CLogUploader;
import com.talvario.sdk.cms.CmsProvider;
import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.NotificationPermissionState;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.DeviceTuple;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.DeviceSettingsRequest;
import com.talvario.sdk.types.DeviceSettingsResponse;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.ConcurrentUtils;
import com.talvario.sdk.util.MathUtil;
import com.talvario.sdk.util.PermissionUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Periodically attempt to synchronize with the server whilst ensuring forward progress over
 * recent attempts.
 * <p>
 * Sync process is defined as:
 *
 * <ul>
 *     <li>Post profile;</li>
 *     <li>Get vehicles;</li>
 *     <li>Get tags;</li>
 *     <li>Post device settings;</li>
 *     <li>Fetch configuration;</li>
 * </ul>
 * </p>
 */
public class Syncher implements WorkEnqueuer {

    /**
     * One hour in milliseconds, 3,600,000, which fits in an int; it is the base for the post-sync
     * poke delay.
     */
    public static final int ONE_HOUR_MS = (int)TimeUnit.HOURS.toMillis(1);
    /**
     * Process-wide singleton created lazily by get(Context); the public constructor builds
     * instances from the given collaborators without touching this field.
     */
    public static Syncher instance;

    public final CoreEnv env;
    public final ConfigFetcher configManager;
    public final CLogUploader logUploader;
    public final DriveDb driveDb;
    public final TripServiceManager sessionManager;
    public final NonStartManager nonStartManager;
    public final BatteryStateCollector deviceInfoProvider;
    public final CmsProvider cmsProvider;
    public final CountryValidator appConfigLoader;

    /**
     * Guards the lazy creation of handler in getHandler, so concurrent callers share one handler
     * thread.
     */
    public final Object handlerLock = new Object();

    /**
     * Null until the first getHandler call, so callers should go through getHandler rather than
     * reading this field.
     */
    public SyncHandler handler;

    /**
     * Message codes carried in Message.what and dispatched by SyncHandler.handleMessage.
     */
    private static final int SYNC_MSG = 1000;
    private static final int POKE_MSG = 1001;
    private static final int SEND_DEVICE_SETTINGS_MSG = 1002;
    /**
     * Shared-preferences key for the Clock.now() time before which pokes are skipped; process
     * writes it after a successful sync and the POKE_MSG branch reads it.
     */
    public static String pokeAllowTsKey = "syncher_allow_poke_ts";

    /**
     * Set by each scheduleWork call and returned by getLastWorkRequest; null until the first
     * schedule.
     */
    public EnqueuedWorkRequest lastWorkRequest = null;

    public Syncher(final CoreEnv env,
            final ConfigFetcher configManager,
            final CLogUploader logUploader,
            final DriveDb driveDb,
            final TripServiceManager sessionManager,
            final NonStartManager nonStartManager,
            final BatteryStateCollector deviceInfoProvider,
            final CmsProvider cmsProvider,
            final CountryValidator appConfigLoader) {
        this.env = env;
        this.configManager = configManager;
        this.logUploader = logUploader;
        this.driveDb = driveDb;
        this.sessionManager = sessionManager;
        this.nonStartManager = nonStartManager;
        this.deviceInfoProvider = deviceInfoProvider;
        this.cmsProvider = cmsProvider;
        this.appConfigLoader = appConfigLoader;
    }

    /**
     * Synchronized so concurrent first callers build only one instance; later calls ignore the
     * context and return the cached instance.
     */
    public static synchronized Syncher get(final Context context) {
        if (instance == null) {
            DefaultCoreEnv env = new DefaultCoreEnv(context);
            instance = new Syncher(env,
                    ConfigFetcher.getInstance(context),
                    new CLogUploader(env),
                    DriveDb.get(context),
                    TripServiceManager.getInstance(env),
                    NonStartManager.get(env),
                    BatteryStateCollector.getInstance(env),
                    new CmsProvider(context),
                    CountryValidator.getInstance(env));
        }
        return instance;
    }

    /**
     * Runs on the SyncHandler thread for queued work, and is synchronized so direct callers cannot
     * overlap with it. The callback gets true when any counted step failed and false when all of
     * them succeeded.
     */
    public synchronized void process(SyncCallback callback) {
        CLog.v("Syncher", "process " + callback);
        boolean success = true;

        // first, are we even logged in?
        boolean isLoggedIn = env.getUserManager().isAuthenticated();
        if (isLoggedIn) {
            // if we're logged in, make sure the background service is still alive
            sessionManager.backstopServiceWakeup();
        }

        // If the user isn't logged in, skip over the rest of these things to avoid NetworkRequests
        success &= (!isLoggedIn || runTask(new AppServerProfileTask(env)));
        // Vehicles and tags are fetched only for the TAG and EXTERNAL_WITH_TAG detectors. Because
        // &= does not short-circuit, each request still runs after an earlier one failed, while
        // the || skips the network call when logged out and leaves success unchanged.
        if ((env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG)
                || (env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG)) {
            success &= (!isLoggedIn || runTask(new AppServerGetVehiclesTask(env.getContext())));
            success &= (!isLoggedIn || runTask(new AppServerGetTagsTask(env.getContext())));
        }
        // On success the device-settings post also drains the queued device events; see
        // uploadDeviceSettings.
        success &= (!isLoggedIn || uploadDeviceSettings());
        // The config fetch and country loading run even when logged out, and their outcome never
        // affects success.
        if (configManager.isFetchDue()) {
            CLog.i("Syncher", null, "fetching config", null);
            configManager.fetchConfiguration();
        } else {
            CLog.v("Syncher", "already fetched config");
        }
        appConfigLoader.load(env.getContext());

        // Example: if nextInt(3,600,000) returns 600,000, pokeDelay is 1,800,000 + 600,000 =
        // 2,400,000 ms, so pokes in the next 40 minutes are skipped. A failed sync leaves the
        // previous timestamp unchanged.
        if (success) {
            // after a successful sync, pokes are skipped for a random half hour to one and a half hours
            int pokeDelay = (int)(ONE_HOUR_MS / 2 + (MathUtil.getRandom().nextInt(ONE_HOUR_MS)));
            long now = Clock.now();
            long allowPokeTs = now + pokeDelay;
            CLog.v("Syncher", "Setting allowPokeTs=" + allowPokeTs);
            env.getSp().edit().putLong(pokeAllowTsKey, allowPokeTs).apply();
        }
        // Inverted so the callback gets true on failure; finish and sendDeviceSettings pass their
        // flag the same way.
        callback.finished(!success);
    }

    @Override
    public EnqueuedWorkRequest getLastWorkRequest() {
        return lastWorkRequest;
    }

    /**
     * Queues a throttled sync: the handler thread skips it while the stored poke timestamp is
     * still ahead, and otherwise runs process.
     */
    public void poke(final SyncCallback callback) {
        CLog.v("Syncher", "poke: start");
        final Message msg = Message.obtain();
        msg.what = POKE_MSG;
        msg.obj = callback;
        getHandler().sendMessage(msg);
    }

    /**
     * Posts only the device-settings upload. With no network, or while roaming, it reports true to
     * the callback at once on the calling thread and never touches the handler.
     */
    public void sendDeviceSettings(final SyncCallback callback) {
        CLog.v("Syncher", "sendDeviceSettings: start");

        //If no network is connected or if roaming, skip sending this request.
        if (!env.getConnectionManager().isAnyNetworkAvailable() ||
                env.getConnectionManager().isRoaming()) {
            CLog.v("Syncher", "sendDeviceSettings: no network");
            callback.finished(true);
        } else {
            final Message msg = Message.obtain();
            msg.what = SEND_DEVICE_SETTINGS_MSG;
            msg.obj = callback;
            getHandler().sendMessage(msg);
        }
    }

    /**
     * Queues an unconditional full sync. The handler thread handles messages one at a time in
     * order, so back-to-back calls run process one after another.
     */
    public void sync(final SyncCallback callback) {
        CLog.v("Syncher", "sync: start");
        final Message msg = Message.obtain();
        msg.what = SYNC_MSG;
        msg.obj = callback;
        getHandler().sendMessage(msg);
    }

    /**
     * Lazily starts one named handler thread and binds SyncHandler to its looper.
     * HandlerThread.getLooper returns null for a thread that is not alive, so start must come
     * first.
     */
    public SyncHandler getHandler() {
        synchronized (handlerLock) {
            if (this.handler == null) {
                CLog.v("Syncher", "creating handler");
                HandlerThread thread = new ConcurrentUtils
                        .MonitoredHandlerThread("Syncher", true);
                thread.start();

                handler = new SyncHandler(thread.getLooper());
            }
            return handler;
        }
    }

    /**
     * Maps a task outcome to done or not done. SUCCESS and any 4xx code, such as 404, return true.
     * A 500 code or any other failure returns false, which turns the overall sync result into a
     * failure.
     */
    private boolean runTask(AppServerTask task) {
        NetworkResultStatus networkStatus = task.makeRequest();
        if (networkStatus == NetworkResultStatus.SUCCESS) {
            CLog.v("Syncher", task.getTag() + " OK");
            return true;
        } else if (task.getCode() >= 400 && task.getCode() < 500) {
            CLog.w("Syncher", task.getTag() + " post rejected code=" + task.getCode(), null);
            return true; // still done - nothing to do with this failure
        } else {
            CLog.v("Syncher", task.getTag() + " post failed code=" + task.getCode());
        }
        return false;
    }

    /**
     * Handles SEND_DEVICE_SETTINGS_MSG. A logged-out user gets false without any request;
     * otherwise the callback gets true when the upload step failed.
     */
    private void finish(SyncCallback callback) {
        final boolean loggedIn = env.getUserManager().isAuthenticated();
        if (!loggedIn) {
            callback.finished(false);
            return;
        }
        callback.finished(!uploadDeviceSettings());

    }

    /**
     * Posts device settings with all pending device events. Events are removed only when the task
     * itself reports success, so a 4xx rejection returns true here but keeps the events for the
     * next upload.
     */
    private boolean uploadDeviceSettings() {
        List<DeviceEventTuple> events = env.getEventsManager().getEvents();
        // A null event list counts as zero in the logs but is passed on as null in the request.
        int numEvents = events == null? 0: events.size();
        CLog.i("Syncher", null, "Sending update_device_settings with " + numEvents + " device events", null);
        AppServerTask<DeviceSettingsRequest, DeviceSettingsResponse> postDeviceSettingsTask =
                new AppServerSendDeviceSettingsTask(env, buildDeviceSettingsRequest(events));
        boolean success = runTask(postDeviceSettingsTask);
        CLog.v("Syncher", "postDeviceSettings, success=" + success);
        if (postDeviceSettingsTask.isSuccess()) {
            env.getEventsManager().removeSent(events); // clear the sent events
            CLog.d("Syncher", "Success: sent update_device_settings with " + numEvents + " device events");
        } else {
            CLog.w("Syncher", "Failed: update_device_settings received code " + postDeviceSettingsTask.getCode()
                    + " for upload with " + numEvents + " device events", null);
        }
        return success;
    }

    /**
     * Gathers the push token, notification preferences, permission states, pending-upload counts
     * and device diagnostics into one request. The three push toggles default to true when never
     * stored, and the token is null if none was saved.
     */
    public DeviceSettingsRequest buildDeviceSettingsRequest(List<DeviceEventTuple> events) {
        final String token = env.getSp().getString("push_token_local", null);
        final boolean resultsEnabled = env.getSp().getBoolean("pref_push_new_results", true);
        final boolean friendsEnabled = env.getSp().getBoolean("pref_push_friend_requests", true);
        final boolean badgesEnabled = env.getSp().getBoolean("pref_push_new_badge", true);
        final NotificationPermissionState notificationPermissionState = PermissionUtils
                .getNotificationPermissionState(env.getContext());
        final boolean hasGyroscope = env.getSp().getBoolean("pref_has_gyroscope", DeviceSettingsConstants.PREF_HAS_GYROSCOPE_DEFAULT);

        // Counts only pending summaries in WAITING_FOR_UPLOAD; for example, three pending
        // summaries with one in another state give 2.
        Iterator<TripSummary> summariesIterator = driveDb.getPendingDriveSummaries().iterator();
        int waitingForUploadCount = 0;

        while (summariesIterator.hasNext()) {
            TripSummary tripSummary = summariesIterator.next();
            if (tripSummary.tripState == TripState.WAITING_FOR_UPLOAD) {
                waitingForUploadCount++;
            }
        }

        Device.LocationPermissionState locationPermissionState = PermissionUtils
                .getGpsPermissionState(env.getContext());

        // A missing LocationManager, or location turned off system-wide, overrides the app
        // permission state read above and reports SYSTEM_DISABLED.
        LocationManager systemLocationManager = (LocationManager) env.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if(systemLocationManager == null) {
            locationPermissionState = Device.LocationPermissionState.SYSTEM_DISABLED;
        } else if (!PermissionUtils.isLocationEnabled(env.getContext())) {
            locationPermissionState = Device.LocationPermissionState.SYSTEM_DISABLED;
        }
        CLog.v("Syncher", "locationPermissionState=" + locationPermissionState.toString());

        final DeviceSettingsRequest result = new DeviceSettingsRequest(token,
                resultsEnabled, friendsEnabled, badgesEnabled,
                notificationPermissionState,
                env.getConfiguration().isUploadOnWifiOnly(), hasGyroscope,
                env.getContext().getPackageName(),
                waitingForUploadCount,
                logUploader.getPendingFileCount(),
                new DeviceTuple(cmsProvider),
                nonStartManager.getNonStartReasons(),
                locationPermissionState,
                deviceInfoProvider.getDiagnosticsTuple(),
                events
        );
        CLog.d("Syncher", "sending " + result);
        return result;
    }

    /**
     * Returns the handle of the request just built, which is also kept in lastWorkRequest.
     */
    public EnqueuedWorkRequest scheduleWork(boolean recurring) {
        return recurring ? scheduleRecurring() : scheduleNonRecurring();
    }

    /**
     * One-time work under the unique name Syncher. It needs a connected network and retries with
     * exponential backoff starting at 30 seconds. ExistingWorkPolicy.KEEP leaves a pending Syncher
     * request in place and does not enqueue this one.
     */
    private EnqueuedWorkRequest scheduleNonRecurring() {
        CLog.i("Syncher", null, "schedule", null);

        WorkManager workManager = WorkManager.getInstance(env.getContext());
        final OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(SyncWorker.class);
        builder.addTag("Syncher");
        WorkRequest.Builder workRequestBuilder = builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                30L, TimeUnit.SECONDS);
        Constraints.Builder constraints = new Constraints.Builder();
        constraints.setRequiredNetworkType(NetworkType.CONNECTED);

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putBoolean("IS_RECURRING", false);
        workRequestBuilder.setInputData(dataBuilder.build());
        workRequestBuilder.setConstraints(constraints.build());

        // The cast holds because the builder came from OneTimeWorkRequest.Builder, and
        // setBackoffCriteria returns that same builder.
        final OneTimeWorkRequest workRequest = (OneTimeWorkRequest)workRequestBuilder.build();
        Operation uniqueWorkOperation = workManager.enqueueUniqueWork("Syncher",
                ExistingWorkPolicy.KEEP, workRequest);

        return this.lastWorkRequest = new EnqueuedWorkRequest(workRequest.getId(), uniqueWorkOperation);

    }

    /**
     * Periodic work every 4 hours under the unique name Syncher-recurring, with linear 30-second
     * backoff and a connected-network constraint. REPLACE cancels any existing periodic request of
     * that name, so each call restarts the 4-hour schedule.
     */
    private EnqueuedWorkRequest scheduleRecurring() {
        CLog.i("Syncher", null, "scheduleRecurring", null);

        WorkManager workManager = WorkManager.getInstance(env.getContext());
        PeriodicWorkRequest.Builder builder =
                new PeriodicWorkRequest.Builder(SyncWorker.class,
                        4L, TimeUnit.HOURS);

        builder.addTag("Syncher-recurring");
        WorkRequest.Builder workRequestBuilder = builder.setBackoffCriteria(BackoffPolicy.LINEAR,
                30L, TimeUnit.SECONDS);
        Constraints.Builder constraints = new Constraints.Builder();
        constraints.setRequiredNetworkType(NetworkType.CONNECTED);

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putBoolean("IS_RECURRING", true);
        workRequestBuilder.setInputData(dataBuilder.build());
        workRequestBuilder.setConstraints(constraints.build());

        final PeriodicWorkRequest workRequest = (PeriodicWorkRequest)workRequestBuilder.build();

        Operation uniqueWorkOperation = workManager.enqueueUniquePeriodicWork("Syncher-recurring",
                ExistingPeriodicWorkPolicy.REPLACE, workRequest);

        return this.lastWorkRequest = new EnqueuedWorkRequest(workRequest.getId(), uniqueWorkOperation);

    }

    /**
     * Static entry point that SyncHandler uses to reach the private finish method.
     */
    public static void finishProcess(final Syncher syncher, final SyncCallback callback) {
        syncher.finish(callback);
    }

    /**
     * Handler bound to the Syncher thread. msg.obj must be a SyncCallback, or the cast in
     * handleMessage throws ClassCastException.
     */
    class SyncHandler extends Handler {

        public SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            SyncCallback callback = (SyncCallback)msg.obj;
            switch (msg.what) {
                case SYNC_MSG:
                    Syncher.this.process(callback);
                    break;
                case POKE_MSG:
                    // With no stored timestamp the default equals now, so the poke goes ahead.
                    // Example: a stored time 20 minutes ahead skips the sync and reports false; a
                    // stored time 2 days ahead fails the one-day bound, and the sync runs anyway.
                    long now = Clock.now();
                    long allowTimestamp = Syncher.getEnv(Syncher.this).getSp().getLong(pokeAllowTsKey, now);
                    // ignore timestamps more than a day ahead
                    if (now < allowTimestamp &&
                            Math.abs(now - allowTimestamp) <= TimeUnit.DAYS.toMillis(1)) {
                        CLog.i("Syncher", null, "Poke, skipped because done recently", null);
                        callback.finished(false);
                    } else {
                        Syncher.this.process(callback);
                    }
                    break;
                // Runs only the device-settings upload, through finish.
                case SEND_DEVICE_SETTINGS_MSG:
                    Syncher.finishProcess(Syncher.this, callback);
                    break;
                // Unknown codes are logged, and their callback is never called.
                default:
                    CLog.w("Syncher", "Unexpected message Type " + msg.what, null);
            }
        }

    }

    /**
     * Static accessor for env, used by SyncHandler's poke branch.
     */
    public static CoreEnv getEnv(Syncher syncher) {
        return syncher.env;
    }

}
