/*
 * Keeps the app side informed of telematics service state: trip list changes, recording level,
 * battery, tag connection, driver schedule and standby end time. onStart registers an
 * ActionBroadcastReceiver with LocalBroadcastManager and onStop removes it, while onResume and
 * onPause broadcast the foreground flag back to the service. Results are posted on BusProvider.bus
 * and also sent to the configured listener or to an optional Callback. The callback-taking load
 * methods run on new threads, and tagStatusManager is created lazily under lock.
 * refreshConnections polls pending trips, may start an upload sync, and reports list changes
 * through TripListChangeDetector.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.BatteryState;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriverSchedule;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.StandbyEndDate;
import com.talvario.sdk.types.TagStateChange;
import com.talvario.sdk.types.TagSummaries;
import com.talvario.sdk.types.TelematicsServiceListener;
import com.talvario.sdk.types.TripListChange;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.Sp;

import app.text.TextHelper;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/** Manages the app's view of the telematics service: trip list, tag, battery and standby state. */
public class TelematicsServiceManager extends AbstractManager {

    private static final String TAG = "TelematicsServiceManager";

    /** Tag manager, created lazily
     */
    public TagStatusManager tagStatusManager;
    /**
     * Obtained once in the constructor and used by onStart and setStandbyDurationMinutes, while
     * notifyStandbyEndTime looks the instance up again through StandbyModeManager.get.
     */
    public final StandbyModeManager standbyModeManager;

    /**
     * Trip list change detector
     */
    class TripListChangeDetector {
        /**
         * Last trip list (local)
         */
        public List<TripSummary> lastList;

        /**
         * Last trip list time
         */
        public long lastTime = -1;

        public TripListChangeDetector() {
        }

        /**
         * Returns newList and remembers it together with newTime when either differs from the
         * previous call, or returns null when nothing changed. Example: two calls with time 500
         * and equal lists return the list the first time and null the second. A null newList never
         * counts as the same, so it is stored and returned as null.
         */
        public List<TripSummary> detectChange(List<TripSummary> newList, long newTime) {
            if (this.lastTime == newTime && isSameList(lastList, newList)) {
                return null;
            }

            lastList = newList;
            this.lastTime = newTime;

            return newList;
        }

        /**
         * Compares the lists element by element with TripSummary.equals, in iteration order. A
         * null on either side, or different sizes, counts as different, so two empty lists count
         * as equal.
         */
        public boolean isSameList(List<TripSummary> list1, List<TripSummary> list2) {
            if (list1 == null || list2 == null) {
                return false;
            }
            if (list1.size() != list2.size()) {
                return false;
            }
            Iterator<TripSummary> it1 = list1.iterator();
            Iterator<TripSummary> it2 = list2.iterator();
            while(it1.hasNext()) {
                TripSummary summary1 = it1.next();
                TripSummary summary2 = it2.next();
                if (!summary1.equals(summary2)) {
                    CLog.v(TAG, "!isEqual [" + summary1 + "] [" + summary2 + "]");
                    return false;
                }
            }
            CLog.v(TAG, "isEqual");
            return true;
        }
    }

    /**
     * Carries the last pending list and end time from one pollDriveList call to the next.
     */
    public final TripListChangeDetector tripListChangeDetector;

    /**
     * Time of last poll
     */
    public long lastPollTime;

    /**
     * Runs on its own thread from loadOffDuty. It reads the fleet schedule, posts ON_DUTY or
     * OFF_DUTY to the bus, and then passes the same value to the optional callback through
     * postToCallback.
     */
    class OffDutyLoader implements Runnable {
        public final Callback<DriverSchedule> callback;

        public OffDutyLoader(Callback<DriverSchedule> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            FleetScheduleManager fleetScheduleManager = FleetScheduleManager.get(context);
            boolean offDuty = fleetScheduleManager.isOffDuty();
            TextHelper.logVerboseBool("isOffDuty ", offDuty, TAG);
            DriverSchedule schedule = offDuty ? DriverSchedule.OFF_DUTY : DriverSchedule.ON_DUTY;
            BusProvider.bus.post(schedule);
            postToCallback(callback, schedule);
        }
    }

    /**
     * Runs on its own thread from loadTagSummaries. It creates tagStatusManager under lock if
     * needed, then reads the summary list outside the lock and posts it to the bus and the
     * callback.
     */
    class TagSummariesLoader implements Runnable {
        public final Callback<TagSummaries> callback;

        public TagSummariesLoader(Callback<TagSummaries> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            synchronized (lock) {
                if (tagStatusManager == null) {
                    tagStatusManager = TagStatusManager.get(new DefaultCoreEnv(context));
                }
            }
            TagSummaries summaries = new TagSummaries(tagStatusManager.getTagSummaryList());
            BusProvider.bus.post(summaries);
            postToCallback(callback, summaries);
        }
    }

    /**
     * Thread body for loadStandbyEndTime; it delegates to notifyStandbyEndTime, so the preference
     * cleanup and the posting happen off the caller's thread.
     */
    class StandbyEndTimeLoader implements Runnable {
        public final Callback<StandbyEndDate> callback;

        public StandbyEndTimeLoader(Callback<StandbyEndDate> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            notifyStandbyEndTime(callback);
        }

    }

    /**
     * Receiver currently registered with LocalBroadcastManager, kept so that unregisterReceiver
     * removes the same instance.
     */
    public BroadcastReceiver receiver = null;
    /**
     * Guards unregisterReceiver, so stopping without a prior start only logs.
     */
    public boolean receiverRegistered = false;

    private BroadcastReceiver createReceiver() {
        return new ActionBroadcastReceiver(this);
    }

    /**
     * First decides whether to start an upload sync for pending trips. It then feeds the same
     * pending list, together with the stored latest end time, to the change detector.
     */
    private void pollDriveList() {
        CLog.v(TAG, "pollDriveList");

        long tripListTime = model.getTripManager().getStoredLatestMMEndTime();

        // start a sync if at least one trip has been waiting for upload for over a minute
        List<TripSummary> summaries = DriveDb.get(context).getPendingDriveSummaries();
        int count = 0;
        if (summaries != null && summaries.size() > 0) {

            // Example: a WAITING_FOR_UPLOAD trip that ended at 100000 ms is counted once now
            // exceeds 160000. Trips without an end timestamp are skipped.
            final long now = new Date().getTime();
            // count trips that ended more than a minute ago; sync at most once a minute and not while in a drive
            for (TripSummary summary : summaries) {
                if (summary.tripState == TripState.WAITING_FOR_UPLOAD) {
                    if (summary.end != null && summary.end.ts != null && summary.end.ts.getTime() + 60000 < now) {
                        count++;
                    }
                }
            }

            // A sync starts only when all of these hold: at least one counted trip exists, more
            // than 60000 ms have passed since the last started sync, no drive is in progress, and
            // the network is available. lastPollTime starts at 0, so the first qualifying poll
            // proceeds.
            if (count > 0 && now - lastPollTime > 60000 && !CmtService.isInDrive()
                    && ConnectionManager.get(context).isNetworkAvailable()) {
                // Set before the sync starts, so the one-minute gap is measured from when a sync
                // was started, not from when it finished.
                lastPollTime = now;
                final int finalCount = count;
                final TickUploadCallback callback = new TickUploadCallback() {
                    @Override
                    public void finished(boolean needsReschedule) {
                        CLog.w(TAG, "pollDriveList: sync " + finalCount + " trips waiting, needsReschedule=" + needsReschedule, null);
                        // When the sync reports that more work remains, a scheduled tick upload is
                        // requested rather than waiting for the next poll.
                        if (needsReschedule) {
                            TickUploader.get(context).scheduleTickUpload(TAG);
                        }
                    }
                };
                TickUploader.get(context).sync(callback);
                CLog.w(TAG, "pollDriveList: sync " + count + " trips waiting", null);
            } else {
                CLog.v(TAG, "pollDriveList: not uploading");
            }
        }

        // detect trip list change
        List<TripSummary> resultList = tripListChangeDetector.detectChange(summaries, tripListTime);
        // A null result means no change. An empty list is also ignored, so a change down to no
        // pending trips is never posted.
        if (resultList != null && resultList.size() > 0) {
            TextHelper.logVerboseObject("pollDriveList: posting change ", resultList, TAG);
            InternalConfiguration internalConfiguration = InternalConfiguration.get(model.getContext());
            // The list is recorded in the trip manager only when trips are kept after upload; the
            // bus and the listener are notified either way.
            if (!internalConfiguration.isDeleteTripAfterUpload()) {
                model.getTripManager().recordDriveList(resultList, -1L, TAG);
            }
            BusProvider.bus.post(TripListChange.LOCAL);
            TelematicsServiceListener listener = this.listener;
            if (listener != null) {
                listener.onTripListChanged(resultList);
            }
        }
    }

    /**
     * Filters exactly the five actions that ActionBroadcastReceiver handles. Every call creates a
     * fresh receiver and replaces the stored reference.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talvario.action.TAG_CONNECTED");
        intentFilter.addAction("com.talvario.action.ACTION_SERVICE_RUNNING");
        intentFilter.addAction("com.talvario.action.RECORDING_STATE_CHANGE");
        intentFilter.addAction("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
        intentFilter.addAction("action.ACTION_BATTERY_STATUS");

        BroadcastReceiver newReceiver = new ActionBroadcastReceiver(this);

        // Register drive stream broadcast receiver
        LocalBroadcastManager.getInstance(context).registerReceiver(
                newReceiver, intentFilter);

        CLog.v(TAG, "registered receiver");

        receiver = newReceiver;
        receiverRegistered = true;
    }

    /**
     * Does nothing beyond logging unless registerReceiver has run since the last unregister, so a
     * repeated onStop does not unregister twice.
     */
    private void unregisterReceiver() {
        if (receiverRegistered) {
            // Unregister drive stream broadcast receiver
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);

            receiverRegistered = false;
            CLog.v(TAG, "unregistered receiver");
        } else {
            CLog.v(TAG, "receiver not registered");
        }
    }

    /**
     * The listener is read from the model configuration once into a final field, so a listener
     * configured later is not seen by this manager.
     */
    public TelematicsServiceManager(Model model) {
        super(model);
        this.tripListChangeDetector = new TripListChangeDetector();
        this.lastPollTime = 0;
        this.listener = model.getModelConfig().getListener();
        this.standbyModeManager = StandbyModeManager.get(context);
    }

    /**
     * Lock for updating {@link #tagStatusManager}
     */
    public final TelematicsServiceManager lock = this;

    /**
     * May be null. The notify paths copy it to a local and check it before calling.
     */
    public final TelematicsServiceListener listener;

    @Override
    public void onStart() {
        // Registers the receiver and clears a stored standby duration when standby is not active.
        // It then pushes the current recording level and battery state, marks the device not still
        // with the APP_FOREGROUND trigger, and pokes the background trip receiver.
        super.onStart();
        CLog.i(TAG, null, "onStart", null);

        registerReceiver();

        if (standbyModeManager.isInStandby()) {
            // awake / standby / finished, we don't care...
        } else {
            // some other state, more or less equal to off
            if (getStandbyDurationMinutes() > 0) {
                setStandbyDurationMinutes(0);
            }
        }
        // The initial recording level is derived from CmtService.isInDrive, as getRecordingLevel
        // does, so the bus and listener hold a value before any broadcast arrives.
        postRecordingLevel(CmtService.isInDrive() ? RecordingLevel.HIGH : RecordingLevel.LOW);
        loadBatteryState();

        StillnessDetector.get(context).setNotStill(StillnessDetector.Trigger.APP_FG);

        BgTripReceiver.poke(TAG, context);// poke the trip receiver to make sure it's running
    }

    @Override
    public void onStop() {
        super.onStop();
        CLog.i(TAG, null, "onStop", null);

        unregisterReceiver();
    }

    public void onResume() {
        // Broadcasts APP_FOREGROUND as true on the local broadcast manager; onPause sends false.
        notifyForeground(true);
    }

    public void onPause() {
        notifyForeground(false);
    }

    public void onDestroy() {
    }


    /* ------------------------------------------------------------------------
     * Public methods
     * ------------------------------------------------------------------------ */

    public void forceConfigRefresh() {
        AppConfiguration.fetchConfig(context, false, false);
    }

    /**
     * Polls the drive list and refreshes the tag connection and standby state.
     */
    public void refreshConnections() {
        pollDriveList();
        DriveDetectorType type = model.getConfiguration().getActiveDriveDetector();
        // Tag state is queried only for the tag-based detector types, and other detectors leave it
        // untouched. The tag manager is created lazily under lock, as in TagSummariesLoader.
        if (type == DriveDetectorType.TAG || type == DriveDetectorType.EXTERNAL_WITH_TAG) {
            synchronized (lock) {
                if (tagStatusManager == null) {
                    tagStatusManager = TagStatusManager.get(new DefaultCoreEnv(context));
                }
            }
            setTagConnected(tagStatusManager.getConnectedTagMacAddress());
        }
        // The standby end time is refreshed only when a duration is stored, and it runs on the
        // calling thread, unlike loadStandbyEndTime.
        if (getStandbyDurationMinutes() > 0) {
            notifyStandbyEndTime((Callback<StandbyEndDate>) null);
        }
    }


    /**
     * Returns null without creating the tag manager until refreshConnections or a tag summary load
     * has created it.
     */
    public String getConnectedTagMacAddress() {
        synchronized (lock) {
            if (tagStatusManager == null) {
                return null;
            }
            return tagStatusManager.getConnectedTagMacAddress();
        }
    }

    public RecordingLevel getRecordingLevel() {
        return CmtService.isInDrive() ? RecordingLevel.HIGH : RecordingLevel.LOW;
    }

    public int getStandbyDurationMinutes() {
        // Defaults to 0 when no value is stored. setStandbyDurationMinutes(0) and
        // notifyStandbyEndTime remove the key, so 0 means no stored standby.
        int minutes = Sp.get().getInt("com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES", 0);
        CLog.v(TAG, "getStandbyDurationMinutes " + minutes);
        return minutes;
    }

    public long getTime() {
        return Clock.now();
    }

    /**
     * Reports false until the tag manager has been created lazily elsewhere in this class.
     */
    public boolean isTagConnected() {
        synchronized (lock) {
            if (tagStatusManager == null) {
                return false;
            }
            return tagStatusManager.isConnected();
        }
    }

    /**
     * Posts the current battery state
     */
    public void loadBatteryState() {
        loadBatteryState(null);
    }

    public void loadOffDuty() {
        loadOffDuty((Callback<DriverSchedule>) null);
    }

    /**
     * Loads the standby end time (milliseconds) on a background thread and posts it;
     * 0 means 'not in standby'.
     */
    public void loadStandbyEndTime() {
        loadStandbyEndTime((Callback<StandbyEndDate>) null);
    }

    /**
     * Update tag summaries
     */
    public void loadTagSummaries() {
        loadTagSummaries((Callback<TagSummaries>) null);
    }

    public void setStandbyDurationMinutes(int minutes) {
        CLog.v(TAG, "setStandbyDurationMinutes " + minutes);
        // Passes the value to StandbyModeManager first and then mirrors it in preferences. A value
        // of 0 deletes the key instead of storing 0, which reads back as 0 through the default
        // anyway.
        standbyModeManager.setStandbyMinutes(minutes);
        if (minutes == 0) {
            Sp.deleteSharedPreference(Sp.get(), "com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES", TAG);
        } else {
            Sp.putSharedPreferenceInt("com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES", minutes, TAG);
        }
    }

    /**
     * Rotates the local device logs
     */
    public void uploadDeviceLogs() {
        CLog.i(TAG, null, "uploadDeviceLogs", null);
        CLog.rotate(true);
    }


    /**
     * Post recording level state to listener and event bus.
     */
    public void postRecordingLevel(RecordingLevel level) {
        // Posts to the bus and the listener without comparing against the previous level, so
        // repeated equal levels are delivered again.
        BusProvider.bus.post(level);
        TelematicsServiceListener listener = this.listener;
        if (listener != null) {
            listener.onRecordingLevelChanged(level);
        }
    }

    public void loadBatteryState(Callback<BatteryState> callback) {
        // LOW from BatteryMonitor takes precedence, and POWER_SAVE replaces only OK. Delivery goes
        // to the bus, then the callback, then the listener, all on the caller's thread.
        BatteryState state = BatteryMonitor.get(getModel().getContext()).isBatteryOkToRecordDrive() ?
                BatteryState.OK : BatteryState.LOW;
        // lower power mode only matters if it is otherwise OK
        if (state == BatteryState.OK && BatteryOptimizationUtils.isInPowerSave(context)) {
            state = BatteryState.POWER_SAVE;
        }
        BusProvider.bus.post(state);
        if (callback != null) {
            callback.post(state);
        }
        TextHelper.logVerboseObject("loadBatteryState ", state, TAG);
        TelematicsServiceListener listener = this.listener;
        if (listener != null) {
            listener.onBatteryStateChange(state);
        }
    }

    public void loadOffDuty(Callback<DriverSchedule> callback) {
        // checkState runs on the caller's thread before the worker thread starts. The schedule
        // arrives later through the bus and the callback.
        checkState();
        CLog.v(TAG, "loadOffDuty");

        new Thread(new OffDutyLoader(callback)).start();
    }

    public void loadStandbyEndTime(Callback<StandbyEndDate> callback) {
        CLog.v(TAG, "loadStandbyEndTime");
        // Unlike loadOffDuty and loadTagSummaries, no checkState call precedes the thread here.
        new Thread(new StandbyEndTimeLoader(callback)).start();
    }

    public void loadTagSummaries(Callback<TagSummaries> callback) {
        checkState();
        CLog.v(TAG, "loadTagSummaries");
        new Thread(new TagSummariesLoader(callback)).start();
    }


    public void setTagConnected(String tagMacAddress) {
        // Any non-null address counts as connected; the address itself is neither stored nor
        // forwarded.
        boolean tagConnected = tagMacAddress != null;
        TextHelper.logVerboseBool("setIsTagConnected ", tagConnected, TAG);
        TagStateChange state = (tagConnected) ? TagStateChange.CONNECTED : TagStateChange.DISCONNECTED;
        BusProvider.bus.post(state);
        TelematicsServiceListener listener = this.listener;
        if (listener != null) {
            listener.onTagStateChange(state);
        }
    }

    private void notifyStandbyEndTime(Callback<StandbyEndDate> callback) {
        long ms = StandbyModeManager.get(context).getStandbyEndTime();
        CLog.v(TAG, "LoadStandbyEndTimeTask " + ms);
        // A value of 0 means not in standby, so the stored duration is cleared before posting. The
        // raw millisecond value is then wrapped and posted to the bus and the callback.
        if (ms == 0) {
            Sp.deleteSharedPreference(Sp.get(), "com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES", TAG);
        }
        StandbyEndDate date = new StandbyEndDate(ms);
        BusProvider.bus.post(date);
        postToCallback(callback, date);
    }

    private void notifyForeground(boolean isForeground) {
        CLog.d(TAG, "notifyForeground start");
        Intent intent = new Intent("com.talvario.action.APP_FOREGROUND");
        intent.putExtra("com.talvario.extra.APP_FOREGROUND", isForeground);
        // Sent through LocalBroadcastManager, so only receivers registered in this process get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
