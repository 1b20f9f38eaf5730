/*
 * Uploads the phone's or a tag's latest location for the current trip, during drives and in answer
 * to push messages. Scheduling runs on a timing handler thread (codes 1003 for repeating trip
 * pings, 1004 for push countdowns), which hands each upload to a network handler thread (1001,
 * 1002) so blocking requests do not delay the timers. onTripStart records the target MAC under
 * targetLock and arms pings or a single post; onTripStop clears it and enqueues a WorkManager job
 * for the final upload. Both handlers empty their queues with code 1000 once the user manager's
 * countdown stops being positive.
 */
package com.talvario.sdk;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;

import com.talvario.sdk.cms.CmsProvider;
import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.LiveTracking;
import com.talvario.sdk.internal.types.LiveTrackingLocation;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.util.ConcurrentUtils;

import app.text.TextHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LiveTracker implements WorkEnqueuer {

    /**
     * Set once by get and reused afterwards.
     */
    public static LiveTracker instance;
    public final CoreEnv env;
    public final DriveDb driveDb;
    public final CmsProvider cmsProvider;
    /**
     * Replaced on every scheduleReliableUpload call; null until the first one.
     */
    public EnqueuedWorkRequest lastWorkRequest;
    /**
     * Guards targetMac and postCount, and is held by the ping handler while it decides whether to
     * reschedule.
     */
    public final Object targetLock = new Object();
    /**
     * Guards both handler fields and the two stored subscriptions, so only one thread of each kind
     * is ever created.
     */
    public final Object handlerLock = new Object();
    /**
     * Non-null only between a trip start that enabled tracking and the matching stop; repeating
     * pings stop rescheduling once it becomes null.
     */
    public String targetMac;
    public int postCount;
    public Disposable timingSubscription;
    public Disposable networkSubscription;
    public TimingHandler timingHandler;
    public NetworkHandler networkHandler;

    public LiveTracker(CoreEnv env, DriveDb driveDb, CmsProvider cmsProvider) {
        this.env = env;
        this.driveDb = driveDb;
        this.cmsProvider = cmsProvider;
        lastWorkRequest = null;
    }

    /**
     * Synchronized so two first callers cannot build two trackers; the env given to any later call
     * is ignored.
     */
    public static synchronized LiveTracker get(CoreEnv env) {
        if (instance == null) {
            instance = new LiveTracker(env, DriveDb.get(env.getContext()), new CmsProvider(env.getContext()));
        }
        return instance;
    }

    /**
     * Wraps the platform location in the SDK tuple; returns null when no fix exists or the
     * provider throws, so callers must handle null.
     */
    public Location getLastCmtLocation() {
        try {
            android.location.Location loc = cmsProvider.getLastLocation();
            if (loc != null) {
                return new Location(loc, null);
            }
        } catch (Exception e) {
            TextHelper.logWarnObject("getLastCmtLocation: ", e, "LiveTracker", null);
        }
        return null;
    }

    @Override
    public EnqueuedWorkRequest getLastWorkRequest() {
        return lastWorkRequest;
    }

    /**
     * Pending pings and posts are dropped before the target is cleared, and 1003 is removed again
     * inside the lock: a ping handler only reschedules while holding targetLock with a non-null
     * target, so once this block ends no ping can remain or be re-added.
     */
    public void onTripStop() {
        TimingHandler timingHandler = getTimingHandler();
        timingHandler.removeMessages(1003);

        NetworkHandler networkHandler = getNetworkHandler();
        networkHandler.removeMessages(1001);

        String targetMac;
        synchronized (targetLock) {
            targetMac = this.targetMac;
            this.targetMac = null;
            timingHandler.removeMessages(1003);
        }
        // A null target means tracking never started for this trip or stop already ran, so a
        // second stop does nothing.
        if (targetMac == null) {
            CLog.e("LiveTracker", "onTripStop: no active target");
            return;
        }
        // Any one of the three modes is enough to send the final location.
        if (!env.getInternalConfiguration().isTagLiveTrackingEnabled()
                && !env.getInternalConfiguration().isPhoneOnlyLiveTrackingEnabled()
                && !env.getInternalConfiguration().areAutomaticLocationUpdatesEnabled()) {
            CLog.d("LiveTracker", "onTripEnd: location updates not enabled");
            return;
        }

        CLog.i("LiveTracker", null, "onTripEnd: posting end location", null);
        // The end location goes through WorkManager rather than the network handler, so it waits
        // for connectivity and is retried with backoff.
        scheduleReliableUpload(targetMac);
    }

    /**
     * Requires a connected network and retries with a linear 60 second backoff. The unique name
     * with REPLACE means a new request cancels one still pending, so only the latest upload
     * survives; the tag lets the auth-ended case cancel it. The MAC travels in the worker's input
     * data under the given key.
     */
    public void scheduleReliableUpload(String tagMacAddress) {
        CLog.v("LiveTracker", "scheduleReliableUpload tagMacAddress=" + tagMacAddress);
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(LiveTrackingUploadWorker.class);
        Constraints.Builder constraintBuilder = new Constraints.Builder();
        constraintBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintBuilder.build();
        builder.setConstraints(constraints);
        builder.setBackoffCriteria(BackoffPolicy.LINEAR, 60L, TimeUnit.SECONDS);
        builder.addTag("LiveTracker");

        Map<String, Object> inputData = new HashMap<>();
        inputData.put("LIVE_TRACKER_WORK_TAG_MAC_ADDRESS_KEY", tagMacAddress);
        Data inputDataBuilder = new Data.Builder().putAll(inputData).build();
        builder.setInputData(inputDataBuilder);
        OneTimeWorkRequest workRequest = builder.build();
        Operation operation = WorkManager.getInstance(env.getContext())
                .enqueueUniqueWork("LiveTracker", ExistingWorkPolicy.REPLACE, workRequest);
        // Keeps the request id and enqueue operation so getLastWorkRequest callers can follow the
        // job.
        lastWorkRequest = new EnqueuedWorkRequest(workRequest.getId(), operation);
    }

    public void onTripStart(StartStopTuple start, TagStatus status) {
        // A missing status normalizes to "driver", which stands for phone-only tracking.
        String targetMac = normalizeMac((null != status ? status.tagMacAddress : null));

        // A tag-started trip needs a real tag MAC; without one nothing is scheduled and targetMac
        // stays as it was.
        if (start.method == DriveStartStopMethod.TAG && targetMac.equals("driver")) {
            CLog.e("LiveTracker", "onTripStart: start method is TAG but tagMacAddress is null");
            return;
        }


        // Automatic updates take precedence over the phone-only and tag modes checked below.
        if (env.getInternalConfiguration().areAutomaticLocationUpdatesEnabled()) {
            long delay = env.getInternalConfiguration().getAutomaticLocationPostDelayPeriod();
            // The period is sent as an int in arg1, so non-positive or out-of-range values fall
            // back to 10000 ms; for example a configured 0 becomes 10000.
            if (delay <= 0 || delay >= Integer.MAX_VALUE) {
                delay = 10 * 1000;
            }
            CLog.i("LiveTracker", null, "onTripStart: Starting automatic location updates", null);

            TimingHandler timingHandler = getTimingHandler();
            // Clears every timing message, including any push-message countdown already running.
            timingHandler.removeCallbacksAndMessages(null);
            Message message = Message.obtain();
            message.what = 1003;
            message.obj = targetMac;
            message.arg1 = (int) delay;
            // The first ping always fires 10 s after the start; later pings use the period carried
            // in arg1.
            timingHandler.sendMessageDelayed(message, 10 * 1000);
            synchronized (targetLock) {
                this.targetMac = targetMac;
            }
        } else if ((start.method == DriveStartStopMethod.AUTOMATIC && env.getInternalConfiguration().isPhoneOnlyLiveTrackingEnabled()) ||
                (start.method == DriveStartStopMethod.TAG && env.getInternalConfiguration().isTagLiveTrackingEnabled())) {

            CLog.i("LiveTracker", null, "onTripStart: posting start location", null);
            Message message = Message.obtain();
            message.what = 1001;
            message.obj = targetMac;
            NetworkHandler networkHandler = getNetworkHandler();
            networkHandler.sendMessageDelayed(message, 10 * 1000);

            synchronized (targetLock) {
                this.targetMac = targetMac;
            }
        } else {
            CLog.d("LiveTracker", "onTripStart: location updates not enabled");
        }
    }

    /**
     * Creates the timing thread and handler lazily under handlerLock. Only the caller that created
     * them subscribes to the user manager, and that call is made outside the lock.
     */
    public TimingHandler getTimingHandler() {
        boolean firstTime;
        TimingHandler handler;
        synchronized (handlerLock) {
            firstTime = (timingHandler == null);
            if (firstTime) {
                CLog.v("LiveTracker", "creating timing handler");
                ConcurrentUtils.MonitoredHandlerThread thread = new ConcurrentUtils.MonitoredHandlerThread("CmtLiveTracker-timing", false);
                thread.start();
                timingHandler = new TimingHandler(thread.getLooper());
            }
            handler = timingHandler;
        }

        // drop pending timing work once the user is no longer authenticated
        if (firstTime) {
            env.getUserManager().subscribe(new Observer<Long>() {
                @Override
                public void onComplete() {
                }
                @Override
                public void onError(Throwable e) {
                }
                @Override
                public void onSubscribe(Disposable d) {
                    synchronized (handlerLock) {
                        timingSubscription = d;
                    }
                }

                @Override
                public void onNext(Long countdown) {
                    CLog.v("LiveTracker", TextHelper.newBuilderFrom("onNext auth ").append((countdown > 0)).toString());
                    if (countdown > 0) {
                        return;
                    }
                    synchronized (handlerLock) {
                        if (timingHandler != null) {
                            timingHandler.sendEmptyMessage(1000);
                        }

                    }
                }
            });
        }
        return handler;
    }

    /**
     * Mirrors getTimingHandler for the upload thread, with its own subscription whose 1000 message
     * also cancels queued WorkManager uploads.
     */
    public NetworkHandler getNetworkHandler() {
        boolean firstTime;
        NetworkHandler handler;
        synchronized (handlerLock) {
            firstTime = (networkHandler == null);
            if (firstTime) {
                CLog.v("LiveTracker", "creating network handler");
                ConcurrentUtils.MonitoredHandlerThread thread = new ConcurrentUtils.MonitoredHandlerThread("CmtLiveTracker-network", true);
                thread.start();
                networkHandler = new NetworkHandler(thread.getLooper());
            }
            handler = networkHandler;
        }

        // drop pending uploads once the user is no longer authenticated
        if (firstTime) {
            env.getUserManager().subscribe(new Observer<Long>() {
                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onSubscribe(Disposable d) {
                    synchronized (handlerLock) {
                        networkSubscription = d;
                    }
                }

                @Override
                public void onNext(Long countdown) {
                    CLog.v("LiveTracker", TextHelper.newBuilderFrom("onNext auth ").append((countdown > 0)).toString());
                    if (countdown > 0) {
                        return;
                    }
                    synchronized (handlerLock) {
                        if (networkHandler != null) {
                            networkHandler.sendEmptyMessage(1000);
                        }
                    }
                }
            });
        }
        return handler;
    }

    /**
     * Null and any casing of "driver" map to "driver"; other values are lower-cased with Locale.US
     * so the result does not depend on the device locale, e.g. "AA:BB" becomes "aa:bb".
     */
    public static String normalizeMac(String mac) {
        if (mac == null || "driver".equals(mac.toLowerCase(Locale.US))) {
            return "driver";
        }

        return mac.toLowerCase(Locale.US);
    }

    /**
     * Picks the newest pending drive by start time: any drive for the phone, or only rows for this
     * tag MAC. The MAC is matched as given, so callers pass the normalized form.
     */
    public LiveTracking getLocationRequest(String mac) {
        TextHelper.logVerboseObject("getLocationRequest mac=", mac, "LiveTracker");
        Cursor cursor = null;
        try {
            Location loc = getLastCmtLocation();
            boolean isPhone = "driver".equals(normalizeMac(mac));
            cursor = driveDb.getDb().query("pending_drives",
                    new String[] { "drive_id", "end_lat", "end_lon", "last_update_ts", "tag_trip_number", "tag_connection_count" },
                    isPhone ? null : "tag_mac_address=?", isPhone ? null : new String[] {mac},
                    null, null, "start_ts desc", "1");

            // With no matching drive, a current location is still reported without a drive id;
            // with no location either, the result is null.
            if (cursor.getCount() == 0) {
                CLog.w("LiveTracker", "no trip found: tagMacAddress=" + mac, null);
                if (loc != null) {
                    LiveTrackingLocation tracking = new LiveTrackingLocation(loc);
                    if (isPhone) {
                        return new LiveTracking(null, tracking, false);
                    } else {
                        // default tagConnectionNumber to -1 if no active trip found
                        return new LiveTracking(null, tracking, mac, -1, false);
                    }
                } else {
                    CLog.w("LiveTracker", "No location available to respond to LiveTracking request for " + mac, null);
                }
                return null;
            }
            cursor.moveToNext();

            String driveId = cursor.getString(0);
            float endLat = (float) cursor.getDouble(1);
            float endLon = (float) cursor.getDouble(2);
            long updateTs = cursor.getLong(3);
            int tagConnectionNumber = cursor.getInt(5);
            CLog.v("LiveTracker", "end lat=" + endLat + " lon=" + endLon);

            LiveTrackingLocation tracking;
            boolean inDrive = CmtService.isInDrive();
            // Parsed as (not driving and stored end point non-zero) or no live fix. Example:
            // driving with a fix uses the live location; stopped with a stored end of 0,0 and a
            // fix also uses the live location; no fix at all falls back to the stored values even
            // if they are zero.
            if (!inDrive && (endLat != 0.0 || endLon != 0.0) || loc == null) {
                CLog.v("LiveTracker", "using db location");
                tracking = new LiveTrackingLocation(endLat, endLon, updateTs);
            } else {
                CLog.v("LiveTracker", "using inDrive/best location");

                // allow updating continuously in drive
                tracking = new LiveTrackingLocation(loc);
            }

            if (isPhone) {
                return new LiveTracking(driveId, tracking, inDrive);
            } else {
                return new LiveTracking(driveId, tracking, mac, tagConnectionNumber,inDrive);
            }
        } catch (Exception e) {
            // Any failure, including a database error, is logged and turned into a null result;
            // the finally block still closes the cursor.
            CLog.e("LiveTracker", "getLocationRequest", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The count is total divided by frequency with integer division, forced to 1 when below 1 or
     * when no drive is running. Example: frequency 30 and total 300 give 10, so the first ping
     * fires after 30 s, then nine direct posts happen 30 s apart and the tenth step schedules a
     * WorkManager upload.
     */
    public void onPushMessage(int frequency, int total, String mac) {
        boolean inDrive = CmtService.isInDrive();
        String targetMac = normalizeMac(mac);
        int msgRemaining = 1;
        if (frequency > 0) {
            msgRemaining = total / frequency;
        }
        CLog.i("LiveTracker", null, "onPushMessage inDrive=" + inDrive + " mac=" + targetMac +
                " frequency=" + frequency + " msgRemaining=" + msgRemaining, null);
        if (msgRemaining < 1) {
            msgRemaining = 1;
        }
        if (!inDrive) {
            msgRemaining = 1;
        }
        Message message = Message.obtain();
        message.what = 1004;
        message.obj = targetMac;
        // Seconds become milliseconds here, because the timing handler uses arg1 directly as the
        // next delay.
        message.arg1 = frequency * 1000;
        message.arg2 = msgRemaining;
        if (msgRemaining > 1) {
            TimingHandler timingHandler = getTimingHandler();
            // With more than one ping left, the first waits one period; a single ping is handled
            // at once.
            timingHandler.sendMessageDelayed(message, frequency * 1000L);
        } else {
            TimingHandler timingHandler = getTimingHandler();
            timingHandler.sendMessage(message);
        }
    }

    // returns true when the post failed with other than a client error
    public boolean postLocation(String targetMac) {
        // No location means nothing is sent and postCount is left unchanged.
        LiveTracking location = getLocationRequest(targetMac);
        if (location == null) {
            return false;
        }

        synchronized(targetLock) {
            postCount++;
        }

        CLog.v("LiveTracker", "posting " + location);
        AppServerLiveTrackingTask task = new AppServerLiveTrackingTask(env, location);
        if (task.makeRequest() == NetworkResultStatus.SUCCESS) {
            CLog.v("LiveTracker", "posted OK");
        } else if (task.getCode() >= 400 && task.getCode() < 500) {
            CLog.w("LiveTracker", "post rejected", null);
        } else {
            CLog.v("LiveTracker", TextHelper.newBuilderFrom("post failed code=").append(task.getCode()).toString());
            return true;
        }
        return false;
    }

    /**
     * Runs on the timing thread and only schedules, so blocking uploads on the network thread
     * never delay the next ping.
     */
    class TimingHandler extends Handler {
        TimingHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1000: // auth ended: drop pending messages
                    removeCallbacksAndMessages(null);
                    break;
                case 1003: // intra drive ping
                    CLog.d("LiveTracker", TextHelper.newBuilderFrom("Handling IntraTripPing mac=").append(msg.obj).append(" frequency=").append(msg.arg1).toString());
                    // clear any existing IntraTripPing messages
                    removeMessages(1003);

                    // retrigger intra trip handler
                    Message intraTripMessage = Message.obtain();
                    intraTripMessage.what = 1001;
                    intraTripMessage.obj = msg.obj;
                    NetworkHandler networkHandler = getNetworkHandler();
                    networkHandler.sendMessage(intraTripMessage);

                    // retrigger timing handler
                    Message pingMessage = Message.obtain();
                    pingMessage.what = 1003;
                    pingMessage.obj = msg.obj;
                    pingMessage.arg1 = msg.arg1;
                    TimingHandler timingHandler = getTimingHandler();
                    // Rescheduling happens under targetLock only while a target exists, which is
                    // what lets onTripStop end the chain for good.
                    synchronized (targetLock) {
                        if (targetMac != null) {
                            timingHandler.sendMessageDelayed(pingMessage, msg.arg1);
                        }
                    }
                    break;
                case 1004:
                    CLog.d("LiveTracker", TextHelper.newBuilderFrom("Handling PushMessagPing mac=")
                            .append(msg.obj).append(" frequency=").append(msg.arg1).append(" msgRemaining=")
                            .append(msg.arg2).toString());

                    // clear any existing PushMessageMessages
                    removeMessages(1004);

                    // Each step with more than one ping left posts now and reschedules itself with
                    // one fewer remaining; the last step uses the reliable upload instead.
                    if (msg.arg2 > 1) {
                        // trigger in the network handler
                        Message newMessage = Message.obtain();
                        newMessage.what = 1002;
                        newMessage.obj = msg.obj;
                        NetworkHandler networkHandler1 = getNetworkHandler();
                        networkHandler1.sendMessage(newMessage);

                        // and retrigger ourselves after the frequency period has elapsed
                        Message pushMessagePings = Message.obtain();
                        // PUSHMESSAGE_PING equals 1004, so this message comes back into this same
                        // case.
                        pushMessagePings.what = PUSHMESSAGE_PING;
                        pushMessagePings.obj = msg.obj;
                        pushMessagePings.arg1 = msg.arg1;
                        pushMessagePings.arg2 = msg.arg2 - 1;
                        TimingHandler timingHandler1 = getTimingHandler();
                        timingHandler1.sendMessageDelayed(pushMessagePings, msg.arg1);
                    } else {
                        String tagMac = (String) msg.obj;
                        scheduleReliableUpload(tagMac);
                    }
                    break;
                default:
                    // Unknown codes throw on the timing thread.
                    throw new IllegalArgumentException(TextHelper.newBuilderFrom("Unhandled message ID: ").append(msg.what).toString());
            }
        }
    }

    /**
     * Performs the blocking location posts on its own thread, one at a time.
     */
    class NetworkHandler extends Handler {
        NetworkHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1000: // auth ended: drop pending messages and work
                    removeCallbacksAndMessages(null);
                    // Cancels by the same tag that scheduleReliableUpload puts on its requests.
                    WorkManager.getInstance(env.getContext()).cancelAllWorkByTag("LiveTracker");
                    break;
                case 1001: // IntraTripPing
                    // Dropping queued duplicates means a backlog of pings collapses into one post
                    // of the latest location.
                    removeMessages(1001);
                    postLocation((String) msg.obj);
                    break;
                case 1002: // PushMessagePing
                    removeMessages(1002);
                    postLocation((String) msg.obj);
                    break;
                default:
                    throw new IllegalArgumentException("Message ID received is invalid");
            }
        }
    }

    /**
     * Same value as the push-ping case label, used when that case reschedules itself.
     */
    private static final int PUSHMESSAGE_PING = 1004;
}
