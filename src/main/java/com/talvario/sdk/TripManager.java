/*
 * Keeps a local SQLite copy of the user's trips and drive labels in step with the server, and
 * hands it to the app as bus events and optional callbacks. Server trip lists enter through
 * recordDriveList, which upserts rows into the trips table, hides pending drives that have no
 * location, and then refreshes derived values: the latest complete end time, the five-star streaks
 * and the pollDriveList flag that heartbeat reads. Reads go through queryTrips, limited to the
 * window from getMinStartTime, on background threads that post TripList or ProcessedTripSummary
 * results. User labels go into drive_labels with is_dirty set and are sent by a scheduled
 * SetDriveLabelsTask; clearChangedDriveLabels resets the flag. Database work synchronizes on lock,
 * the same object given to the geocode manager and the mobile monitor.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.types.AppEvent;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.CompetitionMode;
import com.talvario.sdk.types.CustomerStatus;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.MapScoredTrip;
import com.talvario.sdk.types.MapUnscoredTrip;
import com.talvario.sdk.types.MyStreaks;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TripLabel;
import com.talvario.sdk.types.TripLabelsResponse;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.TripListChange;
import com.talvario.sdk.types.TripListResponse;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.types.UserSummaryResponse;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PolylineEncoding;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TimeZoneUtils;

import com.squareup.otto.Subscribe;

import com.google.gson.reflect.TypeToken;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Business logic associated with trips (aka drives).
 */
public class TripManager extends AbstractManager {

    private static final String TAG = "TripManager";

    /**
     * The order of these columns is a contract: toTripSummary and dumpDrivesTable read the cursor
     * by index, with 0 the id, 1 state, 2 start_ts, 18 tag_mac_address, and 30 to 35 the start and
     * end geo fields. Inserting or reordering a name shifts every later index and silently mixes
     * up fields. New columns belong at the end. The drive_id alias makes column 0 the _id column
     * Android cursor adapters expect.
     */
    public static final String[] tripColumns = new String[]{
        "drive_id as _id", "state", "start_ts", "start_lat", "start_lon", "end_ts", "end_lat", "end_lon", "star_rating",
        "trip_distance", "tz", "processing_sequence", "star_rating_accel", "star_rating_brake",
        "star_rating_turn", "star_rating_speeding", "star_rating_motion", "night",
        "tag_mac_address", "primary_driver", "passenger_star_rating",
        "tag_only",
        "classification_label", "star_rating_night", "star_rating_smoothness", "star_rating_awareness",
        "drive_score", "passenger_score", "stop_reason",
        "star_rating_roads", "start_geo_locality", "start_geo_admin_area", "start_geo_country_code",
        "end_geo_locality", "end_geo_admin_area", "end_geo_country_code"
    };

    /**
     * updateFactoid reads index 0 as the drive id and index 1 as star_rating; the other columns
     * are selected but not read there.
     */
    public static final String[] starRatingColumns = new String[]{
        "drive_id as _id", "star_rating", "star_rating_accel",
        "star_rating_brake", "star_rating_turn", "star_rating_speeding", "star_rating_motion", "star_rating_night",
        "star_rating_smoothness", "star_rating_awareness", "drive_score"
    };

    /**
     * parseTripLabel reads indexes 1 (drive_id), 2 (mode), 4 (business_mode) and 5
     * (business_note); dumpDriveLabelsTable also reads 3 (is_dirty).
     */
    public static final String[] driveLabelColumns = new String[]{
        "_id", "drive_id", "mode", "is_dirty", "business_mode", "business_note"
    };

    /**
     * Starts null; isCompetition treats null as not active, and setCompetitionMode only assigns a
     * value when the result differs from isCompetition.
     */
    public CompetitionMode competitionMode;
    /**
     * Starts null, so the first valid mode given to setCustomerMode always counts as a change and
     * is persisted and posted.
     */
    public CustomerStatus customerStatus;
    /**
     * Created lazily by getPolylinePrefs; maps drive id to its cached, URL-encoded polyline.
     */
    public SharedPreferences prefs;

    /**
     * Set by start and cleared by onStop, so monitor start and stop and the cleanup thread run
     * once for each start and stop cycle, however often the lifecycle methods are called.
     */
    public boolean started = false;

    /**
     * True while the last recorded list held a trip still waiting for results; heartbeat reads it
     * under lock to decide whether to pull the list again.
     */
    public boolean pollDriveList = false;

    /**
     * 3 * 30 * 24 * 3600 is 7,776,000, which fits in an int; the final 1000L makes the product
     * 7,776,000,000 ms a long, which an int could not hold.
     */
    public long windowMillis = (3 * 30 * 24 * 3600 * 1000L); // 90 days
    /**
     * Shared monitor for all trip and label database access here; also given to GeocodeManager and
     * MobileMonitor, so their work on it is serialized with this class.
     */
    public final Object lock = new Object();
    public VehicleTagsManager vehicleTagsManager;
    public GeocodeManager geocodeManager;
    public MobileMonitor mobileMonitor;

    /**
     * Used by toTripSummary to attach the Vehicle matching each trip's tag MAC address.
     */
    public final VehicleDb vehicleDb;

    /**
     * The helpers are built in the constructor, so the shared lock is passed to them before any
     * thread can touch the database.
     */
    public TripManager(Model model) {
        super(model);
        vehicleTagsManager = new VehicleTagsManager(model);
        geocodeManager = new GeocodeManager(model, lock);
        mobileMonitor = new MobileMonitor(model, lock);
        vehicleDb = VehicleDb.get(model.getContext());
    }

    /**
     * Stopping schedules expired-trip cleanup on a new thread and a push of dirty labels, then
     * stops the monitor.
     */
    @Override
    public void onStop() {
        super.onStop();
        CLog.d(TAG,"onStop");
        if (started) {
            new Thread(new CleanupTask()).start();
            // Sends labels the user changed before the app stops, so they are not left dirty until
            // the next start.
            pushDriveLabels(null);
            mobileMonitor.stopMonitor();
            started = false;
        }
    }

    /**
     * The locale is refreshed on every resume so geocoding follows a changed system language even
     * when start does not run it.
     */
    public void onResume() {
        CLog.v(TAG,"onResume");
        geocodeManager.setLocale(Locale.getDefault());
        if (model.isAuthenticated()) {
            // Delay.OK here, against Delay.NONE after fresh authentication, lets the scheduler
            // defer the list pull on an ordinary resume.
            start(Delay.OK);
            // Hiding stale pending drives and checking dirty labels run on their own thread to
            // keep database reads off the main thread.
            new Thread(new OnStartTask()).start();
        }
    }

    /**
     * Bus subscriber: authentication starts syncing at once, while deregistration wipes the local
     * trip and label data. Other states are ignored.
     */
    @Subscribe
    public void onAuthStateChange(AuthStateChange change) {
        CLog.v(TAG, "onAuthStateChange " + change);
        switch (change) {
            case AUTHENTICATED:
                start(Delay.NONE);
                break;
            case DEREGISTERED:
                clearLocalData();
                break;
            default:
                break;
        }
    }

    /**
     * Both kinds of change reload the newest trip and the list from the local database; only
     * REMOTE also refreshes the user summary from the server.
     */
    @Subscribe
    public void onTripsChanged(TripListChange change) {
        CLog.v(TAG, "onTripsChanged " + change);
        switch (change) {
            case REMOTE:
                loadMostRecentTrip(null);
                loadTripList();
                // refresh the user summary, which carries customer and competition mode
                PassThruRequester.get(getModel().getContext())
                        .get("/mobile/v3/get_user_summary", (Map) null, (Map) null, true)
                        .map(new Function<String, UserSummaryResponse>() {
                    // Runs on the io scheduler chosen by subscribeOn, so parsing, saving the JSON
                    // and the mode updates all happen off the main thread.
                    @Override
                    public UserSummaryResponse apply(String s) {
                        UserSummaryResponse response = GsonHelper.getGson().fromJson(s, UserSummaryResponse.class);
                        TripManager.this.saveToJson(TAG, "com.talvario.drivewell.USER_SUMMARY_JSON",
                                response, new TypeToken<UserSummaryResponse>() {}.getType());
                        // Both setters post their own bus events only when the value changes, so
                        // these posts also come from the io thread.
                        TripManager.this.setCustomerMode(response.customerMode);
                        TripManager.this.setCompetitionMode(response.competitionMode);
                        return response;
                    }
                }).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe(new OnNextObserver<UserSummaryResponse>() {
                    @Override
                    public void onNext(UserSummaryResponse response) {
                        BusProvider.getInstance().post(response);
                    }
                });
                break;
            case LOCAL:
                loadMostRecentTrip(null);
                loadTripList();
                break;
            default:
                break;
        }
    }

    /**
     * Every call asks for a fresh trip list, but the locale and monitor are set up only on the
     * first call after a stop, guarded by started.
     */
    private void start(Delay delay) {
        pullTripList(delay, null);
        if (!started) {
            geocodeManager.setLocale(Locale.getDefault());
            mobileMonitor.startMonitor();
            started = true;
        }
    }

    /**
     * Removes all locally stored trips, drive labels and cached polylines.
     */
    private void clearLocalData() {
        // Turning polling off first keeps heartbeat from pulling a list for a user who is being
        // cleared.
        pollDriveList = false;
        String[] tables = new String[]{"trips", "drive_labels"};
        for (String table : tables) {
            // Each table is deleted in its own try, so a failure on trips is logged and
            // drive_labels is still cleared.
            try {
                synchronized (lock) {
                    getDatabase().delete(table, null, null);
                }
            } catch (Exception e) {
                CLog.w(TAG, e.getMessage(), null);
            }
        }
        // Cached polylines are keyed by drive id, so they are cleared with the trips they belong
        // to.
        SharedPreferences.Editor editor = getPolylinePrefs().edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Returns the end_ts of the state-0 trip that ends last within the visible window, or -1 when
     * there is none; recordDriveList saves it only when it is positive.
     */
    private long getLatestMMEndTime() {
        long ret = -1;
        synchronized (lock) {
            Cursor c=null;
            try {
                // Ordering by end_ts desc with limit "1" returns at most one row, the latest one.
                c = getDatabase().query("trips", new String[]{"drive_id","end_ts"}, "start_ts>? and state=0",
                        getMinStartTimeArgs(), null, null, "end_ts desc", "1");
                if (c.getCount()==0) {
                    CLog.w(TAG,"getLatestMMEndTime no trips in MM table", null);
                } else {
                    c.moveToNext();
                    String id = c.getString(0);
                    ret = c.getLong(1);
                    CLog.d(TAG,"latest driveID="+id+" endTS="+ret );
                }
            } finally {
                if (c!=null) c.close();
            }
        }
        return ret;
    }

    /**
     * Runs deleteExpiredTrips on the thread started by onStop.
     */
    private class CleanupTask implements Runnable {
        @Override
        public void run() {
            deleteExpiredTrips();
        }
    }

    /**
     * Runs on a background thread from onResume, then switches to the main handler for the label
     * push.
     */
    private class OnStartTask implements Runnable {
        @Override
        public void run() {
            clearMissedPendingDrives();
            // Only the presence of dirty labels is kept; the push task reads them again itself.
            final boolean hasDirtyLabels = model.getTripManager().getDirtyLabels().size()>0;
            if (hasDirtyLabels) {
                CLog.i(TAG, null, "dirty trip labels onStart", null);
            }

            // The check on registered runs on the main handler when the post is handled, so a
            // manager unregistered in the meantime skips the push.
            getModel().getMainHandler().post( new Runnable() {
                @Override
                public void run() {
                    if (!registered) {
                        CLog.w(TAG,"OnStartTask: busNotRegistered", null);
                        return;
                    }
                    if (hasDirtyLabels) pushDriveLabels(null);
                }
            });
        }
    }

    /**
     * Hides pending drives (state not 0) that started more than 24 hours before the end of the
     * newest processed driver trip. If no such trip exists, or it has no end time, nothing
     * changes.
     */
    private void clearMissedPendingDrives() {
        ProcessedTripSummary latest = getLastProcessedTrip();
        DateTimePosition end;
        if (latest==null || (end=latest.end)==null || end.ts==null) {
            CLog.d(TAG,"clearMissedPendingDrives no drive found");
            return;
        }
        // Example: a latest end of 1,000,000,000,000 ms gives a cutoff of 1,000,000,000,000 -
        // 86,400,000 = 999,913,600,000. Only older pending drives are hidden.
        long eclipseTs = end.ts.getTime()-24*3600*1000;
        CLog.d(TAG,"eclipse="+eclipseTs+" latest="+ end.ts.getTime());

        ContentValues cv = new ContentValues();
        cv.put("hide", 1);
        int hid;
        synchronized (lock) {
            // The hide != 1 term skips rows already hidden, so hid counts only newly hidden
            // drives.
            hid=getDatabase().update("trips", cv, "state!=0 and start_ts < ? and hide != 1",
                    new String[]{""+ eclipseTs} );
        }
        CLog.d(TAG,"clearMissedPendingDrives hid="+hid);
    }

    /**
     * Loads the newest processed driver trip and delivers it both on the bus and to the optional
     * callback.
     */
    private class MostRecentTripTask implements Runnable {
        private final Callback<ProcessedTripSummary> callback;

        public MostRecentTripTask(Callback<ProcessedTripSummary> callback ) {
            this.callback = callback;
        }

        @Override
        public void run() {
            ProcessedTripSummary latest = getLastProcessedTrip();
            // An empty summary is posted instead of nothing, so listeners get an event even when
            // no driver trip is stored.
            if (latest==null) { // report dummy empty trip
                latest = new ProcessedTripSummary();
            }

            BusProvider.getInstance().post(latest);
            notifyCallback(callback, latest);
        }
    }


    /**
     * Reads the visible trips, filtered by tag MAC address when filter is set, and posts them as
     * one TripList.
     */
    private class TripListTask implements Runnable {
        private final String filter;
        private final Callback<TripList> callback;

        public TripListTask(String filter,
                            Callback<TripList> callback ) {
            this.filter = filter;
            this.callback = callback;
        }

        @Override
        public void run() {
            List<ProcessedTripSummary> trips = new ArrayList<ProcessedTripSummary>();
            Cursor c=null;
            // The whole cursor walk holds the lock, so a concurrent recordDriveList cannot change
            // rows mid-read.
            synchronized (lock) {
                try {
                    c = queryTrips(filter, 0, false);
                    while (c.moveToNext()) {
                        trips.add(toTripSummary(c));
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            // The filter travels with the list, so bus listeners can tell a filtered result from
            // the full list.
            TripList list = new TripList(trips, filter);

            BusProvider.getInstance().post(list);
            notifyCallback(callback, list);
        }
    }


    /**
     * Record in the local db a list of trips (aka drives).
     */
    public boolean recordDriveList( List<? extends TripSummary> driveList, long seq, String deviceId){
        // Each summary is upserted by drive id under the lock. Completed results are never
        // replaced by pending ones, and trips older than the expiration time are skipped.
        // Afterwards derived state is refreshed and NEW_DRIVE_RESULTS is posted if any trip became
        // complete. seq only chooses the log level of skip messages.
        CLog.d(TAG,"recordDriveList start");
        // Returns false for a null or empty list without touching pollDriveList, so an empty
        // response leaves polling as it was.
        if ( driveList == null || driveList.size() == 0) {
            CLog.d(TAG,"recordDriveList trips null or 0");
            return false;
        }

        // getExpirationTime returns 0 when no service manager is available, and the
        // expirationTime>0 check below then disables age skipping.
        long expirationTime = getExpirationTime();

        final List<String> deleteDriveIds = new ArrayList<String>();
        int rows=0;
        int updated=0;
        int skipped=0;
        int hidden=0;
        int scored=0;
        boolean newResults=false;
        boolean hasIncomplete=false;
        // getTripState and the database calls inside also take lock; Java monitors are reentrant,
        // so the nested synchronized blocks do not deadlock.
        synchronized (lock) {
            for (TripSummary s : driveList) {
                try {
                    ContentValues cv = new ContentValues();
                    if (s.hide) {
                        hidden++;
                    }

                    // A missing start or end timestamp is stored as 0, which falls outside any
                    // positive getMinStartTime window, so such a trip is not listed.
                    if (s.start != null && s.start.ts != null) {
                        cv.put("start_ts", s.start.ts.getTime());
                    } else {
                        cv.put("start_ts", 0);
                    }
                    if (s.end != null && s.end.ts != null) {
                        cv.put("end_ts", s.end.ts.getTime());
                    } else {
                        cv.put("end_ts", 0);
                    }

                    // A trip without a state is treated as COMPLETE, which means the
                    // ProcessedTripSummary cast further down must succeed for it.
                    if (s.tripState==null) {
                        s.tripState = TripState.COMPLETE; // assume it
                    }

                    if (s.tripState == TripState.WAITING_FOR_RESULTS) {
                        hasIncomplete = true;
                    }

                    // oldState is null when the drive is not yet in the table; it decides both the
                    // downgrade guard and whether results are new.
                    final TripState oldState = getTripState(s.driveId);
                    // don't overwrite processed results with pending ones
                    boolean tooOld = oldState!=null && oldState==TripState.COMPLETE && s.tripState !=TripState.COMPLETE;

                    // Example: with a current time of 10,000,000,000 and a 30-day keep time,
                    // expiration is 10,000,000,000 - 2,592,000,000 = 7,408,000,000, so a trip
                    // starting at 7,000,000,000 is skipped.
                    if (expirationTime>0 && s.start!=null && s.start.ts != null && s.start.ts.getTime() < expirationTime) {
                        CLog.d(TAG, "Skipping old trip " + StringUtils.getShortenedString(s.driveId) + " startTs=" + s.start.ts.getTime() + " < expiration=" + expirationTime);
                        tooOld = true;
                    }

                    // Completed drive ids are collected before the skip check, so the DriveDb
                    // entries of skipped completed trips are deleted too.
                    if (s.tripState == TripState.COMPLETE) {
                        deleteDriveIds.add(s.driveId);
                    }

                    // A skipped trip keeps its stored row; only a completed, hidden trip has
                    // hide=1 applied, so a server-side hide still takes effect on an old row.
                    if (tooOld ) {
                        if (seq>=0) {
                            CLog.i(TAG,"SKIP "+s);
                        } else {
                            CLog.v(TAG,"SKIP "+s);
                        }
                        skipped++;
                        if (s.tripState==TripState.COMPLETE && s.hide ) {
                            ContentValues cv2 = new ContentValues();
                            cv2.put("hide",1);
                            getDatabase().update("trips",cv2,"drive_id = ?", new String[]{s.driveId});
                        }
                        continue;
                    }

                    cv.put("start_lat", s.start != null ? s.start.lat : 0.0);
                    cv.put("start_lon", s.start != null ? s.start.lon : 0.0);
                    cv.put("end_lat", s.end != null ? s.end.lat : 0.0);
                    cv.put("end_lon", s.end != null ? s.end.lon : 0.0);
                    cv.put("tag_mac_address", s.tagMacAddress);

                    // Every COMPLETE entry must be a ProcessedTripSummary; otherwise the cast
                    // throws, the catch below logs it, and only that trip is lost.
                    if (s.tripState==TripState.COMPLETE) {
                        ProcessedTripSummary p = (ProcessedTripSummary) s;

                        cv.put("star_rating", p.starRating);
                        cv.put("star_rating_accel", p.starRatingAccel);
                        cv.put("star_rating_brake", p.starRatingBrake);
                        cv.put("star_rating_turn", p.starRatingTurn);
                        cv.put("star_rating_speeding", p.starRatingSpeeding);
                        cv.put("star_rating_motion", p.starRatingPhoneMotion);
                        cv.put("star_rating_night", p.starRatingNight);
                        cv.put("star_rating_smoothness", p.starRatingSmoothness);
                        cv.put("star_rating_awareness", p.starRatingAwareness);
                        cv.put("star_rating_roads", p.starRatingRoads);
                        cv.put("night", p.night ? 1 : 0);
                        cv.put("drive_score", p.score);
                        cv.put("passenger_score",p.passengerScore);

                        // stop_reason and classification_label are written only when present, so
                        // an existing stored value survives an update that lacks them.
                        if (p.stopReason!=null) {
                            CLog.v(TAG,"recordDriveList "+s.driveId+ " stopReason="+p.stopReason);
                            cv.put("stop_reason",DriveStartStopMethod.getDriveStartStopMethodCode(p.stopReason));
                        }
                        cv.put("primary_driver", p.primaryDriver ? 1 : 0);
                        cv.put("passenger_star_rating", p.passengerStarRating);
                        cv.put("tag_only", p.tagOnly ? 1 : 0);
                        UserTransportationMode mode = p.classificationLabel;
                        if (mode!=null) {
                            cv.put("classification_label", UserTransportationMode.getUserTransportationModeCode(mode));
                        }

                        // Tag-only trips get the device's default time zone in place of whatever
                        // the server sent.
                        if (p.tagOnly) {
                            s.tz=TimeZone.getDefault();
                        }
                        scored++;
                    } else {
                        // A pending drive is hidden when flagged, or when both ends are missing or
                        // at exactly 0.0,0.0, meaning no GPS fix was recorded.
                        if (s.hide || ((s.start == null || (s.start.lat==0.0 && s.start.lon==0.0))
                                && (s.end == null || (s.end.lat==0.0 && s.end.lon==0.0)))) {
                            CLog.v(TAG,"hiding pending drive with no GPS or phantom");
                            cv.put("hide", 1);
                        } else {
                            cv.put("hide", 0);
                        }
                    }

                    // True when a stored pending trip or a trip not stored before arrives
                    // complete; it drives the NEW_DRIVE_RESULTS post after the loop.
                    if (s.tripState==TripState.COMPLETE && oldState!=TripState.COMPLETE) {
                        newResults=true; // trip previously incomplete is now complete
                    }

                    cv.put("processing_sequence", s.processingSequence);

                    cv.put("trip_distance", s.distanceMapmatchedKm);
                    // Without a zone, getID below would throw on null; the default zone lets the
                    // row be written.
                    if (s.tz==null) {
                        s.tz=TimeZone.getDefault();  // dummy value to prevent crash
                    }
                    cv.put("tz", s.tz.getID());
                    // For completed trips hide follows the server flag, so a trip hidden while
                    // pending becomes visible once scored unless the server hides it.
                    if (s.tripState==TripState.COMPLETE) {
                        // scored
                        cv.put("hide", s.hide ? 1 : 0);
                    }

                    int code = s.tripState!=null ? TripState.getCode(s.tripState) : 0;
                    cv.put("state", code);

                    // update returns the count of matching rows; 0 means the drive is new, so it
                    // is inserted with its id added.
                    int rec = getDatabase().update("trips", cv, "drive_id = ?", new String[]{s.driveId});

                    if (rec == 0) {
                        cv.put("drive_id", s.driveId);
                        getDatabase().insert("trips",  null, cv);
                        rows++;
                    } else {
                        updated++;
                    }

                    // A state change or a new trip is logged at info level, an unchanged repeat at
                    // verbose.
                    if (oldState==null || oldState!=s.tripState) {
                        CLog.i(TAG,"INCL "+s.toString());
                    } else {
                        CLog.v(TAG,"INCL "+s.toString());
                    }
                } catch (Exception e) {
                    CLog.e(TAG,"recordDriveList "+e.getMessage());
                }
            }
            // Set after the whole list is processed: any WAITING_FOR_RESULTS trip in this batch
            // keeps the heartbeat polling.
            pollDriveList = hasIncomplete;
        }

        // Runs after the lock is released; getLatestMMEndTime and updateFactoid take the lock
        // themselves.
        try {
            long latestEndTs = getLatestMMEndTime();
            if (latestEndTs>0) {
                saveLatestMMEndTime(latestEndTs);
            }
            // Streaks are recomputed only when at least one completed trip was written in this
            // batch.
            if (scored>0) {
                updateFactoid();
            }
        } catch (Exception e) {
            CLog.e(TAG,"getLatestMMEndTime exception",e);
        }

        // Runs outside the lock, once per completed id, including ids skipped above.
        for (String id : deleteDriveIds) {
            DriveDb.get(getModel().getContext()).delete(id);
        }

        CLog.i(TAG,"recordDriveList seq="+seq+" received="+driveList.size()+" inserted="+rows+" updated="+updated+" hidden="+hidden+" skipped="+skipped);

        if (newResults) {
            BusProvider.getInstance().post(AppEvent.NEW_DRIVE_RESULTS);
        }

        // True when at least one row was inserted or updated; skipped trips do not count.
        return updated>0|| rows>0;
    }

    /**
     * Posts only on change. While competitionMode is still null, isCompetition is false, so a
     * false argument counts as unchanged and the field stays null.
     */
    private void setCompetitionMode(boolean isCompetition){
        if (isCompetition() != isCompetition) {
            competitionMode=isCompetition?CompetitionMode.ACTIVE:CompetitionMode.NOT_ACTIVE;
            BusProvider.getInstance().post(competitionMode);
        }
    }

    public void setCustomerMode (final String userMode)
    {
        if (userMode==null) return;
        // Only TRIAL_USER and CLIENT_USER are accepted; null is ignored silently, anything else is
        // logged and ignored.
        if (!"TRIAL_USER".equals(userMode) && !"CLIENT_USER".equals(userMode) ) {
            CLog.e(TAG,"Unknown customer mode "+userMode);
            return;
        }

        final CustomerStatus updatedStatus = "TRIAL_USER".equals(userMode)? CustomerStatus.Trial : CustomerStatus.PolicyHolder;
        if (updatedStatus==customerStatus) {
            CLog.v(TAG,"customer status unchanged "+updatedStatus);
            return;
        }
        CLog.i(TAG, null, "Changing from "+customerStatus+" to "+updatedStatus, null);
        SharedPreferences.Editor e = Sp.get().edit();
        // Persisted as 0 for Trial and 1 for PolicyHolder before the field and bus are updated.
        e.putInt("com.talvario.drivewell.PROFILE_CUSTOMER_STATUS", updatedStatus==CustomerStatus.Trial?0:1);
        e.apply();
        customerStatus =updatedStatus;
        BusProvider.getInstance().post(updatedStatus);
    }

    /**
     * Lists a single tag's visible trips; the MAC address goes through the filter path of
     * queryTrips.
     */
    private Cursor queryTripsForTag (String macAddress) {
        return queryTrips(macAddress,0,false);
    }

    /**
     * Builds the visible-trip query, newest first. limit 0 means no limit. completeOnly adds
     * state=0. A non-empty filter is matched as a tag MAC address. The caller owns and must close
     * the returned cursor.
     */
    private Cursor queryTrips(String filter, int limit, boolean completeOnly)
    {
        String lim = (limit>0) ? limit+"" : null;
        final long minStartTime = getMinStartTime();
        Cursor ret;
        // Without a filter, tag-based detectors with known tags limit the list to trips with no
        // tag, trips as primary driver, or trips from one of the user's own tags.
        if (filter==null || filter.isEmpty() ) {
            List<String> tagMacAddresses = VehicleDb.get(model.getContext()).getTagMacAddresses();

            DriveDetectorType detector = model.getConfiguration().getActiveDriveDetector();

            if ( (detector==DriveDetectorType.TAG ||
                  detector == DriveDetectorType.EXTERNAL_WITH_TAG)
                    &&   tagMacAddresses !=null && tagMacAddresses.size()>0) {
                // special query for showing only associated phone/vehicle data
                StringBuilder s = new StringBuilder("start_ts>? and hide=0");
                if (completeOnly) s.append(" and state=0");
                s.append(" and ((tag_mac_address is null) or (primary_driver=1) or ");
                s.append("(tag_mac_address in (");
                List<String> args = new ArrayList<String>();
                args.add(minStartTime + "");
                // One placeholder per MAC address keeps placeholders and args aligned; two tags
                // give "in (?,?)" with args [minStart, mac1, mac2].
                for (int i=0;i< tagMacAddresses.size();i++) {
                    s.append("?");
                    args.add(String.valueOf(tagMacAddresses.get(i)));
                    if (i<tagMacAddresses.size()-1) s.append(",");
                }
                s.append(")))");
                String ss = s.toString();
                CLog.v(TAG,"s="+ss);
                ret = getDatabase().query("trips", tripColumns, ss,
                        args.toArray(new String[0]), null, null, "start_ts desc", lim);
            } else {
                StringBuilder s = new StringBuilder("start_ts>? and hide=0");
                if (completeOnly) {
                    s.append(" and state=0");
                }
                ret = getDatabase().query("trips", tripColumns, s.toString(),
                        new String[]{minStartTime + ""}, null, null, "start_ts desc", lim);
            }
        } else {
            // The filter is bound as the first argument, so its placeholder order differs from the
            // unfiltered queries, where start_ts comes first.
            ret = getDatabase().query("trips", tripColumns,"hide=0 and tag_mac_address=? and start_ts>?", new String[]{filter,""+ minStartTime}, null, null, "start_ts desc", lim );
        }
        return ret;
    }

    /**
     * Maps a row selected with tripColumns to a summary by column index, looking up the vehicle
     * for its tag MAC address; the cursor must already point at a row.
     */
    private ProcessedTripSummary toTripSummary(Cursor rs)  {
        DateTimePosition start = new DateTimePosition(new Date(rs.getLong(2)), (float) rs.getDouble(3), (float) rs.getDouble(4),
                rs.getString(30), rs.getString(31), rs.getString(32));
        DateTimePosition end = new DateTimePosition(new Date(rs.getLong(5)), (float) rs.getDouble(6), (float) rs.getDouble(7),
                rs.getString(33), rs.getString(34), rs.getString(35));
        String tagMac = rs.getString(18);
        Vehicle vehicle=vehicleDb.getVehicle(tagMac);
        // Column 0 is the drive id, 11 the processing sequence, 10 the zone id and 9 the distance;
        // the false argument is the hide value, since queryTrips returns only rows with hide=0.
        ProcessedTripSummary s = new ProcessedTripSummary(rs.getString(0), rs.getLong(11),
                false, TimeZone.getTimeZone(rs.getString(10)), start, end, rs.getFloat(9), TripState.getDriveState(rs.getInt(1)),
                rs.getFloat(8), rs.getFloat(12), rs.getFloat(13), rs.getFloat(14), rs.getFloat(15), rs.getFloat(16),
                rs.getFloat(23), rs.getFloat(24),
                rs.getFloat(25), rs.getFloat(29),

                rs.getInt(17)==1, rs.getString(18), rs.getInt(19)==1, rs.getFloat(20),
                rs.getInt(21)==1,
                UserTransportationMode.getUserTransportationMode(rs.getInt(22)),
                rs.getFloat(26), rs.getFloat(27),
                DriveStartStopMethod.getDriveStartStopMethod(rs.getInt(28)),
                vehicle);
        return s;
    }

    /**
     * Returns the earliest start time a trip may have to be shown: the policy effective date when
     * it has passed and lies within the window, otherwise now minus windowMillis.
     */
    private long getMinStartTime() {
        long effectiveEnrollmentDate = Sp.get().getLong("com.talvario.drivewell.TRIP_LIST_POLICY_EFFECTIVE_DATE",0L);
        long now = System.currentTimeMillis();
        boolean hasPassedEffectiveDate = now> effectiveEnrollmentDate;
        // Logs once per change in whether the effective date has passed. The stored flag remembers
        // the last logged state, and its default of !hasPassed makes the first check log.
        if (Sp.get().contains("com.talvario.drivewell.TRIP_LIST_POLICY_EFFECTIVE_DATE") &&
                Sp.get().getBoolean("TRIP_LIST_POLICY_EFFECTIVE_DATE_LOGGED",!hasPassedEffectiveDate) != hasPassedEffectiveDate ) {
            CLog.i(TAG, null, "User effective_date has "+ (hasPassedEffectiveDate?"passed":"not passed")+". effective_date is set to "+ TimeZoneUtils.ISO_8610_DATEFORMAT.format(new Date(effectiveEnrollmentDate)), null);
            SharedPreferences.Editor editor = Sp.get().edit();
            editor.putBoolean("TRIP_LIST_POLICY_EFFECTIVE_DATE_LOGGED",hasPassedEffectiveDate);
            editor.apply();
        }

        long winStart = now - windowMillis;

        // A missing date is stored as 0, so the plain window applies.
        if (effectiveEnrollmentDate<=0) {
            return winStart;
        }

        // A future effective date does not hide trips yet; the plain window applies until it
        // passes.
        if (now<effectiveEnrollmentDate) {
            return winStart;
        }

        // Example with a 90-day window: a date 10 days ago returns that date, hiding earlier
        // trips; a date 100 days ago lies before the window start, which is returned.
        if (effectiveEnrollmentDate<winStart) {
            return winStart;
        }

        return effectiveEnrollmentDate;
    }

    /**
     * Wraps the cutoff as the single selection argument for queries whose only placeholder is
     * start_ts>?.
     */
    private String[] getMinStartTimeArgs() {
        return new String[]{""+getMinStartTime()};
    }

    public SQLiteDatabase getDatabase() {
        return TripDatabaseHelper.getInstance(getModel().getContext());
    }

    public MobileMonitor getMobileMonitor() {
        return mobileMonitor;
    }

    /**
     * Null database values become null fields, so a label that sets only the mode keeps business
     * and note null.
     */
    private TripLabel parseTripLabel(Cursor rs) {
        UserTransportationMode mode = rs.isNull(2) ? null : UserTransportationMode.getUserTransportationMode(rs.getInt(2));
        Boolean business = rs.isNull(4) ? null : rs.getInt(4) == 1;
        String businessNote = rs.isNull(5)? null : rs.getString(5);

        return new TripLabel(rs.getString(1), mode, business, businessNote);
    }

    /**
     * Returns the newest visible completed trip whose effective label is DRIVER and that is not
     * tag-only, or null when none matches or the read fails.
     */
    private ProcessedTripSummary getLastProcessedTrip(){
        ProcessedTripSummary ret = null;

        synchronized (lock) {
            Cursor csr = null;
            try {
                csr = queryTrips(null, 0, true);
                // Returning here still runs the finally block, so the cursor is closed.
                if (csr.getCount()==0)  return ret;

                while (csr.moveToNext()) {
                    ProcessedTripSummary s = toTripSummary(csr);
                    // getEffectiveLabel queries drive_labels for each row while lock is held,
                    // which the reentrant monitor allows.
                    if (getEffectiveLabel(s) == UserTransportationMode.DRIVER && !s.tagOnly) {
                        ret = s;
                        break;
                    }
                }

                CLog.v(TAG,"getLastProcessedTrip: "+ (ret!=null?getEffectiveLabel(ret):"")+"  "+ret);
            } catch (Exception e) {
                CLog.e(TAG,"getLastProcessedTrip "+e.getMessage());
            } finally {
                if (csr!=null) {
                    csr.close();
                }
            }
            return ret;
        }
    }

    /**
     * @return the state of the drive represented by the given id.
     */
    public TripState getTripState(String driveId) {
        // Returns null when the drive is not stored or the query fails, which recordDriveList
        // treats as a new drive.
        Cursor c=null;
        TripState state=null;
        synchronized (lock) {
            try {
                c = getDatabase().query("trips",new String[]{"state"},"drive_id=?", new String[]{""+driveId},null,null,null,"1");
                if (c.getCount()>0) {
                    c.moveToNext();
                    state=TripState.getDriveState(c.getInt(0));
                }
            } catch (Exception e) {
                CLog.e(TAG,"getTripState "+e.getMessage());
            } finally {
                if (c!=null) c.close();
            }
            return state;
        }
    }

    /**
     * Stores labels from the server with dirty false, so they are not sent back; business values
     * are written only when the label carries one.
     */
    public void saveDriveLabels( List<TripLabel> labels) {
        if (labels==null || labels.size()==0) return;
        for (TripLabel label : labels) {
            if (label.business != null) {
                setBusinessLabel(label.driveId, label.business, label.businessNote, false);
            }
            // The mode is written for every label, so a null mode clears a stored one.
            setDriveMode(label.driveId, label.userTransportationMode, false);
        }
    }

    /**
     * Returns null when no label row exists for the drive.
     */
    public TripLabel getDriveLabel(String driveId) {
        synchronized (lock) {
            Cursor c = null;
            try {
                c = getDatabase().query("drive_labels", driveLabelColumns, "drive_id=?", new String[]{driveId}, null, null, null, null);
                if (c.getCount()>0) {
                    c.moveToNext();
                    return parseTripLabel(c);
                }
                return null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * The user's label for the trip; without one, the classification label of a completed trip,
     * else DRIVER.
     */
    public UserTransportationMode getEffectiveLabel(ProcessedTripSummary trip) {
        // The user's own label wins; the classification counts only for completed trips, so
        // pending trips default to DRIVER.
        UserTransportationMode label = getUserTransportationMode(trip.driveId);
        if (label ==null && trip.tripState == TripState.COMPLETE) {
            label=trip.classificationLabel;
        }
        if (label==null) label=UserTransportationMode.DRIVER;
        return label;
    }

    public GeocodeManager getGeocodeManager() {
        return geocodeManager;
    }

    /**
     * A cached entry is returned even if it is an empty string; otherwise the points are read and
     * encoded.
     */
    public String getPolyline(String trip, MapDataReader mapDataReader, boolean scored) {
        if (getPolylinePrefs().contains(trip))
            return getPolylinePrefs().getString(trip, "");
        else
            return encodeAndCachePolyline(trip, mapDataReader, scored);
    }

    /**
     * Encodes the trip's points as a URL-encoded polyline and caches it.
     *
     * @return the encoded polyline, or null if the trip has no points
     */
    public String encodeAndCachePolyline(String trip, MapDataReader mapDataReader, boolean scored) {
        String retVal;

        if (scored) {
            MapScoredTrip s = mapDataReader.getScoredDrive(trip);
            // A null return leaves nothing cached, so a later call tries to read the points again.
            if (s==null || s.points==null ||s.points.isEmpty())  return null;
            retVal = URLEncoder.encode(PolylineEncoding.encode(s.points));
        } else {
            MapUnscoredTrip s = mapDataReader.getPendingDrive(trip);
            if (s==null||s.points==null||s.points.isEmpty())  return null;
            retVal = URLEncoder.encode(PolylineEncoding.encode(s.points));
        }

        // apply writes asynchronously; the returned value does not wait for the write.
        SharedPreferences.Editor e = getPolylinePrefs().edit();
        e.putString(trip, retVal);
        e.apply();

        return retVal;
    }

    /**
     * Returns 0 when recordDriveList has never saved a time.
     */
    public long getStoredLatestMMEndTime () {
        return Sp.get().getLong("com.talvario.drivewell.LATEST_MM_END_TIME", 0);
    }

    private void saveLatestMMEndTime(long latestEndTime) {
        Sp.putSharedPreference("com.talvario.drivewell.LATEST_MM_END_TIME", latestEndTime, TAG);
    }

    /**
     * Synchronized on this instance rather than lock, so concurrent first calls create prefs only
     * once.
     */
    private synchronized SharedPreferences getPolylinePrefs() {
        if (prefs== null) {
            prefs = getModel().getContext().getSharedPreferences(
                    "poly_encodings", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Computes the current and best streaks of five-star driver trips, newest first.
     */
    private void updateFactoid()
    {
        // Example, newest first, driver trips rated 5,5,3,5,5,5,2: the 3 ends the first run, so
        // current=2 and best=2; the 2 ends a run of three, so best=3. Result current=2, best=3.
        // With no trips both are 0.
        int best=-1;
        int current=-1;
        int count=0;
        synchronized (lock) {
            Cursor c=null;
            try {
                c = getDatabase().query("trips",starRatingColumns,"hide=0 and state=0",null,null,null,"start_ts desc",null);
                while (c.moveToNext()) {
                    UserTransportationMode mode = getUserTransportationMode(c.getString(0));
                    // Trips without a user label count as driver trips; the classification label
                    // is not consulted here.
                    if (mode==null) mode = UserTransportationMode.DRIVER;
                    if (mode==UserTransportationMode.DRIVER) {
                        float stars = c.getFloat(1);
                        if (stars==5) {
                            count++;
                        } else if (stars<0) {
                            continue;
                        } else {
                            // best stays -1 until the first run ends, so only the newest run sets
                            // current.
                            if (best==-1) {
                                current=count; // first streak found is the most recent one
                            }
                            best=(best<count? count:best);
                            count=0;
                        }
                    }
                }
                // When no run was broken, every driver trip rated 5 and current equals the full
                // count.
                if (best==-1) {
                    current=count;
                }
                best=(best<count? count:best);
                CLog.v(TAG,"updateFactoid current="+ current+" best="+best);
            } catch (Exception e) {
                CLog.e(TAG,"updateFactoid "+e.getMessage());
                // Returning on failure skips saving and posting, so stored streaks keep their last
                // values.
                return;
            } finally {
                if (c!=null) c.close();
            }
        }

        // Saved before posting, so readers of the stored values see the same numbers the MyStreaks
        // event carries.
        SharedPreferences.Editor e= Sp.get().edit();
        e.putInt("com.talvario.drivewell.FACTOID_CURRENT_STREAK", current);
        e.putInt("com.talvario.drivewell.FACTOID_BEST_STREAK", best);
        e.apply();

        MyStreaks factoid = new MyStreaks(current,best);
        BusProvider.getInstance().post(factoid);
    }

    public VehicleTagsManager getVehicleTagsManager() {
        return vehicleTagsManager;
    }

    /**
     * Marks the label dirty but does not schedule a push; unlike setUserTransportationMode it
     * waits for the next push.
     */
    public void setBusinessPrivateMode(String driveId, boolean isBusiness, String businessNote) {
        setBusinessLabel(driveId, isBusiness, businessNote, true);
    }

    public boolean isCompetition() {
        return competitionMode == CompetitionMode.ACTIVE;
    }

    /**
     * Returns every label with is_dirty=1, or an empty list.
     */
    public List<TripLabel> getDirtyLabels() {
        List<TripLabel> ret = new ArrayList<TripLabel>();
        synchronized (lock) {
            Cursor c = null;
            try {
                c = getDatabase().query("drive_labels", driveLabelColumns, "is_dirty=1", null, null, null, null, null);
                while (c.moveToNext()) {
                    TripLabel label = parseTripLabel(c);
                    ret.add(label);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return ret;
        }
    }

    /**
     * Clears the flag by drive id only, so a label changed again after it was read is also marked
     * clean.
     */
    public void clearChangedDriveLabels(List<TripLabel> labels) {
        synchronized (lock) {
            for (TripLabel label : labels) {
                ContentValues cv = new ContentValues();
                cv.put("is_dirty", 0);
                CLog.v(TAG, "clearChangedDriveLabels rows="
                        + getDatabase().update("drive_labels", cv, "drive_id = ?", new String[]{label.driveId})
                        + " id=" + label.driveId);
            }
        }
    }

    public void loadTripList()
    {
        loadTripList(null);
    }

    /**
     * checkRegistered runs before the thread starts, while loadMostRecentTrip skips that check.
     */
    public void loadTripList(final Callback<TripList> callback)
    {
        checkRegistered();
        new Thread(new TripListTask(null, callback)).start();
    }

    public void loadFilteredTripList(final String filter, final Callback<TripList> callback) {
        checkRegistered();
        new Thread(new TripListTask(filter, callback)).start();
    }

    public void loadFilteredTripList(final String filter) {
        loadFilteredTripList(filter, null);
    }

    public void loadMostRecentTrip() {
        loadMostRecentTrip(null);
    }

    public void loadMostRecentTrip(final Callback<ProcessedTripSummary> callback) {
        new Thread(new MostRecentTripTask(callback)).start();
    }

    /**
     * Pulls the list again only while a trip is waiting for results; the pull is posted to the
     * main handler and dropped if the manager is no longer registered.
     */
    public void heartbeat() {
        if (!model.isAuthenticated()) {
            CLog.v(TAG,"heartbeat: no auth");
            return;
        }

        boolean poll;
        // Read under lock because recordDriveList writes the flag from other threads.
        synchronized (lock) {
            poll=pollDriveList;
        }
        if (poll) {
            CLog.v(TAG,"heartbeat polling drive list");
            model.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (registered) pullTripList(Delay.OK,null);
                }
            });
        }
    }

    /**
     * The delay and callback go both to the task and to the scheduler.
     */
    public void pullTripList(final Delay delay, QueuedNetworkCallback<TripListResponse> callback)
    {
        checkRegistered();
        GetDriveListTask t= new GetDriveListTask(delay, callback, model);
        model.getTaskScheduler().runTask(t, delay, callback);
    }

    public void pullTripLabels(final Delay delay, QueuedNetworkCallback<TripLabelsResponse> callback)
    {
        checkRegistered();
        GetDriveLabelsTask t= new GetDriveLabelsTask(callback, model);
        model.getTaskScheduler().runTask(t, delay, callback);
    }

    /**
     * Goes to runUniqueTask rather than runTask, and has no registration check, so onStop can
     * still call it.
     */
    public void pushDriveLabels(QueuedNetworkCallback<TripLabelsResponse> callback)
    {
        final SetDriveLabelsTask t = new SetDriveLabelsTask(callback, model);
        model.getTaskScheduler().runUniqueTask(t, callback);
    }

    /**
     * Upserts the mode for a drive: null stores NULL, and dirty=true marks it for sending.
     * is_dirty is never written as 0 here, so a server label does not clear a pending local
     * change.
     */
    private void setDriveMode(String driveId, UserTransportationMode mode, boolean dirty) {
        int cnt;
        synchronized (lock) {
            ContentValues cv = new ContentValues();
            if (mode != null) {
                cv.put("mode", UserTransportationMode.getUserTransportationModeCode(mode));
            } else {
                cv.putNull("mode");
            }
            if (dirty) {
                cv.put("is_dirty", 1);
            }
            cnt = getDatabase().update("drive_labels", cv, "drive_id = ?", new String[]{driveId});
            if (cnt > 0) {
                CLog.v(TAG, "setUserTransportationMode update rows=" + cnt + " driveID=" + driveId + " mode=" + mode);
            } else {
                cv.put("drive_id", driveId);
                getDatabase().insert("drive_labels", null, cv);
                CLog.v(TAG, "setUserTransportationMode insert rows=" + cnt + " driveID=" + driveId + " mode=" + mode);
            }
        }

        // Read after the label lock block ends; getTripState takes the lock itself.
        TripState state = getTripState(driveId);
        if (state == TripState.RECORDING) {
            // labeling a drive that is still recording marks its stop reason in the local db
            ContentValues cv = new ContentValues();
            // Labelling a drive still recording sets its stored stop_reason to USER_LABEL and
            // records a USER_LABEL_WHILE_RECORDING device event with the mode.
            cv.put("stop_reason", DriveStartStopMethod.getDriveStartStopMethodCode(DriveStartStopMethod.USER_LABEL));
            synchronized (lock) {
                cnt = getDatabase().update("trips",cv,"drive_id = ?", new String[]{driveId});
            }
            CLog.i(TAG, null, "User labeled recording drive mode="+mode, null);
            Context context=getModel().getContext();
            if (mode!=null){
                DeviceEventsManager.getInstance(context).record(new DeviceEventTuple(DeviceEvent.USER_LABEL_WHILE_RECORDING, "label", mode.toString()));
            } else {
                CLog.v(TAG, "User labeled recording drive mode is null");
            }
            CLog.i(TAG, null, "setUserTransportationMode updated recording driveId=" + driveId + " label=" + mode+" stop_reason_rows="+cnt, null);
        }
    }

    /**
     * Same upsert pattern as setDriveMode, for business_mode and business_note.
     */
    private void setBusinessLabel(String driveId, boolean business, String businessNote, boolean dirty) {
        ContentValues cv = new ContentValues();
        cv.put("business_mode", business ? 1 : 0);
        // A null note leaves any stored note unchanged instead of clearing it.
        if (businessNote != null) {
            cv.put("business_note", businessNote);
        }
        if (dirty) {
            cv.put("is_dirty", 1);
        }

        synchronized (lock) {
            int cnt = getDatabase().update("drive_labels", cv, "drive_id = ?", new String[]{driveId});
            if (cnt > 0) {
                CLog.v(TAG, "setBusinessPrivateMode update rows=" + cnt + " driveID=" + driveId + " isBusiness=" + business + " businessNote=" + businessNote);
            } else {
                cv.put("drive_id", driveId);
                getDatabase().insert("drive_labels", null, cv);
                CLog.v(TAG, "setBusinessPrivateMode insert rows=" + cnt + " driveID=" + driveId + " isBusiness=" + business + " businessNote=" + businessNote);
            }
        }
    }

    /**
     * The mode the user labeled the drive with, or null if there is none.
     * Warning: this is different from the detected classification label.
     */
    public UserTransportationMode getUserTransportationMode(String driveId) {
        // Returns null both when no label row exists and when the row has no mode, for example
        // after only a business label was set.
        synchronized (lock) {
            Cursor c = null;
            try {
                c = getDatabase().query("drive_labels", driveLabelColumns, "drive_id=?", new String[]{driveId}, null, null, null, null);
                if (c.getCount()>0) {
                    c.moveToNext();
                    if (!c.isNull(2))
                        return UserTransportationMode.getUserTransportationMode(c.getInt(2));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return null;
        }
    }

    /**
     * @return the time (in ms) before which trips are expired, based on the configured number of days
     * to keep trips, or 0 if the service manager is not available
     */
    private long getExpirationTime() {
        // Keep time in days from Sp, 30 when missing.
        int tripTimeToKeepInDays = Sp.getPreferenceAsPositiveInteger(Sp.get(), 30,
                 "number_days_to_keep_trip", "30");

        if (model.getServiceManager() == null) {
            return 0;
        }

        long currentTs = model.getServiceManager().getTime();
        // The 1000L operand makes the product a long: 30 days is 30 * 86,400,000 = 2,592,000,000
        // ms, more than an int holds.
        long retVal = currentTs - tripTimeToKeepInDays * 1000L
                * 60L * 60L * 24L;

        CLog.v(TAG,"expiration currentTs="+currentTs+" system="+System.currentTimeMillis());
        return retVal;
    }

    /**
     * Writes only when the value differs; the -1 default makes the first call always write, and
     * removing the logged flag makes getMinStartTime log the new state once.
     */
    public void setTripListPolicyEffectiveDate(Date effectiveDate) {
        long time = effectiveDate.getTime();
        SharedPreferences sp = Sp.get();
        if (sp.getLong("com.talvario.drivewell.TRIP_LIST_POLICY_EFFECTIVE_DATE", -1L) != time) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("com.talvario.drivewell.TRIP_LIST_POLICY_EFFECTIVE_DATE", time);
            editor.remove("TRIP_LIST_POLICY_EFFECTIVE_DATE_LOGGED");
            editor.apply();
        }
    }

    @Deprecated
    public boolean resetDriveLabels() {
        final List<TripLabel> dirty = getDirtyLabels();
        // Refuses while any label is dirty, so unsent user changes are not deleted; returns false
        // in that case.
        if (dirty.size()>0) return false;

        synchronized (lock) {
            try {
                getDatabase().delete("drive_labels",null,null);
            } catch (Exception e) {
                CLog.w(TAG,e.getMessage(), null);
            }
        }

        // After the table is emptied, GetDriveLabelsTask.resetSequence is called.
        GetDriveLabelsTask.resetSequence();
        return true;
    }

    /**
     * Order matters: the label is stored dirty first, streaks are recomputed with it, then the
     * push sends it.
     */
    public void setUserTransportationMode(final String driveId, final UserTransportationMode mode) {
        if (driveId==null || driveId.length()==0) {
            throw new IllegalStateException("driveId cannot be null or empty");
        }

        setDriveMode(driveId, mode, true);
        updateFactoid();
        pushDriveLabels(null);
    }

    /**
     * Every id is labelled before the single streak update and push, so a batch costs one
     * recomputation.
     */
    public void setUserTransportationMode(final Set<String> driveIds, final UserTransportationMode mode) {
        if (driveIds==null || driveIds.size()==0) {
            throw new IllegalStateException("driveIds cannot be null or empty");
        }

        for (String driveId : driveIds) {
            setDriveMode(driveId, mode, true);
        }
        updateFactoid();
        pushDriveLabels(null);
    }

    public boolean isMmRunning() {
        return mobileMonitor.canDownload();
    }

    /**
     * Deletes trips that started before the expiration time, first removing their cached polylines
     * so no cache entries outlive their rows.
     */
    private void deleteExpiredTrips() {
        if (getExpirationTime()<=0) {
            return; // don't clean up
        }
        int deleted;
        String[] args = new String[]{""+getExpirationTime()};
        // Polyline removal and row deletion share one lock block and the same cutoff argument, so
        // they act on the same set of drives.
        synchronized (lock) {
            Cursor c = null;
            try {
                c = getDatabase().query("trips",new String[]{"drive_id"},"start_ts < ?", args, null, null, null );

                SharedPreferences.Editor editor = getPolylinePrefs().edit();
                if (c.moveToFirst()) {
                    do {
                        if (getPolylinePrefs().contains(c.getString(0))) {
                            editor.remove(c.getString(0));
                        }
                    } while (c.moveToNext());
                }
                editor.apply();
            } finally {
                if (c != null) { c.close(); }
            }

            deleted = getDatabase().delete("trips", "start_ts < ?",args);
        }
        if (deleted>0) {
            CLog.i(TAG, null, "cleaning "+deleted + " trips from db", null);
        }
    }

    public void dumpDrivesTable() {
        long min = getMinStartTime();
        CLog.i(TAG,null, "minStartTime="+min, null);
        synchronized (lock) {
            Cursor c = null;
            try {
                c = getDatabase().query("trips", tripColumns, "hide=0", null, null, null, "start_ts desc", null);
                while (c.moveToNext()) {
                    // vis uses the same start_ts cutoff as queryTrips, so it shows which
                    // non-hidden rows the list would include.
                    boolean visible=c.getLong(2)>min;
                    CLog.i(TAG,null, "drive_id="+c.getString(0)+
                            " vis="+visible+
                            " state="+TripState.getDriveState(c.getInt(1))+
                            " start_ts="+c.getLong(2)+
                            " start_lat="+c.getFloat(3)+
                            " start_lon="+c.getFloat(4)+
                            " end_ts="+c.getLong(5)+
                            " end_lat="+c.getFloat(6)+
                            " end_lon="+c.getFloat(7)+
                            " star_rating="+c.getFloat(8)+
                            " trip_distance="+c.getFloat(9)+
                            " tz="+c.getString(10)+
                            " seq="+c.getLong(11)+
                            " night="+c.getInt(17)+
                            " mac="+c.getString(18)+
                            " is_primary_driver="+c.getInt(19)+
                            " passenger_star_rating="+c.getFloat(20)+
                            " tag_only="+c.getInt(21)+
                            " classification_label="+c.getInt(22)+
                            " star_rating_accel="+c.getFloat(12)+
                            " star_rating_brake="+c.getFloat(13)+
                            " star_rating_turn="+c.getFloat(14)+
                            " star_rating_speeding="+c.getFloat(15)+
                            " star_rating_motion="+c.getFloat(16)+
                            " star_rating_night="+c.getFloat(23)+
                            " star_rating_smoothness="+c.getFloat(24)+
                            " star_rating_awareness="+c.getFloat(25)+
                           " star_rating_roads="+c.getFloat(29)+
                            " drive_score="+c.getFloat(26)+
                            " stop_reason="+c.getInt(28), null
                    );
                }
            } catch (Exception e) {
                CLog.e(TAG,"dumpDrivesTable "+e.getMessage());
            } finally {
                if (c != null) {c.close();}
            }
        }
    }

    public void dumpDriveLabelsTable() {
        CLog.i(TAG,null, "dumpDriveLabelsTable", null);
        synchronized (lock) {
            Cursor c = null;
            try {
                c = getDatabase().query("drive_labels", driveLabelColumns, null, null, null, null, null, null);
                int n=0;
                while (c.moveToNext()) {
                    // Logs each label row with its parsed label and dirty flag, numbered from 0.
                    CLog.i(TAG,null, ""+(n++)+" driveID="+c.getString(1)+" label=["+parseTripLabel(c)+"] is_dirty="+c.getInt(3), null);
                }
            } finally {
                if (c != null) {c.close();}
            }
        }
    }
}
