/*
 * Queues external trip start and stop requests and carries them out one at a time on a background
 * thread, reporting each outcome through the request's callback. startTrip and stopTrip only
 * validate and enqueue into the shared static queue. TripProcessor takes requests in FIFO order
 * and hands each to process, which picks a path from the detector type, whether drive detection is
 * active, and whether the service is running or already in a drive. Each path registers a local
 * broadcast receiver, sends a start or stop intent, and waits up to 30 seconds on a latch that the
 * receiver counts down before unregistering. Trip notes skip the queue and go straight to the
 * filter engine on the caller's thread.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ExternalTripCallback;
import com.talvario.sdk.types.InvalidDriveIdException;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.util.ConcurrentUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.StringUtils;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * get creates and caches one instance, and each construction starts a processor thread that takes
 * from the static queue.
 */
public class ExternalTripManager {

    /**
     * Set lazily by get under the class lock; null until the first get call.
     */
    public static ExternalTripManager instance;
    /**
     * Static, so requests from any instance share one FIFO; its capacity is Integer.MAX_VALUE, so
     * add does not block the caller.
     */
    public static final LinkedBlockingQueue<TripRequest> tripRequestQueue =
            new LinkedBlockingQueue<TripRequest>();

    public final Context context;
    public final Configuration configuration;
    public final UserManager userManager;
    public final LocalBroadcastManager broadcastManager;
    public final TagStatusManager tagStatusManager;

    public ExternalTripManager(Context context) {
        // Only the application context is kept, so the long-lived manager and its thread hold no
        // shorter-lived context.
        this.context = context.getApplicationContext();
        configuration = AppConfiguration.getConfiguration(this.context);
        userManager = UserManager.get(this.context);
        broadcastManager = LocalBroadcastManager.getInstance(this.context);
        tagStatusManager = TagStatusManager.get(new DefaultCoreEnv(this.context));
        // The processor thread starts before the constructor returns, so requests queued right
        // after get are picked up; while idle it blocks on the queue.
        new Thread(new TripProcessor(), "ExternalTripProcessor").start();
    }

    /**
     * Synchronized so concurrent first calls build one manager and start one processor thread;
     * later calls ignore their context argument.
     */
    public static synchronized ExternalTripManager get(Context context) {
        if (instance == null) {
            instance = new ExternalTripManager(context);
        }
        return instance;
    }

    /**
     * Validates a caller-supplied drive ID and enqueues a start request; the result arrives later
     * through the callback on the processor thread, not from this call. A null driveId skips
     * validation entirely.
     */
    public synchronized void startTrip(String driveId,
                               ExternalTripCallback callback)
            throws InvalidDriveIdException {

        CLog.i("ExternalTripManager", null, "startTrip starting RecordingDrive", null);

        if (driveId != null) {
            String note = null;
            // Both checks run and the later message wins: with custom IDs disabled and an invalid
            // ID, the exception reads "Passed invalid driveId ..." rather than the not-enabled
            // note.
            boolean isEnabled = configuration.isCustomDriveIdEnabled();
            if (!isEnabled) {
                note = "Custom drive ID not enabled";
            }
            if (!RecordingDrive.isValidDriveId(driveId)) {
                note = "Passed invalid driveId " + driveId;
            }
            if (note != null) {
                CLog.w("ExternalTripManager", note, null);
                throw new InvalidDriveIdException(note);
            }
        }

        // The new request captures the active detector type now, not when it is processed.
        tripRequestQueue.add(new TripRequest(true, driveId, callback));
    }

    public synchronized void stopTrip(ExternalTripCallback callback) {

        CLog.i("ExternalTripManager", null, "stopTrip", null);
        // Stops carry no drive ID; they queue behind any pending starts and run in order.
        tripRequestQueue.add(new TripRequest(false, null, callback));
    }

    public void writeTripNoteMany(String jsonArray) {
        writeNote("external_note_many", jsonArray);
    }

    public void writeTripNoteSingle(String jsonObject) {
        writeNote("external_note_single", jsonObject);
    }

    /**
     * Pushes a JSON note under the given key to the filter engine synchronously on the caller's
     * thread.
     */
    private void writeNote(String key, String json) {
        FilterEngineIF filterEngine = Fe.get(this.context);
        // Parsing only serves the empty-object check: "{}" yields an empty Map and a warning, but
        // the note is still pushed. Malformed JSON makes Gson throw here, before anything is
        // pushed.
        Object tree = new Gson().fromJson(json, Object.class);
        if (tree instanceof Map && ((Map<?, ?>) tree).isEmpty()) {
            CLog.w("ExternalTripManager", "writeJson: equals empty object", null);
        }

        // The log line uses a shortened copy of the JSON so large notes do not flood the log.
        String logString = new StringBuilder().append("[k=").append(key).append(" v=")
                .append(StringUtils.getShortenedString(json, 4)).append("]").toString();

        if (filterEngine != null) {
            try {
                filterEngine.pushJSONListEntry(key, json);
            } catch (Exception e) {
                String message = "exception thrown when trying to push " + key
                        + " json entry to filterengine: " + e.getMessage();
                CLog.e("ExternalTripManager", message, e);
                // Engine failures reach the caller as an unchecked exception wrapping the cause.
                throw new RuntimeException(e);
            }
            final int LARGE_NOTE_SIZE_THRESHOLD = 1000000;
            // Compares String length in characters; e.g. a 1,200,000-character note logs at warn
            // level with that count, while a 500-character one logs at info.
            if (json.length() > LARGE_NOTE_SIZE_THRESHOLD) {
                CLog.w("ExternalTripManager",
                        new StringBuilder().append("writeJson: ").append(logString)
                                .append(" Large note being written bytes=").append(json.length()).toString(), null);
            }
            else {
                CLog.i("ExternalTripManager", null, "writeJson: " + logString, null);
            }
        }
        else {
            CLog.w("ExternalTripManager", "writeJson: FE unavailable " + logString, null);
        }
    }

    /**
     * Sends the external-start intent, blocks the processor thread until a recording-state change
     * is broadcast or 30 seconds pass, then calls onSuccess.
     */
    private void startTripInternal(final TripRequest request) {

        CLog.i(request.logTag, null, "startTripInternal", null);

        final CountDownLatch latch = new CountDownLatch(1);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.RECORDING_STATE_CHANGE");
        // The receiver accepts any RECORDING_STATE_CHANGE without checking its level, and
        // unregisters itself so only the first broadcast counts.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getBroadcastManager(ExternalTripManager.this).unregisterReceiver(this);
                latch.countDown();
            }
        };
        // Registered before the intent is sent so a state change caused by that intent cannot be
        // missed.
        broadcastManager.registerReceiver(receiver, filter);

        StartStopTuple tuple = StartStopTuple.getExternalTripStart(request.driveId);
        final Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
        intent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
        // Tag status is attached as Gson JSON only for EXTERNAL_WITH_TAG; if none is available the
        // start still goes out without it.
        if (request.detectorType == DriveDetectorType.EXTERNAL_WITH_TAG) {
            TagStatus status = tagStatusManager.getTagStatus();
            if (status != null) {
                String json = GsonHelper.getGson().toJson(status);
                intent.putExtra("com.talvario.extra.TAG_STATUS", json);
            } else {
                CLog.w("ExternalTripManager", "Starting EXTERNAL_WITH_TAG trip but"
                        + " TagStatus is not available", null);
            }
        }
        broadcastManager.sendBroadcast(intent);

        try {
            ConcurrentUtils.timedAwait(latch, request.logTag, "startTripInternal", 30, TimeUnit.SECONDS, false);
        } catch (InterruptedException e) {
            CLog.e(request.logTag, "startTripInternal", e);
        }
        // Covers the case where no broadcast arrived before the wait ended; LocalBroadcastManager
        // ignores a receiver that already unregistered itself.
        broadcastManager.unregisterReceiver(receiver);

        CLog.i("ExternalTripManager", null, "startTripInternal: trip started", null);
        request.callback.onSuccess();
    }

    /**
     * Sends a manual stop and waits up to 30 seconds for the recording state to change before
     * calling onSuccess.
     */
    private void stopTripInternal(final TripRequest request) {

        CLog.i(request.logTag, null, "stopTripInternal", null);

        // With no drive in progress nothing is sent, and the stop counts as succeeded at once.
        if (!CmtService.isInDrive()) {
            CLog.w(request.logTag, "No trip is in process", null);
            request.callback.onSuccess();
            return;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.RECORDING_STATE_CHANGE");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getBroadcastManager(ExternalTripManager.this).unregisterReceiver(this);
                RecordingLevel level =
                        intent.getParcelableExtra("com.talvario.extra.RECORDING_STATE_CHANGE_DATA");
                // LOW is the expected level after a stop; any other value is only logged as an
                // error, and the wait still ends.
                if (level == RecordingLevel.LOW) {
                    CLog.i(request.logTag, null, "stopTripInternal: trip stopped", null);
                } else {
                    CLog.e(request.logTag, "stopTripInternal: unexpectedly received "
                            + "trip started");
                }
                latch.countDown();
            }
        };
        broadcastManager.registerReceiver(receiver, filter);

        StartStopTuple tuple = StartStopTuple.getStop(DriveStartStopMethod.MANUAL);
        final Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
        intent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
        broadcastManager.sendBroadcast(intent);

        try {
            ConcurrentUtils.timedAwait(latch, request.logTag, "stopTripInternal", 30, TimeUnit.SECONDS, false);
        } catch (InterruptedException e) {
            CLog.e(request.logTag, "stopTripInternal", e);
        }
        broadcastManager.unregisterReceiver(receiver);

        request.callback.onSuccess();
    }

    /**
     * Runs when a start arrives mid-drive: ends the current drive with a manual stop, waits up to
     * 30 seconds, then runs the normal start, so the whole call can block for about 60 seconds. No
     * callback is made for the stop itself.
     */
    private void stopTripThenStartTrip(final TripRequest request) {

        CLog.i(request.logTag, null, "stopTripThenStartTrip", null);

        final CountDownLatch latch = new CountDownLatch(1);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.RECORDING_STATE_CHANGE");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getBroadcastManager(ExternalTripManager.this).unregisterReceiver(this);
                RecordingLevel level =
                        intent.getParcelableExtra("com.talvario.extra.RECORDING_STATE_CHANGE_DATA");
                if (level == RecordingLevel.LOW) {
                    CLog.i(request.logTag, null, "stopTripThenStartTrip: trip stopped", null);
                } else {
                    CLog.e(request.logTag, "stopTripThenStartTrip: unexpectedly received"
                            + " trip started");
                }
                latch.countDown();
            }
        };
        broadcastManager.registerReceiver(receiver, filter);

        StartStopTuple tuple = StartStopTuple.getStop(DriveStartStopMethod.MANUAL);
        final Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
        intent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
        broadcastManager.sendBroadcast(intent);

        try {
            ConcurrentUtils.timedAwait(latch, request.logTag, "stopTripThenStartTrip", 30, TimeUnit.SECONDS, false);
        } catch (InterruptedException e) {
            CLog.e(request.logTag, "stopTripThenStartTrip", e);
        }
        broadcastManager.unregisterReceiver(receiver);

        // Reuses the same request, so its drive ID and callback apply to the new trip and
        // onSuccess fires once.
        startTripInternal(request);
    }

    /**
     * Runs when the service is not running: sends a trip-start-detected intent to bring it up,
     * waits up to 30 seconds for ACTION_SERVICE_RUNNING, then starts the trip, for up to about 60
     * seconds in all.
     */
    private void startServiceThenStartTrip(final TripRequest request) {

        CLog.i(request.logTag, null, "startServiceThenStartTrip", null);

        // Wait for the service to report that it is running before starting the trip.
        final CountDownLatch latch = new CountDownLatch(1);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.ACTION_SERVICE_RUNNING");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CLog.i("ExternalTripManager", null, "startServiceThenStartTrip: service started",
                        null);
                getBroadcastManager(ExternalTripManager.this).unregisterReceiver(this);
                latch.countDown();
            }
        };
        broadcastManager.registerReceiver(receiver, filter);

        Intent intent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
        intent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", DetectorBelief.ND.getValue());
        // Sent through TripServiceManager rather than the local broadcast manager; the reply is
        // expected back as a local broadcast.
        TripServiceManager.getInstance(context).send(intent);

        try {
            ConcurrentUtils.timedAwait(latch, request.logTag, "startServiceThenStartTrip", 30, TimeUnit.SECONDS, false);
        } catch (InterruptedException e) {
            CLog.e(request.logTag, "startServiceThenStartTrip", e);
        }
        broadcastManager.unregisterReceiver(receiver);

        startTripInternal(request);
    }

    /**
     * Static accessors used from the inner classes and receivers; each returns the matching field
     * or forwards the call.
     */
    private static LocalBroadcastManager getBroadcastManager(ExternalTripManager externalTripManager) {
        return externalTripManager.broadcastManager;
    }

    private static Configuration getConfiguration(ExternalTripManager externalTripManager) {
        return externalTripManager.configuration;
    }

    private static void processFor(ExternalTripManager externalTripManager, TripRequest request) {
        externalTripManager.process(request);
    }

    /**
     * Raw-typed view of the shared queue; TripProcessor casts what it takes back to TripRequest.
     */
    private static LinkedBlockingQueue getTripQueue()
    {
        return tripRequestQueue;
    }

    /**
     * Immutable snapshot of one request; an inner class so it can read the manager's configuration
     * when it is built.
     */
    private class TripRequest {

        public final boolean start;
        public final String driveId;
        public final ExternalTripCallback callback;
        public final DriveDetectorType detectorType;
        public final String logTag;

        /**
         * callback must be non-null because its id is read for the log tag; e.g. id 7 gives
         * "ExtTrip-7".
         */
        public TripRequest(boolean start, String driveId, ExternalTripCallback callback) {
            this.start = start;
            this.driveId = driveId;
            this.callback = callback;
            this.detectorType = ExternalTripManager.getConfiguration(ExternalTripManager.this).getActiveDriveDetector();
            this.logTag = new StringBuilder("ExtTrip-").append(callback.id).toString();
        }
    }

    /**
     * Single consumer loop: take blocks until a request is queued, and each request is fully
     * processed, including any 30-second waits, before the next is taken.
     */
    private class TripProcessor implements Runnable {

        @Override
        public void run() {
            try {
                while (true) {
                    TripRequest request = (TripRequest)((LinkedBlockingQueue)ExternalTripManager.getTripQueue()).take();
                    ExternalTripManager.processFor(ExternalTripManager.this, request);
                }
            } catch (InterruptedException e) {
                // Interruption while waiting ends the loop, and this thread then handles no
                // further requests.
                CLog.w("ExternalTripManager", "ExternalTripProcessor interrupted", null);
            }
        }
    }

    /**
     * Logs the failure and reports it to the caller; process uses it for its precondition checks.
     */
    private void reportError(final TripRequest request, String error) {
        CLog.e(request.logTag, error);
        request.callback.onError(error);
    }

    /**
     * The detector type is checked for both starts and stops, unless manual recording is enabled.
     * Only starts also require drive detection to be active.
     */
    private void process(TripRequest request) {

        CLog.i(request.logTag, null, "process", null);

        DriveDetectorType type = request.detectorType;
        // Example: a request captured with a non-external detector fails here, unless manual
        // recording is enabled, in which case it goes on.
        if (type != DriveDetectorType.EXTERNAL_ONLY
                && type != DriveDetectorType.EXTERNAL_WITH_TAG && !configuration.isManualRecordEnabled()) {

            String error = "ExternalTripManager requires EXTERNAL type drive detector";
            reportError(request, error);
            return;
        }

        if (request.start) {
            if (!userManager.isDriveDetectionActive()) {
                String error = "Drive detection is not active";
                reportError(request, error);
                return;
            }
            // Service state is sampled once; a stopped service is checked first, so it always goes
            // through startServiceThenStartTrip whatever isInDrive reports.
            boolean isServiceRunning = CmtService.isRunning();
            boolean isInDrive = CmtService.isInDrive();
            CLog.i(request.logTag, null,
                    "process, startTrip isServiceRunning=" + isServiceRunning
                            + " isInDrive=" + isInDrive, null);
            if (!isServiceRunning) {
                // Start the trip after the service becomes available
                startServiceThenStartTrip(request);
            } else if (isInDrive) {
                // A trip is currently in progress; stop it before starting a new one
                stopTripThenStartTrip(request);
            } else {
                // Everything is in place to start a new trip
                startTripInternal(request);
            }
        } else {
            // Stops skip the drive-detection check; stopTripInternal handles the not-in-drive case
            // itself.
            stopTripInternal(request);
        }
    }
}
