/*
 * Turns phone-only and tag impact events into repeated impact alerts and posts them to the app
 * server, optionally forwarding the server's reply to the host app as a local broadcast. A
 * processing HandlerThread subscribes to the impact bus and the secrets provider, keeps at most
 * one active phone impact and one active tag impact, and enqueues a fresh alert for each about
 * every ten seconds until that impact's stop message fires. Alerts go into the shared
 * pendingAlerts deque. A separate network HandlerThread, started on demand by enqueueImpact,
 * drains the deque one alert at a time, retries failures and shuts itself down once idle.
 * startProcessor must run before any event is handled, and handlerLock guards creation and
 * teardown of both handlers.
 */
package com.talvario.sdk;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.talvario.sdk.internal.types.CrashDetectorAppNotificationPolicy;
import com.talvario.sdk.internal.types.CrashDetectorSimultaneousCrashesPolicy;
import com.talvario.sdk.internal.types.ImpactAlert;
import com.talvario.sdk.internal.types.ImpactAlertPhone;
import com.talvario.sdk.internal.types.ImpactAlertTag;
import com.talvario.sdk.internal.types.ImpactData;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.PhoneImpactData;
import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.internal.types.TagTripAndImpactData;
import com.talvario.sdk.tuple.AuxiliaryPhoneImpactDataTuple;
import com.talvario.sdk.tuple.AuxiliaryTagImpactDataTuple;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.ConcurrentUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpactManager2 {

    /**
     * Guards the three subscription Disposable fields, which are written from subscription
     * callbacks and read during teardown from other threads.
     */
    public final Object eventLock = new Object();
    public ProcessingHandler processingHandler; // guarded by handlerLock
    public NetworkHandler networkHandler; // guarded by handlerLock
    public Disposable tagSubscription; // guarded by eventLock
    public Disposable phoneSubscription; // guarded by eventLock
    public Disposable secretsSubscription; // guarded by eventLock
    /**
     * Last notification policy seen by sendImpactToServer, kept so that a change between posts can
     * be logged.
     */
    public CrashDetectorAppNotificationPolicy crashDetectorPolicy = null; // owned by networkHandler thread
    /**
     * A concurrent deque because the processing thread appends alerts while the network thread
     * polls them and pushes failed ones back onto the front.
     */
    public final Deque<ImpactAlert> pendingAlerts = new ConcurrentLinkedDeque<>();
    public final Object handlerLock = new Object();

    public final CoreEnv env;
    public final DriveDb driveDb;
    public final CmtLocationManager locationManager;
    public final AnomalyChecker anomalyChecker;
    public final ImpactManagerObservable impactBus;

    /**
     * Counter shared by all instances; each constructor takes its current value as the id and then
     * increments it, so the first manager logs as ImpactManager-0 and the next as ImpactManager-1.
     */
    public static int instanceCount;
    public final int instanceId = instanceCount++;
    public final String tag = "ImpactManager-" + instanceId;

    public ImpactManager2(CoreEnv env, DriveDb driveDb, CmtLocationManager locationManager, AnomalyChecker anomalyChecker, ImpactManagerObservable impactBus) {
        this.env = env;
        this.driveDb = driveDb;
        this.locationManager = locationManager;
        this.anomalyChecker = anomalyChecker;
        this.impactBus = impactBus;
    }

    /**
     * Creates the processing thread only when none exists, so repeated calls do nothing until
     * stopProcessor clears the field. Posting REGISTER makes subscribeToImpacts run on the new
     * thread rather than on the caller's thread.
     */
    public void startProcessor() {
        synchronized (handlerLock) {
            if (processingHandler == null) {
                HandlerThread ht = new HandlerThread("CmtImpactProcessor");
                ht.start();
                processingHandler = new ProcessingHandler(ht.getLooper());
                processingHandler.sendEmptyMessage(1000); // REGISTER
            }
        }
    }

    /**
     * Returns the running network handler, creating its thread first if needed. enqueueImpact
     * calls this for every alert, so the first alert after an idle shutdown restarts posting. The
     * bus sending state is raised only when a thread is actually created.
     */
    public NetworkHandler startNetworkHandler() {
        synchronized (handlerLock) {
            if (networkHandler == null) {
                CLog.v(tag, "startNetworkHandler: starting thread");
                HandlerThread ntt = new ConcurrentUtils.MonitoredHandlerThread("CmtImpactNetwork", true);
                ntt.start();
                networkHandler = new NetworkHandler(ntt.getLooper());
                impactBus.setSendingState(true);
            } else {
                CLog.v(tag, "startNetworkHandler: already running");
            }
            return networkHandler;
        }
    }

    /**
     * Returns true only when a handler was running and has now been torn down, and false
     * otherwise. Pending POST_MSG and watchdog messages are dropped and the looper quits after the
     * message in progress. The pendingAlerts deque is not touched here, so alerts still queued are
     * posted by the next handler.
     */
    public boolean stopNetworkHandler() {
        synchronized (handlerLock) {
            if (networkHandler != null) {
                CLog.v(tag, "stopNetworkHandler: stopping thread");
                networkHandler.removeCallbacksAndMessages(null);
                networkHandler.getLooper().quitSafely();
                // joining from the network thread itself would never return
                try {
                    if (!"CmtImpactNetwork".equals(Thread.currentThread().getName())) {
                        networkHandler.getLooper().getThread().join();
                    }
                } catch (InterruptedException e) {
                    CLog.e(tag, "stopNetworkHandler", e);
                }
                // Clearing the field under handlerLock lets the next enqueueImpact build a fresh
                // thread, and the broadcast tells listeners that sending has stopped.
                networkHandler = null;
                impactBus.setSendingState(false);
                broadcastNotifyListener();
                return true;
            } else {
                CLog.v(tag, "stopNetworkHandler: not running");
                return false;
            }
        }
    }

    /**
     * The handler is taken and cleared under handlerLock, but the join happens outside that lock.
     * A message still running on the processing thread, such as ON_NO_AUTH, calls
     * stopNetworkHandler and needs handlerLock to finish, so holding the lock while joining would
     * block both threads. The network handler is not stopped here.
     */
    public void stopProcessor() {
        try {
            ProcessingHandler handler;
            synchronized (handlerLock) {
                handler = processingHandler;
                processingHandler = null;
            }
            if (handler != null) {
                // Subscriptions are disposed before the queue is cleared, so no new impact events
                // reach this handler's state while it shuts down.
                handler.unsubscribeAll();

                if(secretsSubscription != null) {
                    secretsSubscription.dispose();
                }

                handler.removeCallbacksAndMessages(null);
                handler.getLooper().quitSafely();

                handler.getLooper().getThread().join();
            }
        } catch (InterruptedException e) {
            CLog.e(tag, "Failed to unregister", e);
        }
    }
    /**
     * Runs on the CmtImpactProcessor thread and holds the active tag and phone impacts, driving
     * their periodic alerts and stop timers through its own message queue. Its codes are 1000
     * register, 1001 and 1002 enqueue a tag or phone alert, 1003 and 1004 stop tag or phone
     * recording, 1005 lost auth and 1006 regained auth.
     */
    class ProcessingHandler extends ConcurrentUtils.MonitoredHandler {

        public ProcessingHandler(Looper looper) {
            super("CmtImpactProcessor", looper);
        }

        /**
         * Last known auth state, seeded from the user manager in subscribeToImpacts and changed
         * afterwards only by updateAuthState.
         */
        public boolean authenticated;
        public TagImpact tagImpact; // owned by processingHandler, so don't access outside
        public PhoneImpact phoneImpact;

        /**
         * Any positive timestamp counts as authenticated. A message is posted only on a change of
         * state, so two positive values in a row post ON_AUTH at most once. The message goes
         * through processingHandler so that teardown or resubscription runs on the processing
         * thread, and it is skipped when the processor has been stopped.
         */
        private void updateAuthState(Long ts) {
            boolean newState = ts > 0;
            if (newState != authenticated) {
                CLog.v(tag, "TimingHandler auth " + authenticated + "->" + newState);
                authenticated = newState;
                synchronized (handlerLock) {
                    if (processingHandler != null) {
                        processingHandler.sendEmptyMessage(newState ? 1006 : 1005); // ON_AUTH : ON_NO_AUTH
                    }
                }
            }
        }


        /**
         * Phone-only impact. onPhoneImpact reads it from ring 0 in app-only mode and from ring 2
         * when a tag detector is active.
         */
        private class PhoneImpact extends ImpactContext {
            public PhoneImpact(PhoneImpactData impactData, int ringIndex) {
                super(impactData, ringIndex);
            }

            /**
             * Prefers the last GPS fix and falls back to the last network location. Returns null
             * when neither exists.
             */
            @Override
            public Location getLocation() {
                Location location = ImpactManager2.this.locationManager.getLastGpsLocation();
                if (location == null && ImpactManager2.this.locationManager.getLastNetlocLocation() != null) {
                    location = ImpactManager2.this.locationManager.getLastNetlocLocation();
                }
                CLog.d(tag, "Most recent location at time of impact set to " + (location != null ? location.toString() : "null"));
                return location;
            }

            /**
             * Uses the phone timestamp carried in the impact data, so a phone impact's
             * filterEngineClock is that value and is not shifted by secondsAgo.
             */
            @Override
            public long getImpactTimestamp() {
                return ((PhoneImpactData) impactData).getPhoneTs();
            }

            /**
             * Used in the log line that mutes a second phone impact and in the auxiliary data
             * pushed to the filter engine.
             */
            public long getImpactId() {
                return ((PhoneImpactData) impactData).getId();
            }
        }

        /**
         * A tag impact bound to the trip that reported it. extensionClock moves forward each time
         * the same impact id is reported again, which pushes the stop deadline later.
         */
        private class TagImpact extends ImpactContext {
            public final TagTrip tagTrip;
            public long extensionClock;

            public TagImpact(TagTrip trip, TagImpactData impactData) {
                super(impactData, 0); // tag is always on ring 0
                this.tagTrip = trip;
                // The superclass constructor ran before tagTrip was set, so the location is
                // computed again now that the trip is known.
                location = getLocation();
                // Extension starts at the impact's start, so the first deadline is the longer of
                // the alert lifespan and the extension window.
                extensionClock = startClock;
            }

            /**
             * Uses the same GPS-then-network choice as the phone impact. The trip's location then
             * wins when the device has none or when the trip's fix has a later epoch. While the
             * superclass constructor runs, tagTrip is still null, so only the device location is
             * considered there.
             */
            @Override
            public Location getLocation() {
                Location location = ImpactManager2.this.locationManager.getLastGpsLocation();
                if (location == null && ImpactManager2.this.locationManager.getLastNetlocLocation() != null) {
                    location = ImpactManager2.this.locationManager.getLastNetlocLocation();
                }

                if ((location == null) && (tagTrip != null)) {
                    location = tagTrip.getLocation();
                } else if ((location != null) && (tagTrip != null) && (tagTrip.getLocation() != null)) {
                    if (location.epoch < tagTrip.getLocation().epoch) {
                        location = tagTrip.getLocation();
                    }
                }

                CLog.d(tag, "Most recent location at time of impact set to " + (location != null ? location.toString() : "null"));
                return location;
            }

            /**
             * Filter engine clock in seconds, moved back by secondsAgo. For example, an engine
             * clock of 1,000,000 ms and secondsAgo of 5 give 995.
             */
            @Override
            public long getImpactTimestamp() {
                return (Clock.getFilterEngineClock() / 1000) - secondsAgo;
            }

            /**
             * The tag data's count serves as the id, and onTagImpact compares it to recognise
             * repeated reports.
             */
            public long getImpactId() {
                return impactData.getCount();
            }

            /**
             * Uses the same elapsed-realtime base as startClock, so computeDeadline can compare
             * the two values directly.
             */
            public void refreshExtension() {
                extensionClock = elapsedRealtime();
            }
        }

        /**
         * Fields fixed once when an impact starts. Subclasses supply the timestamp and location
         * lookups, and the constructor calls both before the subclass's own fields are assigned.
         */
        private abstract class ImpactContext {
            public final ImpactData impactData;
            /**
             * Age of the impact in seconds when it was reported, taken from the impact data.
             */
            public int secondsAgo;

            public final long startClock;
            public final long startEpochSeconds;
            public final long nowEpochSeconds;
            public final long filterEngineClock;
            public Location location;

            public final int ringIndex;

            public ImpactContext(ImpactData impactData, int ringIndex) {
                this.impactData = impactData;
                this.ringIndex = ringIndex;

                secondsAgo = impactData.getSecondsAgo();
                startClock = elapsedRealtime();
                // Elapsed-realtime seconds moved back by secondsAgo. For example, startClock of
                // 120,000 ms and secondsAgo of 3 give 117.
                startEpochSeconds = (startClock / 1000) - secondsAgo;
                // Wall-clock epoch seconds at the moment of impact, moved back by the same
                // secondsAgo.
                nowEpochSeconds = (Clock.now() / 1000) - secondsAgo;
                filterEngineClock = getImpactTimestamp();
                CLog.i(tag, "start", "new impact phTs=" + nowEpochSeconds + " sec=" + secondsAgo + " fe=" + filterEngineClock + " ela=" + startEpochSeconds + " count=" + impactData.getCount());
                // Calls the subclass lookup before the subclass's fields exist; TagImpact repeats
                // the call once its trip is set.
                location = getLocation();
            }

            public abstract Location getLocation();

            public abstract long getImpactTimestamp();

            /**
             * Per-impact alert counter. Sequence 0 marks the first alert, which fetches buffered
             * tick history; later alerts fetch only an update.
             */
            public int sequence = 0;

            public int nextSequence() {
                return sequence++;
            }
        }

        /**
         * Builds the next alert for the active tag impact and must only run while tagImpact is
         * set, which handleMessage checks before calling it. Each call uses up one sequence
         * number.
         */
        public ImpactAlertTag buildTagAlert() {
            assert tagImpact != null;
            final int sequence = tagImpact.nextSequence();
            ImpactAlertTag impacter = new ImpactAlertTag(sequence,
                    tagImpact.tagTrip,
                    (TagImpactData) tagImpact.impactData,
                    tagImpact.startEpochSeconds,
                    tagImpact.nowEpochSeconds,
                    tagImpact.filterEngineClock,
                    tagImpact.location,
                    getRecordingDriveId(),
                    env.getNonStartReasons());
            // Only the first alert of an impact, sequence 0, asks for the history window.
            boolean firstPosting = sequence==0;
            impacter.ticks = retrieveTicksHistory2(firstPosting, false, tagImpact.secondsAgo, tagImpact.ringIndex);
            return impacter;
        }

        /**
         * Phone counterpart of buildTagAlert. It reads phoneImpact and passes isPhone as true, so
         * the phone history buffer setting is used.
         */
        public ImpactAlertPhone buildPhoneAlert() {
            assert phoneImpact != null;
            final int sequence = phoneImpact.nextSequence();
            ImpactAlertPhone impacter = new ImpactAlertPhone(sequence,
                    (PhoneImpactData) phoneImpact.impactData,
                    phoneImpact.startEpochSeconds,
                    phoneImpact.nowEpochSeconds,
                    phoneImpact.filterEngineClock,
                    phoneImpact.location,
                    getRecordingDriveId(),
                    env.getNonStartReasons());
            boolean firstPosting = sequence==0;
            impacter.ticks = retrieveTicksHistory2(firstPosting, true, phoneImpact.secondsAgo, phoneImpact.ringIndex);
            return impacter;
        }

        /**
         * Milliseconds until the tag impact should stop. The deadline is the later of start plus
         * the alert lifespan and the last extension plus the extension seconds, minus now. For
         * example, a start at 100,000 ms, a lifespan of 60,000, an extension at 150,000 with 30 s
         * and now at 150,000 give max(160,000, 180,000) minus 150,000, which is 30,000. A negative
         * result makes sendEmptyMessageDelayed fire at once.
         */
        public long computeDeadline() {
            assert tagImpact != null;
            final long origDeadline = tagImpact.startClock + env.getInternalConfiguration().getImpactAlertLifespan();
            final long extDeadline =
                    tagImpact.extensionClock + env.getInternalConfiguration().getImpactTimerExtensionSeconds() * 1000;
            final long deadline = Math.max(origDeadline, extDeadline);
            return deadline - elapsedRealtime();
        }

        /**
         * Seconds since the recording drive started, by wall clock, or null when no drive is
         * recording. The auxiliary JSON keeps that null because its builder calls serializeNulls.
         */
        public Long getDriveAgeSeconds() {
            Long driveAgeSeconds;
            TripSummary tripSummary = driveDb.getRecordingDriveSummary();
            if (tripSummary != null) {
                driveAgeSeconds = (Clock.now() - tripSummary.start.ts.getTime()) / 1000L;
            } else {
                driveAgeSeconds = null; // unknown
            }
            return driveAgeSeconds;
        }

        /**
         * Registers the phone-only and tag impact observers and the secrets observer, and stores
         * each Disposable under eventLock so that unsubscribeAll and ON_NO_AUTH can cancel them.
         * Auth state is read directly before the secrets subscription, so updateAuthState posts a
         * message only when a later value differs.
         */
        public void subscribeToImpacts() {
            impactBus.subscribeToPhoneOnlyImpacts(new Observer<PhoneImpactData>() {
                @Override
                public void onSubscribe(Disposable f) {
                    synchronized (eventLock) {
                        phoneSubscription = f;
                    }
                }

                @Override
                public void onNext(PhoneImpactData impactData) {
                    CLog.i(tag, null, "Received phone-only impact data: " + impactData.toString(), null);
                    onPhoneImpact(impactData);
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {

                }
            });
            impactBus.subscribeToTagImpacts(new Observer<TagTripAndImpactData>() {
                @Override
                public void onSubscribe(Disposable f) {
                    synchronized (eventLock) {
                        tagSubscription = f;
                    }
                }

                @Override
                public void onNext(TagTripAndImpactData tagTripAndImpactData) {
                    onTagImpact(tagTripAndImpactData);
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {

                }
            });
            authenticated = env.getUserManager().isAuthenticated();
            env.getSecretsProvider().subscribe(new OnNextObserver<Long>() {

                @Override
                public void onNext(Long ts) {
                    updateAuthState(ts);
                }

                @Override
                public void onSubscribe(Disposable d) {
                    synchronized (eventLock) {
                        secretsSubscription = d;
                    }
                }
            });
        }

        /**
         * Copies the three disposables under eventLock and disposes them outside the lock. Ones
         * that are unset or already disposed are skipped. The fields keep their old references.
         */
        public void unsubscribeAll() {
            Disposable tagSub, phoneSub, secretsSub;
            synchronized (eventLock) {
                tagSub = tagSubscription;
                phoneSub = phoneSubscription;
                secretsSub = secretsSubscription;
            }

            if (null != tagSub && !tagSub.isDisposed()) {
                tagSub.dispose();
            }

            if (null != phoneSub && !phoneSub.isDisposed()) {
                phoneSub.dispose();
            }

            if (null != secretsSub && !secretsSub.isDisposed()) {
                secretsSub.dispose();
            }

            CLog.i(tag, null, "unregistered impact receivers", null);
        }

        /**
         * A null event is only logged. After that, the first active phone impact wins: while one
         * is running, later phone impacts are only logged and do not extend its timer.
         */
        public void onPhoneImpact(final PhoneImpactData impactData) {
            if (impactData == null) {
                CLog.e(tag, "Attempting to start or extend impact with null impact data");
            }else {
                int ringIndex = 0;
                boolean impactShouldBeProcessed = false;
                // With a tag detector active, the simultaneous-crash policy decides what happens.
                // allow_phone_impacts and any other unlisted value process the impact on ring 2,
                // suppress_phone_impacts ignores it, and tag_impacts_preempt_phone_impacts
                // processes it only when no tag impact is active.
                if(env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG ||
                        env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG){
                    //Tag mode

                    final CrashDetectorSimultaneousCrashesPolicy policy = env.getInternalConfiguration().getCrashDetectorSimultaneousCrashesPolicy();
                    switch(policy){
                        case allow_phone_impacts:
                            impactShouldBeProcessed = true;
                            ringIndex = 2;
                            CLog.i(tag, null, "Received phone-only impact with policy " + policy, null);
                            break;
                        case suppress_phone_impacts:
                            CLog.i(tag, null, "Received phone-only impact event but muting because tag user with policy " + policy, null);
                            break;
                        case tag_impacts_preempt_phone_impacts:
                            if(tagImpact == null){
                                //No active tag impact, so allow phone impact
                                impactShouldBeProcessed = true;
                                ringIndex = 2;
                                CLog.i(tag, null, "Received phone-only impact with policy " + policy, null);
                            }else{
                                //Phone impact is muted so this impact will be ignored.
                                CLog.i(tag, null, "Received phone-only impact but preempted by existing tag impact with policy " + policy, null);
                            }
                            break;
                        default:
                            impactShouldBeProcessed = true;
                            ringIndex = 2;
                            break;
                    }
                }else{
                    //APP_ONLY mode.
                    impactShouldBeProcessed = true;
                    CLog.d(tag, "Received phone impact in app-only mode");
                }
                if(impactShouldBeProcessed) {
                    if (phoneImpact != null) {
                        CLog.i(tag, null, "Received phone impact event but muting because existing phone-only impact id="+phoneImpact.getImpactId(), null);
                    } else {
                        // Start sequence: arm the stop timer for the alert lifespan, broadcast and
                        // run network checks, raise the phone recording flag, extend location
                        // tracking, push auxiliary data to the filter engine, and only then
                        // enqueue the first alert immediately.
                        phoneImpact = new PhoneImpact(impactData, ringIndex);
                        final long duration = env.getInternalConfiguration().getImpactAlertLifespan();
                        CLog.i(tag, null, "onPhoneImpact: impactDurationMs=" + duration, null);
                        // Removing any earlier stop message first leaves a single pending stop
                        // timer.
                        removeMessages(1004); // STOP_RECORDING_PHONE
                        sendEmptyMessageDelayed(1004, duration);
                        startNetworkChecks();
                        impactBus.setPhoneRecording(true);
                        locationManager.onStartOrExtendAlert(duration);

                        long impactId = phoneImpact.getImpactId();
                        AuxiliaryPhoneImpactDataTuple tuple = new AuxiliaryPhoneImpactDataTuple(getDriveAgeSeconds(), impactId);
                        GsonBuilder builder = GsonHelper.getBuilder();
                        builder.serializeNulls();
                        String auxData = builder.create().toJson(tuple,
                                new TypeToken<AuxiliaryPhoneImpactDataTuple>() {
                                }.getType());
                        try {
                            env.getFilterEngine().pushJSON("impact_auxiliary_data", auxData);
                        } catch (Exception e) {
                            CLog.e(tag, "exception thrown when trying to push impact_auxiliary_data json entry to filterengine: " + e.getMessage(), e);
                            // A push failure aborts with an unchecked exception before
                            // ENQUEUE_MSG_PHONE is sent, so no first alert is queued, although
                            // phoneImpact and its stop timer are already set.
                            throw new RuntimeException(e);
                        }
                        CLog.v(tag, "phone impact_auxiliary_data " + auxData);

                        removeMessages(1002); // ENQUEUE_MSG_PHONE
                        sendEmptyMessage(1002);
                    }
                }

            }
        }


        /**
         * Rejects a null wrapper, trip or impact data with a log line. A repeat of the active
         * impact's count only extends it. Any other count replaces the active tag impact without
         * calling stopTagImpact, so its sequence restarts at 0. In both cases the stop timer is
         * re-armed from computeDeadline.
         */
        public void onTagImpact(TagTripAndImpactData tagTripAndImpactData) {
            if(tagTripAndImpactData == null){
                CLog.e(tag, "Attempting to start or extend impact with null impact data");
            }else if(tagTripAndImpactData.getTagTrip() == null){
                CLog.e(tag, "Attempting to start or extend tag-impact with null TagTrip data");
            }else if(tagTripAndImpactData.getImpactData() == null) {
                CLog.e(tag, "Attempting to start or extend tag-impact with null impact data");
            } else {

                boolean newImpactStarted = false;
                // Repeats are detected by count alone. For example, with active count 7, a new
                // count of 7 extends the impact and a count of 8 starts a new one.
                if (tagImpact != null && tagImpact.getImpactId() == tagTripAndImpactData.getImpactData().getCount()
                        ) {
                    CLog.d(tag, "onTagImpact: received duplicate impact id=" + tagImpact.getImpactId());
                    tagImpact.refreshExtension();
                } else {
                    tagImpact = new TagImpact(tagTripAndImpactData.getTagTrip(),tagTripAndImpactData.getImpactData());
                    newImpactStarted = true;
                }

                // Computed after any extension, so a repeat report moves the stop timer to the
                // new, later deadline.
                final long duration = computeDeadline();
                CLog.i(tag, null, "onTagImpact: extensionMs=" + duration, null);
                locationManager.onStartOrExtendAlert(duration);

                removeMessages(1003); // STOP_RECORDING_TAG
                sendEmptyMessageDelayed(1003, duration);

                if (newImpactStarted) {
                    startNetworkChecks();
                    impactBus.setTagRecording(true);

                    // The paired tag's MAC address is taken from the trip and goes into the
                    // auxiliary data with the drive age, log offset and count.
                    final String pairedTagMac = tagImpact.tagTrip.tagMacAddress;

                    long impactFE = tagTripAndImpactData.getImpactData().getLogOffset();
                    long impactId = tagTripAndImpactData.getImpactData().getCount();
                    AuxiliaryTagImpactDataTuple tuple = new AuxiliaryTagImpactDataTuple(pairedTagMac, getDriveAgeSeconds(), impactFE, impactId);
                    GsonBuilder builder = GsonHelper.getBuilder();
                    builder.serializeNulls();
                    String auxData = builder.create().toJson(tuple,
                            new TypeToken<AuxiliaryTagImpactDataTuple>() {
                            }.getType());
                    try {
                        env.getFilterEngine().pushJSON("impact_auxiliary_data", auxData);
                    } catch (Exception e) {
                        CLog.e(tag, "exception thrown when trying to push impact_auxiliary_data json entry to filterengine: " + e.getMessage(), e);
                        throw new RuntimeException(e);
                    }
                    CLog.v(tag, "tag impact_auxiliary_data " + auxData);
                    // Sent only for a new impact, so its alert loop restarts at once and, with
                    // sequence 0, fetches tick history.
                    removeMessages(1001); // ENQUEUE_MSG_TAG
                    sendEmptyMessage(1001);
                }

                // Under the preemption policy, any active phone impact is ended each time a tag
                // impact starts or is extended.
                if(env.getInternalConfiguration().getCrashDetectorSimultaneousCrashesPolicy() == CrashDetectorSimultaneousCrashesPolicy.tag_impacts_preempt_phone_impacts){
                    if(phoneImpact != null) {
                        //cancel phoneImpact
                        CLog.i(tag, null, "Tag impact preempting active phone impact", null);
                        stopPhoneImpact();
                    }
                }
            }
        }

        /**
         * Broadcasts a listener notification and then asks the anomaly checker to check the
         * network environment now, passing true.
         */
        public void startNetworkChecks() {
            broadcastNotifyListener();
            anomalyChecker.checkNetworkEnvironmentNow(true);
        }

        /**
         * Removing both message types ends the ten-second alert loop and any pending stop timer.
         * Alerts already in pendingAlerts are still posted.
         */
        public void stopPhoneImpact() {
            removeMessages(1004); // STOP_RECORDING_PHONE
            removeMessages(1002); // ENQUEUE_MSG_PHONE
            impactBus.setPhoneRecording(false);
            phoneImpact = null;
            broadcastNotifyListener();
        }

        /**
         * Tag counterpart of stopPhoneImpact: it ends the tag alert loop and the stop timer, then
         * clears the recording flag and the active impact.
         */
        public void stopTagImpact() {
            removeMessages(1003); // STOP_RECORDING_TAG
            removeMessages(1001); // ENQUEUE_MSG_TAG
            impactBus.setTagRecording(false);
            tagImpact = null;
            broadcastNotifyListener();
        }

        @Override
        public void handleMessage(Message msg) {
            // Every case runs on the processing thread, so tagImpact and phoneImpact are read and
            // cleared here in posting order.
            switch (msg.what) {
                case 1000:
                    CLog.v(tag, "handleMessage: REGISTER");
                    subscribeToImpacts();
                    break;
                case 1001: {
                    CLog.v(tag, "handleMessage: ENQUEUE_MSG_TAG");
                    // Removing duplicates before re-arming keeps one alert loop per impact even
                    // when an enqueue was requested twice. For example, an impact at t=0 yields
                    // alerts at about 0, 10 and 20 s until STOP_RECORDING_TAG clears tagImpact.
                    removeMessages(1001);
                    if (tagImpact != null) {
                        enqueueImpact(buildTagAlert());

                        // Re-armed only while the impact is active; once tagImpact is null the
                        // chain ends here.
                        sendEmptyMessageDelayed(1001, 10000L);
                    }else{
                        CLog.v(tag, "ENQUEUE_MSG_TAG: impact finished");
                    }
                    break;
                }
                case 1002: {
                    CLog.v(tag, "handleMessage: ENQUEUE_MSG_PHONE");
                    removeMessages(1002);
                    if (phoneImpact != null) {
                        enqueueImpact(buildPhoneAlert());
                        sendEmptyMessageDelayed(1002, 10000L);
                    }else {
                        CLog.v(tag, "ENQUEUE_MSG_PHONE: impact finished");
                    }
                    break;
                }
                case 1003: {
                    CLog.v(tag, "handleMessage: STOP_RECORDING_TAG");
                    stopTagImpact();
                    break;
                }
                case 1004: {
                    CLog.v(tag, "handleMessage: STOP_RECORDING_PHONE");
                    stopPhoneImpact();
                    break;
                }
                // Regaining auth drops queued enqueue messages and rebuilds all three
                // subscriptions. Active impacts and their stop timers are kept, but their alert
                // loops are not re-armed here.
                case 1006: {
                    CLog.w(tag, "Weird state: handleMessage: ON_AUTH", null);
                    removeMessages(1002);
                    removeMessages(1001);
                    unsubscribeAll();
                    subscribeToImpacts();
                    break;
                }
                // Losing auth stops the network handler, joining its thread from this one, and
                // ends both impacts. It then disposes the two impact subscriptions while keeping
                // the secrets subscription, so a later auth change can still arrive through
                // updateAuthState.
                case 1005: {
                    CLog.v(tag, "handleMessage: ON_NO_AUTH");
                    CLog.v(tag, "The Network Handler was stopped: " + stopNetworkHandler());
                    stopPhoneImpact();
                    stopTagImpact();

                    Disposable tagSub, phoneSub;
                    synchronized (eventLock) {
                        tagSub = tagSubscription;
                        phoneSub = phoneSubscription;
                    }

                    if (null != tagSub && !tagSub.isDisposed()) {
                        tagSub.dispose();
                    }

                    if (null != phoneSub && !phoneSub.isDisposed()) {
                        phoneSub.dispose();
                    }

                    CLog.i(tag, null, "User has logged out. Dropping any pending Impact messages", null);
                    break;
                }
                default:
                    CLog.e(tag, "Received unexpected message " + msg.what);
                    break;
            }
        }

        /**
         * Returns null when no drive is recording, and that null is passed into the alert.
         */
        public String getRecordingDriveId() {
            TripSummary recordingDriveSummary = driveDb.getRecordingDriveSummary();
            String recordingDriveId = null;
            if (recordingDriveSummary != null) {
                recordingDriveId = recordingDriveSummary.driveId;
            }
            return recordingDriveId;
        }

        /**
         * Fetches tick data from the filter engine for an impact alert.
         * @param firstPosting true if this impact has never retrieved ticks
         * @param isPhone true for a phone impact, false for a tag impact
         * @param impactTimeDelta seconds since the impact
         * @param ringIndex filter engine ring to read from
         * @return the tick data
         */
        public String retrieveTicksHistory2(boolean firstPosting, boolean isPhone, int impactTimeDelta, int ringIndex) {
            String filterTicks;
            // Only the first posting requests a window of history. Later postings call
            // updateTicksHistory on the same ring instead.
            if (firstPosting) {
                //For the first posting, retrieve a chunk of buffered data from filter engine
                int impactBufferHistorySeconds;
                if(isPhone) {
                    impactBufferHistorySeconds = env.getInternalConfiguration().getPhoneImpactBufferHistorySeconds();
                }else{
                    impactBufferHistorySeconds = env.getInternalConfiguration().getTagImpactBufferHistorySeconds();
                }
                // The configured buffer is added to the impact's age so the fetch reaches back
                // before the impact. For example, secondsAgo of 4 and a buffer of 30 fetch 34
                // seconds.
                final int historyWindow = impactTimeDelta + impactBufferHistorySeconds;
                CLog.i(tag, null, String.format(Locale.US,
                        "Fetching %d seconds of historical tick data for for first impact posting (impactBufferHistorySeconds = %d, impactTimeDelta = %d).",
                        historyWindow,
                        impactBufferHistorySeconds,
                        impactTimeDelta), null);

                try {
                    filterTicks = env.getFilterEngine().retrieveTicksHistory(ringIndex, historyWindow);
                } catch (Exception e) {
                    CLog.e(tag, "exception thrown when trying to retrieve ticks history from filterengine: " + e.getMessage(), e);
                    throw new RuntimeException(e);
                }
                // Logs only the length and the first 20 characters; Math.min keeps substring in
                // range when the result is shorter.
                CLog.i(tag, null, "Retrieve ticks... " + filterTicks.length() + " bytes: " +
                        filterTicks.substring(0, Math.min(20, filterTicks.length()))+" ring="+ringIndex, null);
            } else {
                try {
                    // Failures here, like those of the first fetch, propagate as unchecked
                    // exceptions out of handleMessage on the processing thread.
                    filterTicks = env.getFilterEngine().updateTicksHistory(ringIndex);
                } catch (Exception e) {
                    CLog.e(tag, "exception thrown when trying to update ticks history in filterengine: " + e.getMessage(), e);
                    throw new RuntimeException(e);
                }
                CLog.i(tag, null, "Update ticks... " + filterTicks.length() + " bytes: " +
                        filterTicks.substring(0, Math.min(20, filterTicks.length()))+" ring="+ringIndex, null);
            }

            return filterTicks;
        }
    }

    /**
     * Reads under handlerLock; returns null before startProcessor or after stopProcessor.
     */
    public ProcessingHandler getProcessingHandler() {
        synchronized (handlerLock) {
            return processingHandler;
        }
    }

    /**
     * post json representation of the impact to server
     * @param impactAlert Impact data, contains json representation for serialisation
     * @return true if the alert is done with and should not be retried, false if not.
     */
    public boolean sendImpactToServer(ImpactAlert impactAlert) {
        // The alert kind chooses which AppServerImpactAlertTask constructor receives the cast
        // alert.
        AppServerTask<ImpactAlert, JSONObject> impacter;
        if (impactAlert.isTagImpact()) {
            impacter = new AppServerImpactAlertTask(env.getContext(), (ImpactAlertTag) impactAlert);
        } else {
            impacter = new AppServerImpactAlertTask(env.getContext(), (ImpactAlertPhone) impactAlert);
        }
        // The time delta is refreshed just before each post, so a retried alert reports its
        // current age.
        impactAlert.updateImpactTimeDelta();
        CLog.d(tag, "phoneTs tagTimeDelta=" + impactAlert.getImpactTimeDelta());
        NetworkResultStatus status = impacter.makeRequest();
        boolean messageConsumed = false;
        // Re-read on every send, so a configuration change applies to the next server response.
        final CrashDetectorAppNotificationPolicy newAppNotificationPolicy =
                env.getInternalConfiguration().getCrashDetectorClientNotificationPolicy();
        if (newAppNotificationPolicy != crashDetectorPolicy) {
            CLog.i(tag, null, "crash_detector_app_notification_policy: " + crashDetectorPolicy + " -> " + newAppNotificationPolicy, null);
            crashDetectorPolicy = newAppNotificationPolicy;
        }
        // A success, any 4xx code and a local failure all consume the alert. Any other result,
        // such as a 5xx code, returns false so that the network handler retries it.
        if (status == NetworkResultStatus.SUCCESS) {
            JSONObject responseBody = impacter.getResponse();
            // An empty or missing body still counts as success, but no notification is sent to the
            // app under any policy.
            if (responseBody == null || responseBody.length() == 0) {
                CLog.i(tag, null, "impact body response empty", null);
            } else {
                CLog.i(tag, null, "impact body response received", null);
                final boolean enabled = Sp.getBooleanPreference(env.getSp(),
                        "log_impact_response_body",
                        AppConfiguration.PREF_CRASH_DETECTOR_LOG_RESPONSE_BODY_DEFAULT);
                if (enabled) {
                    CLog.i(tag, null, "impact response body: " + impacter.getResponseBody(), null);
                } else {
                    CLog.d(tag, "impact response body: " + impacter.getResponseBody());

                }
                // always forwards the raw body, never only logs, and backend_verified_only
                // forwards only when cmt_verified reads as true. A missing cmt_verified, or one
                // that fails to parse, counts as not verified.
                switch(newAppNotificationPolicy) {
                    case always:
                        sendNotificationToApp(impactAlert, impacter.getResponseBody());
                        break;
                    case backend_verified_only: {
                        Boolean cmtVerified = null;
                        // has() is checked first so that a missing key leaves cmtVerified null
                        // instead of relying on the exception.
                        if (responseBody.has("cmt_verified")) {
                            try {
                                cmtVerified = responseBody.getBoolean("cmt_verified");
                            } catch (JSONException e) {
                                // equivalent to not having the value, cmt_verified will stay null
                            }
                        }
                        if (cmtVerified != null && cmtVerified) {
                            sendNotificationToApp(impactAlert, impacter.getResponseBody());
                        } else {
                            CLog.i(tag, null, "NOT sending notification for local id " + impactAlert.getImpactId() + " to app: cmt_verified=" +cmtVerified, null);
                        }
                        break;
                    }
                    case never:
                        CLog.i(tag, null, "NOT sending notification for local id " + impactAlert.getImpactId() + " to app", null);
                        break;
                }
            }
            messageConsumed = true;
        } else if (impacter.getCode() >= 400 && impacter.getCode() < 500) {
            CLog.w(tag, "server rejected impact, code="+impacter.getCode()+" "+impactAlert, null);
            messageConsumed = true;
        } else if (status == NetworkResultStatus.LOCAL_FAILURE) {
            if (newAppNotificationPolicy != CrashDetectorAppNotificationPolicy.never) {
                CLog.w(tag, "error in deserializing the response, not going to send raw data to app", null);
            }
            messageConsumed = true;
        } else {
            CLog.v(tag, "post impact failed, sleeping");
        }
        return messageConsumed;
    }

    /**
     * Tells local listeners that impact or sending state changed; the intent carries no extras.
     */
    private void broadcastNotifyListener() {
        final Intent intent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
        env.getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * The single source of monotonic time used for startClock, extensionClock and deadline
     * arithmetic.
     */
    private long elapsedRealtime() {
        return Clock.elapsedRealtime();
    }

    /**
     * Runs on CmtImpactNetwork and posts alerts strictly one at a time in queue order. POST_MSG
     * drains the deque, and NETWORK_WATCHDOG either restarts draining or shuts the thread down.
     */
    class NetworkHandler extends ConcurrentUtils.MonitoredHandler {

        public NetworkHandler(Looper looper) {
            super("CmtImpactNetwork", looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case 2000: {
                    CLog.v(tag, "handleMessage: POST_MSG");
                    // Clearing both first keeps a single POST_MSG chain, and it cancels a shutdown
                    // watchdog armed earlier by an empty queue now that work has arrived.
                    removeMessages(2000);
                    removeMessages(2001); // NETWORK_WATCHDOG
                    final ImpactAlert impactAlert = pendingAlerts.poll();
                    // An empty queue arms shutdown 20 s later instead of stopping at once, so
                    // alerts enqueued soon after reuse this thread.
                    if (impactAlert == null) {
                        CLog.v(tag, "network queue is empty, scheduling shutdown");
                        sendEmptyMessageDelayed(2001, 20000);
                    } else if (isExpired(impactAlert)) {
                        CLog.i(tag, null, "msg " + impactAlert.getSequence() + " expired", null);
                        sendEmptyMessage(2000);
                    } else if (sendImpactToServer(impactAlert)) {
                        CLog.i(tag, null, "msg " + impactAlert.getSequence() + " complete", null);
                        sendEmptyMessage(2000);
                    } else {
                        CLog.i(tag, null, "sent msg " + impactAlert.getSequence() + " failed, will try again soon", null);
                        // A failed alert goes back to the front so order is kept and is retried
                        // after 5 s. Retries go on until it is consumed or isExpired drops it 15
                        // minutes after creation.
                        pendingAlerts.addFirst(impactAlert); // try again
                        sendEmptyMessageDelayed(2000, 5000);
                    }
                    break;
                }
                case 2001: {
                    CLog.v(tag, "handleMessage: NETWORK_WATCHDOG");
                    removeMessages(2001);
                    // A pending POST_MSG means the chain is still alive, so the watchdog does
                    // nothing. Otherwise it restarts posting if alerts remain, or stops this
                    // handler from its own thread, where stopNetworkHandler skips the join.
                    if (!hasMessages(2000)) {
                        if (pendingAlerts.size() > 0) {
                            CLog.w(tag, "watchdog restarting posts", null);
                            sendEmptyMessage(2000);
                        } else {
                            stopNetworkHandler();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Age is measured by wall clock from the alert's creation time. For example, an alert created
     * 16 minutes ago is expired and an alert created 14 minutes ago is not.
     */
    public boolean isExpired(ImpactAlert impactAlert) {
        // expire after 15 minutes
        return Clock.now() - impactAlert.getCreateTs() > TimeUnit.MINUTES.toMillis(15);
    }

    /**
     * Sends POST_MSG on every enqueue. Extra requests collapse because each POST_MSG run first
     * removes any other pending POST_MSG.
     */
    public void enqueueImpact(ImpactAlert impact) {
        CLog.v(tag, "enqueue " + impact);
        pendingAlerts.add(impact);
        startNetworkHandler().sendEmptyMessage(2000); // POST_MSG
    }

    /**
     * Broadcasts the server's raw response body as the intent extra, so the app gets the server's
     * reply for that alert rather than local data.
     */
    private void sendNotificationToApp(final ImpactAlert impactAlert, final String responseBodyNullable) {
        CLog.i(tag, null, "sending notification for local id " + impactAlert.getImpactId() + " to app", null);
        final Intent intent = new Intent("com.talvario.action.ACTION_IMPACT_DETECTED");
        intent.putExtra("com.talvario.extra.EXTRA_IMPACT_JSON", responseBodyNullable);
        env.getLocalBroadcastManager().sendBroadcast(intent);
    }
}
