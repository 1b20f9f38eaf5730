/*
 * Serializes tick-file rotation, trip start/stop, interrupted trips and sync requests onto one
 * lazily created handler thread, so the methods that run there execute strictly one at a time. The
 * public entry points only post messages; TickMessageHandler dispatches them to
 * closeFilterEngineFile, handleTripStop, handleInterruptedTrip or syncNow. syncNow first gets the
 * filter-engine files ready in the uploads directory, then uploads the waiting files in sorted
 * order, through AWS S3 when available and otherwise through an HTTP proxy. It then notifies the
 * backend, keeps the pending-notification flag in shared preferences and, when work is left,
 * enqueues a WorkManager job that leads back to a sync later.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Keep;
import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;

import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.UploadResult;
import com.talvario.sdk.secrets.SessionSource;
import com.talvario.sdk.tuple.BatteryTuple;
import com.talvario.sdk.tuple.NetworkActivityTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.util.ConcurrentUtils;
import com.talvario.sdk.util.FileUtils;

import app.text.TextHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Manages uploads of tick datasets.
 */
public class TickUploader {

    public static final String TAG = "TickUploader";

    /**
     * Age limit in seconds: 14 * 86,400 = 1,209,600; isFailed drops a file only when both its
     * modification time and its createTime are older than this.
     */
    public static final long MAX_AGE_SEC = 14 * 24 * 60 * 60; // two weeks
    /**
     * Negative bound in seconds (-259,200); an age below it means the timestamp lies more than 72
     * hours ahead of the device clock.
     */
    public static final long REJECT_FUTURE_SEC = -72 * 60 * 60; // reject files 72hrs into future
    /**
     * Message codes in Message.what, dispatched by TickMessageHandler.handleMessage; any other
     * value is only logged.
     */
    public static final int ROTATE = 1000;
    public static final int END_TRIP = 1001;
    public static final int SYNC = 1002;
    public static final int START_TRIP = 1003;
    public static final int INTERRUPTED_TRIP = 1004;

    /**
     * Path of the proxy endpoint for tick file uploads.
     */
    public static final String TICKS_PROXY_UPLOAD_PATH = "upload";

    // singleton
    public static TickUploader instance;

    public final CoreEnv env;
    public final File rawFilesDir;
    public final File uploadsDir;
    public final boolean awsEnabled;

    public final BackendNotifier backendNotifier;
    public final TagStatusManager tagStatusManager;
    public final AppServerAwsTokensTask awsTokensTask;
    /**
     * Guards the lazy creation of handler in getHandler so that concurrent callers share one
     * handler thread.
     */
    public final Object handlerLock = new Object();
    public TickMessageHandler handler;

    /**
     * Returns the existing singleton when there is one, so the context is used only on the first
     * call.
     */
    public static synchronized TickUploader get(Context context) {
        if (instance == null) {
            instance = new TickUploader(new DefaultCoreEnv(context));
        }
        return instance;
    }

    /**
     * Same as get(Context) but with a caller-supplied environment; once an instance exists, env is
     * ignored.
     */
    public static synchronized TickUploader get(CoreEnv env) {
        if (instance == null) {
            instance = new TickUploader(env);
        }
        return instance;
    }

    /**
     * Replaces the singleton outright; later get calls return this instance, including null, which
     * makes the next get build a new one.
     */
    public static synchronized void set(TickUploader instance) {
        TickUploader.instance = instance;
    }

    public TickUploader(CoreEnv env) {
        this.env = env;
        this.backendNotifier = BackendNotifier.getInstance(env);
        this.tagStatusManager = TagStatusManager.get(this.env);
        this.awsTokensTask = new AppServerAwsTokensTask(this.env);
        // Context.getDir creates these private directories if they are absent; rawFilesDir and
        // uploadsDir are handed to FileCompressor, and uploadsDir is the queue that the upload
        // loop drains.
        this.rawFilesDir = this.env.getContext().getDir("fil", Context.MODE_PRIVATE);
        this.uploadsDir = this.env.getContext().getDir("uploads", Context.MODE_PRIVATE);
        FileUtils.dumpDirList(TAG, rawFilesDir, "ctor_rawFiles");
        FileUtils.dumpDirList(TAG, uploadsDir, "ctor_waitingFiles");

        // The AWS SDK is optional; detect whether it is on the classpath.
        boolean doesAwsExist = false;
        // The class lookup only tests for presence; awsEnabled feeds useAwsUpload, which also
        // needs the configuration to allow non-proxy uploads.
        try {
            Class.forName("com.amazonaws.AmazonClientException");
            doesAwsExist = true;
        } catch (ClassNotFoundException ignored) {
            CLog.i(TAG, null, "Not using Aws", null);
            // no aws in classpath
        }
        awsEnabled = doesAwsExist;
    }

    /**
     * Posts ROTATE, with withBackend packed into arg1 as 1 or 0; the handler closes the current
     * tick file unless a trip is recording, then runs syncNow without a log upload.
     */
    public void rotate(TickUploadCallback callback, boolean withBackend) {
        if (callback == null) {
            throw new IllegalArgumentException("rotate called with null callback");
        }
        CLog.d(TAG, callback.id + " rotate");
        Message message = Message.obtain();
        message.what = ROTATE;
        // Message fields carry only ints and one object, so the boolean flags travel as 1/0 and
        // are compared with 1 in handleMessage.
        message.arg1 = withBackend ? 1 : 0;
        message.obj = callback;
        getHandler().sendMessage(message);
    }

    /**
     * Sets the handler's tripRecording flag and closes the current file, which keeps ROTATE from
     * closing files until END_TRIP clears the flag.
     */
    public void onTripStart() {
        getHandler().sendEmptyMessage(START_TRIP);
    }

    /**
     * The tuple and callback are bundled into a TripStopRequest because a Message has only one
     * object slot.
     */
    public void onTripStop(StartStopTuple tuple, TickUploadCallback callback) {
        Message message = Message.obtain();
        message.what = END_TRIP;
        message.obj = new TripStopRequest(tuple, callback);
        getHandler().sendMessage(message);
    }

    /**
     * Shortcut for a sync with no backend scheduling and no log upload.
     */
    public void sync(TickUploadCallback callback) {
        CLog.d(TAG, callback.id + " sync");
        sync(callback, false, false);
    }

    /**
     * Immutable pair passed through Message.obj for END_TRIP.
     */
    private static class TripStopRequest {
        public final StartStopTuple tuple;
        public final TickUploadCallback callback;

        public TripStopRequest(StartStopTuple tuple, TickUploadCallback callback) {
            this.tuple = tuple;
            this.callback = callback;
        }
    }

    /**
     * Builds the handler thread and its handler on first use only; every message posted afterwards
     * goes to the same queue and is processed in order.
     */
    public TickMessageHandler getHandler() {
        synchronized (handlerLock) {
            if (handler == null) {
                CLog.v(TAG, "creating handler");
                // The boolean passed to MonitoredHandlerThread is its own flag; getLooper blocks
                // until the started thread has prepared its looper.
                final HandlerThread handlerThread =
                        new ConcurrentUtils.MonitoredHandlerThread("CmtTickUploader",
                                true);
                handlerThread.start();
                final Looper looper = handlerThread.getLooper();
                handler = new TickMessageHandler(looper);
            }
            return handler;
        }
    }

    /**
     * withBackend lets syncNow enqueue a background upload when work remains; withLogs makes it
     * schedule a device-log upload at the end.
     */
    public void sync(TickUploadCallback callback, boolean withBackend, boolean withLogs) {
        CLog.d(TAG, callback.id + " sync");
        Message message = Message.obtain();
        message.what = SYNC;
        message.arg1 = withBackend ? 1 : 0;
        message.arg2 = withLogs ? 1 : 0;
        message.obj = callback;
        getHandler().sendMessage(message);
    }

    /**
     * Runs on the handler thread; the current tick file is closed before the phantom check, so a
     * phantom trip also ends its file.
     */
    private void handleTripStop(TripStopRequest request) {
        StartStopTuple tuple = request.tuple;
        TickUploadCallback callback = request.callback;

        String fnDataFile = closeFilterEngineFile();
        TextHelper.logVerboseStrings("closeFile ", fnDataFile, TAG);

        // Phantom trips get no dataset entry and no sync; the callback gets false at once.
        if (tuple.phantom) {
            CLog.i(TAG, null, "Postponing upload of phantom " + tuple, null);
            callback.finished(false);
        } else {
            // A battery reading is written only when one can be read; a null tuple is skipped.
            BatteryMonitor batteryMonitor = BatteryMonitor.get(env.getContext());
            BatteryTuple bt = batteryMonitor.readBatteryTuple();
            if (bt != null) {
                TupleWriter.writeBatteryTuple(bt);
            }
            // Registers the closed file name under the trip's drive id so the backend notification
            // can refer to it.
            backendNotifier.addDataset(fnDataFile, tuple.driveId);
            // Posts a new SYNC message rather than calling syncNow directly, so the sync runs
            // after the current message finishes on the same thread.
            sync(callback, true, true);
        }
    }

    /**
     * Posts INTERRUPTED_TRIP with the drive id in Message.obj.
     */
    public void uploadInterruptedTrip(String driveId) {
        Message message = Message.obtain();
        message.what = INTERRUPTED_TRIP;
        message.obj = driveId;
        getHandler().sendMessage(message);
    }

    /**
     * Unlike a normal trip stop, this does not sync at once; it only enqueues a WorkManager
     * upload.
     */
    private void handleInterruptedTrip(String driveId) {
        String fnDataFile = closeFilterEngineFile();
        TextHelper.logInfoStrings("onInterruptedTrip: closeFile ", fnDataFile, TAG, null, null);
        backendNotifier.addDataset(fnDataFile, driveId);
        scheduleTickUpload("TickUploader-onInterruptedTrip");
    }

    /**
     * Any exception from the filter engine is logged and rethrown wrapped by TextHelper, so a
     * failed close escapes the calling handler case.
     */
    private String closeFilterEngineFile() {
        try {
            return env.getFilterEngine().closeFile();
        } catch (Exception e) {
            throw TextHelper.logAndWrapFailure(e,
                    TextHelper.newBuilderFrom("exception thrown when trying to close filterengine file: "),
                    TAG,
                    e);
        }
    }

    /**
     * Builds a one-time TickUploadWorker request whose network constraint follows the Wi-Fi-only
     * setting and enqueues it as unique work named by that tag.
     */
    @Keep
    public EnqueuedWorkRequest scheduleTickUpload(String trigger) {
        final Context context = env.getContext();
        final WorkManager workManager = WorkManager.getInstance(context);

        final WorkRequest.Builder<?, ?> work = new OneTimeWorkRequest.Builder(
            TickUploadWorker.class);
        final Constraints.Builder constraintsBuilder = new Constraints.Builder();
        String workTag;
        // The Wi-Fi-only setting picks both the constraint and the unique work name, so the
        // metered and unmetered modes queue under two different names.
        if (env.getConfiguration().isUploadOnWifiOnly()) {
            workTag = "TickUploader-UNMETERED";
            constraintsBuilder.setRequiredNetworkType(NetworkType.UNMETERED);
        }
        else {
            workTag = "TickUploader-CONNECTED";
            constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        }
        work.addTag(workTag);

        // On failure: retry with exponential backoff starting at 30 seconds.
        ((OneTimeWorkRequest.Builder) work).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS);

        CLog.i(TAG, null, "schedule, trigger=" + trigger + " tag=" + workTag, null);

        work.setConstraints(constraintsBuilder.build());

        final OneTimeWorkRequest workRequest = (OneTimeWorkRequest) work.build();

        // KEEP leaves an already pending job with the same name in place and drops the new
        // request, so repeated triggers do not stack uploads.
        final Operation enqueued = workManager.enqueueUniqueWork(
                workTag, ExistingWorkPolicy.KEEP, workRequest);

        // The returned id is that of the request built here; under KEEP it differs from any job
        // already pending.
        return new EnqueuedWorkRequest(workRequest.getId(), enqueued);
    }

    /**
     * Cancels both unique work names, because either may be pending depending on the Wi-Fi setting
     * at scheduling time.
     */
    @Keep
    public void cancelTickUpload(String trigger) {
        final Context context = env.getContext();
        final WorkManager workManager = WorkManager.getInstance(context);
        CLog.i(TAG, null, "cancelling any existing Worker, trigger=" + trigger, null);
        workManager.cancelUniqueWork("TickUploader-UNMETERED");
        workManager.cancelUniqueWork("TickUploader-CONNECTED");
    }

    /**
     * Builds a FileCompressor over the raw and uploads directories, capped at the configured
     * maximum upload file size, and returns compressPending; syncNow reads false as the
     * filter-engine file not being ready yet.
     */
    public boolean hasFeFinishedWritingTickFiles() {
        final FileCompressor fileCompressor =
            new FileCompressor(
                this.backendNotifier,
                this.rawFilesDir,
                this.uploadsDir,
                  this.env.getInternalConfiguration()
                          .getMaxTickUploadFileSize());
        return fileCompressor.compressPending();
    }

        /**
         * Uploads pending tick files and notifies the backend.
         *
         * @param withBackend schedule a background upload when work remains
         * @param withLogs    also schedule an upload of the device logs
         */
        public void syncNow(boolean withBackend, boolean withLogs, TickUploadCallback callback) {
            // An unauthenticated user causes both directories to be wiped and the current file
            // closed, and the sync ends reporting false.
            if (!this.env.getUserManager().isAuthenticated()) {
                deregisterDevice();
                callback.finished(false);
                return;
            }
            CLog.d(TAG, callback.id + " syncNow start");
            // Tags are registered before any file work, on every authenticated sync.
            this.tagStatusManager.registerTags();

            // Returns early and reports true, so the caller treats work as still outstanding.
            if (!hasFeFinishedWritingTickFiles()) {
                CLog.i(TAG, null, callback.id + " sync giving up for now because FE file is not ready", null);
                callback.finished(true);
                return;
            }
            // Taken after compression so that files just moved into uploadsDir count as pending.
            boolean tickFilesPending = hasPendingUploads();

            // Without a network, defer the upload; when withBackend is set, schedule a worker for it.
            if (!this.env.getConnectionManager().isNetworkAvailable()) {
                if (this.env.getConfiguration().isUploadOnWifiOnly() &&
                    !this.env.getConnectionManager().isWiFiConnected()) {
                    CLog.i(TAG, null, callback.id +
                            " deferring ticks upload because upload via wifi only is set to true and " +
                            "there is no wifi available", null);
                } else {
                    CLog.i(TAG, null, callback.id +
                            " deferring ticks upload because no network is available", null);
                }

                if (withBackend) {
                    CLog.v(TAG, "scheduling trip upload");
                    scheduleTickUpload("TickUploader-syncNow");
                }

                // Returns without touching the pending-notification preference; the callback
                // learns only whether files are waiting.
                callback.finished(tickFilesPending);
                return;
            }
            // Defaults to true, so on a first run with no stored value the backend is notified
            // even if nothing was uploaded.
            boolean backendNotificationPending =
                this.env.getSp().getBoolean("HAS_PENDING_NOTIFICATIONS", true);

            final AwsTokens awsTokens = getAwsTokens();
            final String s3_region = this.env.getInternalConfiguration().getAwsRegion();
            CLog.v(TAG, callback.id + " AwsTokens=" + awsTokens);

            // With AWS in use but no region, nothing can be uploaded, so the sync stops early
            // without persisting state or scheduling.
            if ((s3_region == null) &&
                    useAwsUpload()) {
                // no point running the sync task if we have no region to target.
                CLog.w(TAG, "Attempting to upload ticks with unset aws region", null);
                callback.finished(tickFilesPending);
                return;
            }

            // Tokens are refreshed only when none are cached and AWS is used; if the refresh
            // fails, uploading and notifying are skipped, but the bookkeeping after this block
            // still runs.
            if ((awsTokens == null) && useAwsUpload()
                    && this.awsTokensTask.makeRequest() != NetworkResultStatus.SUCCESS) {
                CLog.w(TAG, callback.id + " Failed to refresh AWS tokens", null);
            } else {
                // Set when at least one dataset was uploaded or the backend notification
                // succeeded; it triggers the trip-list broadcast.
                boolean metSuccess = false;
                // if tick files are still unaccounted for, then we attempt to upload this set and then
                // notify the backend of the same.
                if (tickFilesPending) {
                    final AwsS3Uploader awsS3Uploader;
                    if (useAwsUpload()) {
                        final SessionSource secretsProvider = this.env.getUserManager().getSecretsProvider();
                        awsS3Uploader =
                            new AwsS3Uploader(
                                secretsProvider.getUserSecret(),
                                this.env.getConfiguration().getDeviceID(),
                                    this.env.getInternalConfiguration().getUploadsBucketName(),
                                    this.env.getInternalConfiguration().getS3endpoint(),
                                s3_region);
                    } else {
                        awsS3Uploader = null;
                    }
                    // A null uploader makes uploadWaitingFiles fall back to the proxy uploader.
                    final UploadResult uploadResult = uploadWaitingFiles(callback.id, awsS3Uploader);
                    // Any uploaded dataset forces a backend notification in this same run, even if
                    // the stored flag was false.
                    if (uploadResult.uploadedDatasets.size() > 0) {
                        backendNotificationPending = true;
                        metSuccess = true;
                    }
                    // The directory is listed again because the upload loop deletes files, both
                    // uploaded ones and given-up ones.
                    tickFilesPending = hasPendingUploads();
                    TextHelper.appendThreeStrings(
                        new StringBuilder(),
                        callback.id,
                        " Finished uploading waiting files",
                        TAG);
                } else {
                    TextHelper.appendThreeStrings(
                        new StringBuilder(),
                        callback.id,
                        " No pending uploads",
                        TAG);
                }

                if (backendNotificationPending) {
                    TextHelper.appendThreeStrings(
                        new StringBuilder(),
                        callback.id,
                        " Notifying backend",
                        TAG);
                    // notifyBackend's return value is stored as the new pending flag, so true
                    // means the notification must be retried.
                    backendNotificationPending = backendNotifier.notifyBackend(this.useAwsUpload());
                    CLog.v(TAG, callback.id + " Finished notifying backend, succeeded=" + !backendNotificationPending);
                    if (!backendNotificationPending) {
                        metSuccess = true;
                    }
                } else {
                    TextHelper.appendThreeStrings(
                        new StringBuilder(),
                        callback.id,
                        " Skipping notifying backend",
                        TAG);
                }
                // The datasets table is synced only once no notification is outstanding.
                if (!backendNotificationPending) {
                    backendNotifier.syncDatasetsTable();
                }
                // One broadcast per sync at most, however many datasets were uploaded.
                if (metSuccess) {
                    final Intent successIntent = new Intent("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
                    this.env.getLocalBroadcastManager().sendBroadcast(successIntent);
                }
            }
            final NetworkActivityTuple nt = NetworkActivityTuple.getTuple();
            if (nt != null) {
              TupleWriter.writeNetworkActivity(nt);
            } else {
                CLog.d(TAG, callback.id + " NetworkActivityTuple was null");
            }

            // A remaining last dataset id counts as outstanding work and alone is enough to
            // trigger a reschedule.
            final boolean lastDriveExists = (this.backendNotifier.getLastDatasetId() != null);
            // whatever happens at the backend level, the pending state is written to shared prefs.
            this.env.getSp().edit()
                    .putBoolean("HAS_PENDING_NOTIFICATIONS",
                            backendNotificationPending)
                    .apply();
            // Example: every file uploaded and the backend notified, but getLastDatasetId still
            // returns an id, gives needsReschedule true.
            final boolean needsReschedule =
                    (tickFilesPending ||
                            backendNotificationPending ||
                            lastDriveExists); // if there is any work left, then re-schedule.

            CLog.i(TAG, null,
                    callback.id + " sync ended needsReschedule=" + needsReschedule +
                            " pendingUploads=" + tickFilesPending +
                            " pendingNotifications=" + backendNotificationPending +
                            " lastDriveExists=" + lastDriveExists, null);
            // A reschedule is only enqueued when the caller asked for backend work; otherwise the
            // callback result is the only signal.
            if (needsReschedule) {
                if (withBackend) {
                    CLog.v(TAG, "scheduling trip upload");
                    scheduleTickUpload("TickUploader-syncNow");
                }
            }
            if (withLogs) {
                CLog.v(TAG, "uploading device logs");
                CLog.scheduleUpload();
            }
            // Reports whether files, notifications or a last dataset remain.
            callback.finished(needsReschedule);
            return;
        }

        /**
         * Reads the cached tokens; syncNow treats null as needing a refresh through awsTokensTask.
         */
        public AwsTokens getAwsTokens() {
            return AwsTokens.get();
        }

    /**
     * listFiles returns null if the directory cannot be read, and callers check for that.
     */
    public File[] getPendingUploadFiles() {
        return this.uploadsDir.listFiles();
    }

    /**
     * True only for a readable, non-empty uploads directory; any file counts, even one that
     * getTickFiles would later delete.
     */
    public boolean hasPendingUploads() {
        File[] files = getPendingUploadFiles();
        return files != null && files.length > 0;
    }

    /**
     * Deletes everything in both directories, then closes the filter-engine file and logs its
     * name.
     */
    private void deregisterDevice(){
        FileUtils.cleanDir(TAG, this.rawFilesDir);
        FileUtils.cleanDir(TAG, this.uploadsDir);
        final String fnDataFile = closeFilterEngineFile();
        TextHelper.logInfoStrings("deregisterDevice FE file ", fnDataFile, TAG, null, null);
    }

    /**
     * Runs on the handler thread from getHandler; every case calls into the outer TickUploader, so
     * all uploader work is serialized here.
     */
    private class TickMessageHandler extends ConcurrentUtils.MonitoredHandler {

        /**
         * Touched only on the handler thread: set by START_TRIP, cleared by END_TRIP, read by
         * ROTATE; other message types leave it unchanged.
         */
        public boolean tripRecording = false;

        public TickMessageHandler(Looper looper) {
            super("CmtTickUploader", looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch(msg.what) {
                case ROTATE:
                    this.setEvent("ROTATE");
                    // While a trip records, the tick file is left open so the trip's data stays in
                    // one file; the sync below still runs.
                    if (tripRecording) {
                        CLog.w(TAG, "Skipping rotate while recording trip", null);
                    } else {
                        String fnDataFile = TickUploader.this.closeFilterEngineFile();
                        TextHelper.logInfoStrings("Rotated ticks now, file=", fnDataFile, TAG, null, null);
                    }

                    // ROTATE never uploads logs; arg1 carries the withBackend flag set in rotate.
                    TickUploader.this.syncNow(msg.arg1 == 1, false,
                            (TickUploadCallback) msg.obj);
                    break;
                case END_TRIP:
                    this.setEvent("END_TRIP");
                    // Cleared before handleTripStop, so a failure there does not leave ROTATE
                    // blocked.
                    tripRecording = false;
                    TripStopRequest request = (TripStopRequest) msg.obj;
                    TickUploader.this.handleTripStop(request);
                    break;
                case SYNC:
                    this.setEvent("SYNC");
                    TickUploader.this.syncNow(msg.arg1 == 1, msg.arg2 == 1, (TickUploadCallback) msg.obj);
                    break;
                case START_TRIP:
                    this.setEvent("START_TRIP");
                    // Rotate tick files at trip start. No notifications.
                    tripRecording = true;
                    // Closing at trip start separates pre-trip ticks from the trip's own file.
                    String fnDataFile = TickUploader.this.closeFilterEngineFile();
                    TextHelper.logInfoStrings("Rotated ticks at trip start, file=", fnDataFile, TAG, null, null);
                    break;
                case INTERRUPTED_TRIP:
                    this.setEvent("INTERRUPTED_TRIP");
                    String driveId = (String) msg.obj;
                    TickUploader.this.handleInterruptedTrip(driveId);
                    break;
                default:
                    CLog.w(TAG, TextHelper.concatWithObject("Message type ", msg), null);
                    break;
            }
        }
    }

    /**
     * Fallback uploader that posts each file to the proxy's upload path, authenticated by a token
     * query parameter and a user header.
     */
    private static class ProxyFileUploader implements FileUploader {
        public final OkHttpClient httpClient;
        public final String authToken;
        public final PassThruRequester.CmtRequestBuilder requestFactory;

        public ProxyFileUploader(String authToken, PassThruRequester.CmtRequestBuilder passThruRequester)
        {
            // The client gets the SSL socket factory configured by TrustKitManager before it is
            // built.
            this.httpClient = TrustKitManager.get().addSslSocketFactory(new OkHttpClient().newBuilder()).build();
            this.requestFactory = passThruRequester;
            this.authToken = authToken;
        }

        /**
         * Returns true when the file may be deleted, false to keep it; UploaderException is thrown
         * for non-IO failures.
         */
        @Override
        public boolean upload2(int id, File file) throws UploaderException {
            Map<String, String> params = new HashMap<>();
            params.put("filename", file.getName());
            params.put("token", authToken);

            // The body is the raw file with the bzip2 Content-Encoding header and the JSON media
            // type from PassThruRequester.
            Request.Builder request = requestFactory
                    .getRequestBuilder(TICKS_PROXY_UPLOAD_PATH, params, null)
                    .addHeader(
                            "X-Cmt-Userid", requestFactory.sessionProvider.getUserSecret()
                    )
                    .addHeader(
                            "Content-Encoding",
                            "bzip2"
                    )
                    .post(RequestBody.create(file, PassThruRequester.JSON_MEDIA_TYPE));

            Request httpRequest = request.build();
            final String requestDescription = httpRequest.toString();
            CLog.v(TAG, "Posting file " + file + " to " + requestDescription);

            Response httpResponse = null;
            boolean success = false;
            int httpResultCode = 0;
            try {
                httpResponse = httpClient.newCall(httpRequest).execute();
                httpResultCode = httpResponse.code();

                // Any 2xx counts as uploaded.
                if (httpResponse.isSuccessful()) {
                    success = true;
                    CLog.d(TAG, id + " proxy upload OK " + file.getName() + " code=" + httpResultCode);
                } else if (httpResultCode == 400) {
                    success = true;
                    CLog.i(TAG, null, id + " proxy upload, duplicate, " + file.getName() + " backup code=" + httpResultCode, null);
                } else if (httpResultCode == 401) {
                    CLog.e(TAG, id + " Bad api_key");
                    success = false;
                } else if (httpResultCode > 400 && httpResultCode < 500) {
                    CLog.w(TAG, id + " proxy upload rejected, code=" + httpResultCode + " for " + file.getName(), null);
                    success = false;
                } else {
                    CLog.e(TAG, id + " proxy upload failed, code=" + httpResultCode + " for " + file.getName());
                    success = false;
                }

            } catch (IOException ioe) {
                // Network errors return false, so the caller decides via isFailed whether to keep
                // the file.
                CLog.i(TAG, null, id + " proxy upload IOException, " + requestDescription + " " + ioe, null);
                success = false;
            } catch (Exception exc) {
                // Other exceptions are rethrown; upload() catches them, logs them and then applies
                // isFailed.
                throw new UploaderException(id + " proxy upload failed, " + requestDescription + " " + exc);
            } finally {
                // The response is closed in every path to release the connection.
                if (httpResponse != null) {
                    httpResponse.close();
                }
            }

            return success;
        }
    }

    /**
     * Transfers all waiting files to the server.
     *
     * @return the names of the uploaded datasets and whether files are still waiting
     */
    public UploadResult uploadWaitingFiles(
            int id,
            AwsS3Uploader awsS3UploaderPartni) {
        // Lists the directory to the log before any files are touched.
        FileUtils.dumpDirList(TAG, this.uploadsDir, id + " uploadWaitingFiles");
        // Never changed here, so the result always carries 0.
        Long nextAttemptTime = 0L;

        File[] files = getPendingUploadFiles();
        boolean tickFilesPending = false;

        // An unreadable directory yields an empty result with nothing pending.
        if (files == null) {
            return new UploadResult(new ArrayList<>(), false, 0L);
        }

        // Counted before getTickFiles deletes non-tick files, so the log's denominator includes
        // them.
        final int count = files.length;

        List<String> uploadedDatasets = new ArrayList<>();
        // Also deletes files that are not tick files, as a side effect.
        List<TimestampedFile> tickFiles = getTickFiles(files);

        // An S3 uploader is used when syncNow built one; otherwise a proxy uploader is created for
        // this call with the configured token and base URL.
        if (!tickFiles.isEmpty()) {
            if (awsS3UploaderPartni != null) {
                upload(id, tickFiles, uploadedDatasets, awsS3UploaderPartni);
            } else {
                CLog.i(TAG, null, id + " Switching to proxy " +
                        getProxyBaseUrl(), null);
                upload(id, tickFiles, uploadedDatasets,
                        new ProxyFileUploader(env.getInternalConfiguration().getAwsToken(),
                                new PassThruRequester.CmtRequestBuilder(getProxyBaseUrl(),
                                        env.getConfiguration(),
                                        env.getSecretsProvider())));
            }
        }

        // uploadedDatasets.get(0) is the first upload in sort order, logged as the oldest.
        if (count > 0) {
            CLog.i (
                    TAG, null,
                    id + " uploaded " + uploadedDatasets.size() +
                    "/" + count + " files, oldest=" +
                    (uploadedDatasets.isEmpty() ? "null" : uploadedDatasets.get(0)), null);
        }

        // Listed again after the uploads so the pending flag reflects deletions.
        files = getPendingUploadFiles();
        if (files != null && files.length > 0) {
            tickFilesPending = true;
        }
        return new UploadResult(uploadedDatasets, tickFilesPending, nextAttemptTime);
    }

    /**
     * Walks the sorted files in order, removing each from tickFiles once it is uploaded or given
     * up; a kept failure ends the pass.
     */
    public void upload(
        int id,
        List<TimestampedFile> tickFiles,
        List<String> uploadedDatasets,
        FileUploader awsS3UploaderPartni) {
        Iterator<TimestampedFile> iter = tickFiles.iterator();
        // Example with files A, B, C: A uploads and is deleted; B fails but is recent, so the loop
        // stops and C waits for the next sync.
        while (iter.hasNext()) {
            final TimestampedFile timestampedFile = iter.next();
            final File tickFile = timestampedFile.file;
            boolean isUploadSuccess = false;
            try {
                // An UploaderException leaves isUploadSuccess false, so the file goes through
                // isFailed like a returned false.
                isUploadSuccess = awsS3UploaderPartni.upload2(id, tickFile);
                if (isUploadSuccess) {
                    // Datasets are identified by the file's createTime as text.
                    uploadedDatasets.add(timestampedFile.createTime + "");
                    tickFile.delete();
                    CLog.d(TAG, id + " uploaded " + timestampedFile.createTime);
                    iter.remove();
                }
            } catch (UploaderException ue) {
                CLog.e(TAG, id + " UploaderException", ue);
            }
            // Only a failure that isFailed deems permanent lets the loop move on to the next file.
            if (isUploadSuccess) {
                continue;
            }
            else if (isFailed(id, timestampedFile)) {
                // nuke file
                tickFile.delete();
                iter.remove();
            } else {
                // Ends the pass so later files keep their order for the next attempt.
                CLog.i(TAG, null, id + " Stopping uploads", null);
                break;
            }
        }
    }

    /**
     * Parses each file with TimestampedFile.fromFile; files it rejects are deleted at once.
     */
    public List<TimestampedFile> getTickFiles(File[] files) {
        final List<TimestampedFile> tickFiles = new ArrayList<>();
        for (File file : files) {
            // A null result marks a file that is not a tick file.
            TimestampedFile tf = TimestampedFile.fromFile(file, TAG);
            if (tf == null) {
                // not a ticks file
                file.delete();
            } else {
                tickFiles.add(tf);
            }
        }
        // Sorted by TimestampedFile's natural order, which fixes the upload sequence.
        Collections.sort(tickFiles);
        return tickFiles;
    }

    /**
     * Returns true when the file should be deleted instead of retried: too small, too old, or
     * dated too far ahead.
     */
    public boolean isFailed(int id, TimestampedFile timestampedFile) {
        final File tickFile = timestampedFile.file;
        final long result;
        // The file's isTooSmall decides; the 2-byte figure below appears only in the log message.
        if (timestampedFile.isTooSmall()) {
            // The file is too small to be a valid dataset; discard it.
            long size = tickFile.length();
            long minSize = 2L;
            CLog.w(TAG, id + " Failed to upload tick file " + tickFile.getName() +
                " due to size (" + size + " bytes) below minimum threshold (" +
                minSize + " bytes)", null);
            return true;
        } else if ((result = (System.currentTimeMillis() - tickFile.lastModified()) / 1000) > MAX_AGE_SEC &&
            ((Clock.now() / 1000) - timestampedFile.createTime) > MAX_AGE_SEC ) {
            // file is too old, give up on it
            CLog.e(TAG, id + " Failed to upload " + tickFile.getName());
            // Both ages must exceed MAX_AGE_SEC; for example, a file modified 15 days ago with a
            // createTime 3 days ago is kept.
            return true;
        } else if (result < REJECT_FUTURE_SEC &&
            ((Clock.now() / 1000) - timestampedFile.createTime) < REJECT_FUTURE_SEC ) {
            // timestamps too far in the future, e.g. after a phone clock change
            CLog.e(TAG, id + " Tossing file with ts too far in future " + tickFile.getName());
            // Both ages must be below -259,200; a file modified 4 days ahead gives -345,600 and is
            // dropped if its createTime is also more than 72 hours ahead.
            return true;
        } else {
            // keep the file and retry later
            CLog.d(TAG, id + " Will try dataset later " + tickFile.getName());
            // Any other failure keeps the file, and upload() stops the pass.
            return false;
        }
    }

    /**
     * A base URL stored in shared preferences takes precedence over the built-in default.
     */
    private String getProxyBaseUrl() {
        return env.getSp().getString("proxy_server_base_url", "https" +
                "://mobile-proxy.vendor.example");
    }

    /**
     * S3 is used only when the AWS classes are present and the configuration does not force proxy
     * uploads.
     */
    public boolean useAwsUpload() {
        return
                this.awsEnabled &&
                !this.env.getInternalConfiguration().onlyUploadViaProxy();
    }

}
