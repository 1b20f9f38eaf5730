/*
 * Turns Bluetooth sightings of tags into SVR records that are uploaded through WorkManager.
 * handleTag classifies each sighting and suppresses repeats from the same MAC within a
 * configurable period. It also lets only one SVR run at a time, using svrInProgress. startSvr
 * pushes a synthetic beacon record into the filter engine. It then either waits for a location
 * broadcast, with an exact timeout alarm as fallback, or schedules the upload at once when
 * location permission is missing. Each scheduleSvrUpload call enqueues the work and cancels the
 * alarm. Its finally block unregisters the receiver and clears svrInProgress so the next tag can
 * start.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Looper;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import com.google.gson.reflect.TypeToken;

import com.talvario.sdk.cms.CmsProvider;
import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.SvrBeaconType;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;

import app.text.TextHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SvrTagHandler implements TagHandler, WorkEnqueuer {
    private static final String TAG = "SvrTagHandler";

    public static SvrTagHandler instance;
    public final CoreEnv env;
    public final CmsProvider cmsProvider;

    /**
     * Keyed by MAC, this holds the time of the last sighting that started an SVR; suppressed
     * sightings do not update it. Only clearLastSeen empties it.
     */
    public final Map<String, Long> lastSeenMillis = new HashMap<>();

    public final long suppressPeriodMillis;
    public final long locationTimeoutMillis;

    public BroadcastReceiver locationReceiver;
    /**
     * Guarded by this instance's monitor. It is set in handleTag and cleared by
     * unregisterLocationReceiver or by a failed beacon push.
     */
    public boolean svrInProgress = false;
    public ExecutorService executor;

    /**
     * Last enqueued upload, exposed through WorkEnqueuer; each scheduleSvrUpload call replaces it.
     */
    public EnqueuedWorkRequest lastWorkRequest;

    public static synchronized SvrTagHandler getInstance(Context context) {
        if (instance == null) {
            instance = new SvrTagHandler(new DefaultCoreEnv(context), new CmsProvider(context));
        }
        return instance;
    }

    public SvrTagHandler(CoreEnv env, CmsProvider cmsProvider) {
        // Both periods come from preferences with the given defaults: 15 * 60 * 1000 = 900000 ms
        // and 2 * 60 * 1000 = 120000 ms, matching the string forms.
        suppressPeriodMillis = Sp.getPreferenceAsLong(env.getSp(), 15 * 60 * 1000L, "svr_suppress_period", "900000");
        locationTimeoutMillis = Sp.getPreferenceAsLong(env.getSp(), 2 * 60 * 1000L, "svr_location_timeout", "120000");
        this.env = env;
        this.cmsProvider = cmsProvider;
    }

    @Override
    public void handleTag(BtScanRecord btScanRecord) {
        long now = Clock.now();
        // An unseen MAC keeps Long.MAX_VALUE, which exceeds any suppress period and also marks the
        // sighting as new in the log below.
        long msSinceLastSeenUnbounded = Long.MAX_VALUE;
        Long lastSeen = lastSeenMillis.get(btScanRecord.macAddress);
        if (lastSeen != null) {
            msSinceLastSeenUnbounded = now - lastSeen;
        }

        SvrBeaconType beaconType;
        // Byte 11 of the raw scan record selects the beacon type; any value not listed falls
        // through to ACTIVE.
        switch(btScanRecord.scanRecord[11]) {
            case (byte)0xc3:
                beaconType = SvrBeaconType.INACTIVE;
                break;
            case (byte)0xc2:
                beaconType = SvrBeaconType.PARKED;
                break;
            case (byte)0xc1:
            default:
                beaconType = SvrBeaconType.ACTIVE;
        }

        synchronized (this) {
            // Example with the default 900000 ms: an SVR started for a MAC at t=1000000. A
            // sighting at t=1500000 gives 500000, which is not greater, so it is ignored. One at
            // t=1950000 gives 950000 and starts a new SVR if none is in progress. Sightings of any
            // MAC are dropped while another SVR runs.
            if (!svrInProgress && msSinceLastSeenUnbounded > suppressPeriodMillis) {
                svrInProgress = true;
                if (msSinceLastSeenUnbounded == Long.MAX_VALUE) {
                    CLog.i(TAG, null, "New tag " + btScanRecord.macAddress + " beaconType=" + beaconType, null);
                } else {
                    CLog.i(TAG, null, "Existing tag " + btScanRecord.macAddress +
                            " but after period " + msSinceLastSeenUnbounded + " > " + suppressPeriodMillis, null);
                }
                // Recorded before startSvr, so this MAC stays suppressed for the full period even
                // when the beacon push throws.
                lastSeenMillis.put(btScanRecord.macAddress, now);

                startSvr(now, btScanRecord.macAddress, beaconType);
            }
        }
    }

    /** Ends an SVR in progress without uploading it: drops its timeout alarm and location receiver. */
    public void stop() {
        AlarmManager am = (AlarmManager) env.getContext().getSystemService(Context.ALARM_SERVICE);
        // Built with the same action, component and request code as the alarm from startSvr; the
        // extras here are placeholders.
        am.cancel(buildTimeoutIntent("com.talvario.svr.action.ACTION_TIMEOUT", 0L, null, -1));
        unregisterLocationReceiver();
    }

    public void clearLastSeen() {
        lastSeenMillis.clear();
    }

    @SuppressLint("MissingPermission")
    private void startSvr(final long ts, final String mac, SvrBeaconType beaconType) {
        CLog.v(TAG, "startNewSvr ts=" + ts + " mac=" + mac + " beaconType=" + beaconType);
        int beaconTypeInt = SvrBeaconType.getBeaconTypeAsInt(beaconType);

        // add beacon as synthetic json record to filterengine data stream
        try {
            String beaconJson = SvrBeaconType.getJson(mac, TimeUnit.MILLISECONDS.toSeconds(ts), beaconType);
            env.getFilterEngine().pushJSON("beacon", beaconJson);
        } catch (Exception e) {
            // Cleared before rethrowing so a failed push does not block later SVRs; the wrapped
            // failure propagates out of handleTag.
            svrInProgress = false;
            throw TextHelper.logAndWrapFailure(e, TextHelper.newBuilder("exception thrown when trying to push beacon json entry to filterengine: "), TAG, e);
        }

        // Register for a location update broadcast within the timeout period.
        // If we receive a location update, we'll finish the SVR including the location.
        // If timed out, we'll finish the SVR without a location.
        if (PermissionUtils.hasMinimalGpsPermission(env.getContext())) {
            final IntentFilter locationIntentFilter = new IntentFilter();
            locationIntentFilter.addAction("com.talvario.cms.action.ACTION_LOCATION_RECEIVED");

            locationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without a location is ignored, and the SVR keeps waiting for
                    // another broadcast or for the timeout.
                    Location loc = intent.getParcelableExtra("location");
                    TextHelper.logVerboseObject("onReceive ", loc, TAG);
                    if (loc != null) {
                        // Scheduling unregisters this receiver in its finally block, which ends
                        // further deliveries for this SVR.
                        scheduleSvrUpload(ts, mac, new com.talvario.sdk.tuple.Location(loc, null), beaconType);
                    }
                }
            };
            env.getLocalBroadcastManager().registerReceiver(locationReceiver, locationIntentFilter);

            requestLocationUpdates();

            AlarmManager am = (AlarmManager) env.getContext().getSystemService(Context.ALARM_SERVICE);
            PendingIntent alarmIntent = buildTimeoutIntent("com.talvario.svr.action.ACTION_TIMEOUT", ts, mac, beaconTypeInt);

            // Cancelling first drops any alarm left from an earlier SVR, and FLAG_CANCEL_CURRENT
            // replaces the older PendingIntent so the new extras are delivered. With the default
            // 120000 ms, the alarm fires two minutes of elapsed time later and wakes the device if
            // needed.
            am.cancel(alarmIntent);
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, Clock.elapsedRealtime() + locationTimeoutMillis, alarmIntent);
        } else {
            CLog.w(TAG, "startNewSvr ts=" + ts + " mac=" + mac + " beaconType=" + beaconType +
                    ": no location permission", null);
            // Without permission the upload is scheduled at once with no location, which also
            // clears svrInProgress before this method returns.
            scheduleSvrUpload(ts, mac, null, beaconType);
        }

        // display trip starting
        ServiceNotifier.getInstance(env.getContext()).display(ServiceNotificationType.SVR_ALERT, 0);
    }

    public void onTimeout(Intent intent) {
        try {
            // Missing extras throw here. The catch then only unregisters the receiver and clears
            // svrInProgress, so no upload is scheduled for that SVR.
            String mac = intent.getExtras().getString("mac");
            long ts = intent.getExtras().getLong("ts");
            SvrBeaconType beaconType = SvrBeaconType.getBeaconType(
                    intent.getExtras().getInt("beacon"));
            CLog.v(TAG, "onTimeout action=" + intent.getAction() + " ts=" + ts + " mac=" + mac + " beaconType=" + beaconType);
            scheduleSvrUpload(
                    ts, mac, null, beaconType);
        } catch(Exception e) {
            TextHelper.logWarnObject("onTimeout ", e, TAG, null);
            unregisterLocationReceiver();
        }
    }

    private PendingIntent buildTimeoutIntent(String action, long ts, String mac, int beaconType) {
        return PendingIntent.getBroadcast(env.getContext(), 0,
                new Intent(env.getContext(), SvrReceiver.class).
                        setAction(action).
                        putExtra("mac", mac).
                        putExtra("ts", ts).
                        putExtra("beacon", beaconType),
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void unregisterLocationReceiver() {
        if (locationReceiver != null) {
            env.getLocalBroadcastManager().unregisterReceiver(locationReceiver);
            locationReceiver = null;
        }
        synchronized (this) {
            svrInProgress = false;
        }
    }

    private void requestLocation() {
        requestLocationUpdates();
    }

    private void requestLocationUpdates() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                cmsProvider.requestLocationUpdates(1000L, 1000L, 0.0F, locationTimeoutMillis);
            } catch (Exception e) {
                TextHelper.logWarnObject("startNewSvr: failed to requestLocationUpdates ", e, TAG, null);
            }
        } else {
            // don't request location updates on the main thread; hand the call to a background thread
            synchronized (this) {
                if (executor == null) {
                    // A single worker thread, created on first use and shared by all later
                    // main-thread requests.
                    executor = Executors.newFixedThreadPool(1);
                }
                // The task re-enters this method off the main looper, so it takes the direct
                // branch.
                executor.execute(() -> requestLocationUpdates());
            }
        }
    }

    @Override
    public EnqueuedWorkRequest getLastWorkRequest() {
        return lastWorkRequest;
    }

    public EnqueuedWorkRequest scheduleSvrUpload(final long ts, final String mac,
                                                 final com.talvario.sdk.tuple.Location location,
                                                 final SvrBeaconType beaconType) {
        try {
            int beaconTypeInt = SvrBeaconType.getBeaconTypeAsInt(beaconType);

            //cancel/remove location timeout alarm
            AlarmManager am = (AlarmManager) env.getContext().getSystemService(Context.ALARM_SERVICE);
            PendingIntent alarmIntent = buildTimeoutIntent("com.talvario.svr.action.ACTION_TIMEOUT", ts, mac, beaconTypeInt);
            // Cancels the fallback alarm, so a location that arrives first keeps the timeout from
            // scheduling again later.
            am.cancel(alarmIntent);

            //data to serialize
            Map<String, Object> data = new HashMap<>();
            data.put("mac", mac);
            data.put("ts", ts);
            data.put("beacon", beaconTypeInt);

            if (location != null) {
                // WorkManager Data holds only primitives, strings and their arrays, so the
                // location travels as a JSON string.
                String json = GsonHelper.getGson().toJson(location, new TypeToken<com.talvario.sdk.tuple.Location>(){}.getType());
                data.put("location", json);
            }

            Data inputData = new Data.Builder().putAll(data).build();

            CLog.i(TAG, null, "scheduling ts=" + ts + " mac=" + mac + " loc=" + location +
                            " beaconType=" + beaconType , null);

            // schedule work
            WorkRequest.Builder<?, ?> builder = new OneTimeWorkRequest.Builder(SvrUploadWorker.class);
            builder.setInputData(inputData);

            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
            Constraints constraints = constraintsBuilder.build();
            builder.setConstraints(constraints);

            // Retries back off exponentially from 30 seconds, and the work runs only once a
            // network is connected.
            builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS);

            String workName = buildWorkName(mac, ts);
            WorkManager workManager = WorkManager.getInstance(env.getContext());
            OneTimeWorkRequest workRequest = (OneTimeWorkRequest) builder.build();
            // REPLACE, with a name built from mac and ts, means a second schedule for the same SVR
            // supersedes the first rather than uploading twice.
            Operation result = workManager.enqueueUniqueWork(workName,
                    ExistingWorkPolicy.REPLACE,
                    workRequest);

            lastWorkRequest = new EnqueuedWorkRequest(workRequest.getId(), result);
            return lastWorkRequest;
        } finally {
            // Runs even when building or enqueueing the work throws, so the receiver is removed
            // and svrInProgress cleared in every case.
            unregisterLocationReceiver();
        }
    }

    public static String buildWorkName(String mac, long ts) {
        // Example: mac m and ts 42 give "SvrTagHandlersvr-m-42"; there is no separator between the
        // TAG prefix and "svr-".
        return TAG + "svr-" + mac + "-" + String.valueOf(ts);
    }
}
