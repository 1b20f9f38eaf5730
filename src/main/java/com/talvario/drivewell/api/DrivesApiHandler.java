/*
 * Syncs the user's drives from a server API into a local database, led by the trip list that the
 * SDK reports. onTripListChangedApp is the entry point: it checks network and a short throttle,
 * then decides from a force flag or a size change whether to sync, creates the requester, database
 * layer and geocoders on first need, and runs checkCacheUpdates. That step reads every page of
 * drive links on the calling thread and diffs each link against the one stored under the drive id
 * in SharedPreferences. Changed drives are fetched on io threads, then written as drive, events,
 * way points and reverse geocodes. Failed URLs are kept for retry, and a delayed purge deletes
 * local drives missing from the SDK list; the singleton, the force flag and the last sync time are
 * static state shared by these paths.
 */
package com.talvario.drivewell.api;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import com.talvario.drivewell.adapters.GeocodeAdapter;
import com.talvario.drivewell.api.database.DbAccessLayer;
import com.talvario.drivewell.api.pojo.DriveV1;
import com.talvario.drivewell.api.pojo.ReverseGeoCodes;
import com.talvario.drivewell.interfaces.ForceRefreshDrive;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.types.groups.DriveLink;
import com.talvario.drivewell.types.groups.TripLabel;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.PathBuilder;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.ConnectionManager;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.Sp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class DrivesApiHandler
{
    public static final String TAG = "DrivesApiHandler";
    /**
     * Holds the single instance that getInstance creates on first use; the delayed purge in
     * getChangedDriveDetails reaches the handler through getInstance.
     */
    public static DrivesApiHandler mDrivesApiHandler;

    public static final boolean SHOULD_PRINT_PURGED_DRIVE_IDS = false;


    public static final String DRIVE_LABELS_END_POINT = "/api/v1/drive_labels/";
    /**
     * areSyncPrerequisitesMet rejects a sync that starts less than this many milliseconds after
     * the last accepted one. For example, with the last sync at 10000 ms, a call at 11500 (diff
     * 1500) is skipped, while a call at 12100 is accepted and becomes the new reference time.
     */
    public static final long SYNC_BUFFER_TIME_MILLIS = 2000;
    /**
     * Query parameter that receives the date from Utils.getStartDate, so the drive list only
     * covers the kept number of days.
     */
    public static final String DRIVE_START_KEY = "trip_start_lb";
    public static final String USER_ID_KEY = "user_id";
    public static final String ORDERING_KEY = "ordering";
    public static final String HIDE_KEY = "hide";
    public static final String AFTER_DATE_KEY = "after_date";
    /**
     * Set to true only in the success callback of the migration geocoding run; until then each
     * sync without a locale change repeats the bulk reverse geocoding.
     */
    public static final String MIGRATED_TO_DB_V_3 = "MIGRATED_TO_DB_V_3";
    /**
     * While this is false, updateSetWithDriveLinks treats every listed drive as changed and
     * fetches it again; checkCacheUpdates sets it to true at its end.
     */
    public static final String MIGRATED_TO_DB_V_5 = "MIGRATED_TO_DB_V_5";
    /**
     * Stores the default locale's display language from the last geocoding run; a different value
     * later triggers a reset and a bulk re-geocode.
     */
    public static final String GEO_CODED_LANGUAGE = "com.talvario.drivewell.GEOCODED_LANGUAGE_APP";

    public Subscriber mSubscriber = null;

    /**
     * Updated only when areSyncPrerequisitesMet accepts a sync, so calls it rejects do not push
     * the window forward.
     */
    public static DateTime mLastSyncTime;

    public PassThruRequester mPassThruRequestor;
    public DbAccessLayer mDbAccessLayer;

    /**
     * The SDK trip list from the last accepted sync. shouldFetchTripList compares its size, and
     * purgeDatabase keeps the local drives whose ids appear in it. It is set to null when fetching
     * drive links fails, so the next non-empty SDK list counts as a change.
     */
    public List<ProcessedTripSummary> mTripListSdk;

    public CompositeDisposable mCompositeDisposable;
    /**
     * Filled with every local drive id by performTripPurge; purgeDatabase removes the SDK's ids,
     * deletes what remains and clears the set.
     */
    public HashSet<String> mAllDriveIdsHashSetPurge;

    /**
     * Detail URLs of new or changed drives, collected by updateSetWithDriveLinks and requested one
     * by one in getChangedDriveDetails.
     */
    public Set<String> mChangedDrivesUrlSet;
    /**
     * Keys are detail URLs whose request failed (value false). Any entry blocks the scheduled
     * purge, and the entries are retried on later calls that do not run a full sync.
     * checkCacheUpdates replaces the map, so a full sync drops earlier failures.
     */
    public Map<String, Boolean> mFailedDriveUrlMap;
    /**
     * Collects the links from every page read by fetchDriveLinks; updateSetWithDriveLinks replaces
     * it with an empty list after the diff.
     */
    public List<DriveLink> mDriveLinksResponseList = new ArrayList<>();
    /**
     * Read from the preferences with 30 as the default; only a positive value adds the start-date
     * filter to the drive list request.
     */
    public int mNumberOfDaysToKeep;
    /**
     * Lets the purge be scheduled once; purgeDatabase sets it back to true when it finds no SDK
     * list, so a later sync schedules the purge again.
     */
    public boolean mShouldPurgeDatabase = true;
    public Geocoder mGeoCoder;
    public GeocodeAdapter mGeocodeAdapter;

    /**
     * Monitor that handleGeoCodeRefreshBlockingFashion waits on and that
     * handleMigrationReverseGeoCoding notifies when it ends.
     */
    public final Object reverseGeoLock = new Object();

    /**
     * Completion signal for the bulk geocoding. The worker sets it in its finally block, the
     * waiting thread loops until it is true, and the waiter resets it to false for the next run.
     */
    public transient boolean releaseLock = false;
    public boolean mIsReverseGeoCodingEnabled = true;

    public static final String DRIVES_END_POINT = "/api/v1/drives/";

    public final Gson mGson;
    public final SharedPreferences mSharePref;

    /**
     * Pairs each endpoint path with the Gson types for one result page and one item, so callers
     * can build URLs and parse responses from a single constant.
     */
    public enum BaseEndPointsV1 {
        DRIVES(DRIVES_END_POINT, DRIVES_RESULT_SEGMENT_TYPE, DRIVE_LINK_TYPE),
        TRIP_LABELS(DRIVE_LABELS_END_POINT, DRIVE_LABELS_RESULT_SEGMENT_TYPE, DRIVE_LABEL_TYPE);

        public String mBaseUrl;
        public Type mResultType;
        public Type mItemType; // the single entity return in the "result"

        BaseEndPointsV1(String url, Type resultType, Type itemType) {
            mBaseUrl = url;
            mResultType = resultType;
            mItemType = itemType;
        }

        /**
         * Starts a PathBuilder from the base path; callers add path segments or query parameters
         * before build.
         */
        public PathBuilder buildUrl() {
            return PathBuilder.make(mBaseUrl);
        }

        public Type getResultSegmentType()
        {
            return mResultType;
        }

        /**
         * return url with added resourceUrl to the base url
         * @param resourceId id of entity
         */
        public String getUrlWithResource(String resourceId) {
            // The concatenation with "" turns a null id into the text "null" in the path rather
            // than failing.
            return buildUrl().appendPathSegment(resourceId+"").build();
        }
    };

    /**
     * TypeToken subclasses keep the generic argument that is erased at runtime, so Gson can parse
     * a page as ResultSegment of DriveLink instead of raw maps.
     */
    public static final Type DRIVES_RESULT_SEGMENT_TYPE = new TypeToken<ResultSegment<DriveLink>>() {
    }.getType();
    public static final Type DRIVE_LINK_TYPE = new TypeToken<DriveLink>() {
    }.getType();
    /**
     * Set by the bus subscriber when the transport mode changes; shouldFetchTripList reads it and
     * resets it, so it forces exactly one sync.
     */
    public static boolean mShouldForceFetch = false;

    // Trip labels return a results segment, not a drives segment
    public static final Type DRIVE_LABELS_RESULT_SEGMENT_TYPE = new TypeToken<ResultSegment<TripLabel>>() {}.getType();
    public static final Type DRIVE_LABEL_TYPE = new TypeToken<TripLabel>() {}.getType();


    @SuppressLint("CheckResult")
    public DrivesApiHandler() {
        mGson = new Gson();
        mSharePref = Sp.get();
        if (mChangedDrivesUrlSet == null) {
            mChangedDrivesUrlSet = new HashSet<String>();
        }
        if (mFailedDriveUrlMap == null) {
            mFailedDriveUrlMap = new Hashtable<String, Boolean>();
        }
        if(mCompositeDisposable  == null){
            mCompositeDisposable = new CompositeDisposable();
        }
        if(mAllDriveIdsHashSetPurge == null){
            mAllDriveIdsHashSetPurge = new HashSet<>();
        }

        mNumberOfDaysToKeep = Sp.getPreferenceAsPositiveInteger(mSharePref,30,"number_days_to_keep_trip","30");

        Completable.fromRunnable(() -> initBusOnMainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> Log.i(TAG,"Bus successfully initialized"), error ->
                        CLog.e(TAG,"Unable to initialize Bus in Drives Handler"));


    }

    /**
     * The null check keeps a second call from registering another subscriber on the bus.
     */
    private void initBusOnMainThread(){
        if(mSubscriber == null){
            mSubscriber = new Subscriber();
            BusProvider.BUS.register(mSubscriber);
        }
    }


    /**
     * Being a static nested class, the subscriber holds no reference to the handler and changes
     * only the static force flag.
     */
    private static class Subscriber {
        @Subscribe
        public void onTransportModeChanged(UserTransportationMode transportMode) {
            DrivesApiHandler.enableForceFetchTrips();
        }
    }

    public static DrivesApiHandler getInstance() {
        if (mDrivesApiHandler == null) {
            mDrivesApiHandler = new DrivesApiHandler();
        }

        return mDrivesApiHandler;
    }

    public static void enableForceFetchTrips() {
        mShouldForceFetch = true;
    }

    /**
     * Needs some network, then applies the 2000 ms throttle; when it accepts a sync it records the
     * current time as it returns true.
     */
    private boolean areSyncPrerequisitesMet(final Context context) {
        if (ConnectionManager.get(context).isAnyNetworkAvailable()) {
            if (mLastSyncTime != null && (new DateTime().getMillis() - mLastSyncTime.getMillis()) < SYNC_BUFFER_TIME_MILLIS) {
                return false;
            } else {
                mLastSyncTime = new DateTime();
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the container again if it is missing and ignores null disposables, so every request
     * subscription can be tracked in one place.
     */
    private void addToCompositeDisposable(Disposable disposable){
        if(mCompositeDisposable == null){
            mCompositeDisposable = new CompositeDisposable();
        }

        if(disposable != null)
            mCompositeDisposable.add(disposable);
    }

    /**
     * Stores the drive's self link under its id. updateSetWithDriveLinks compares this string with
     * the listed detail link on the next sync to decide whether the drive changed; apply writes in
     * the background.
     */
    private void clearAndUpdateSharedPref(DriveV1 driveV1){
        if(driveV1.driveLink != null && !TextUtils.isEmpty(driveV1.driveLink.self))
            mSharePref.edit().putString(driveV1.id, driveV1.driveLink.self).apply();
        else
            CLog.e(TAG,  " Cannot find drivelink.self. This should not have happened");
    }


    private void checkCacheUpdates(Profile profile)
    {
        if (profile == null) {
            return;
        }
        PathBuilder pathBuilder = BaseEndPointsV1.DRIVES.buildUrl().appendQueryParameter(USER_ID_KEY, profile.shortUserId + "");

        if (mNumberOfDaysToKeep > 0) {
            pathBuilder.appendQueryParameter(DRIVE_START_KEY, Utils.getStartDate(mNumberOfDaysToKeep));
        }

        String startUrl = pathBuilder.build();

        mFailedDriveUrlMap = new Hashtable<String, Boolean>();

        fetchDriveLinks(startUrl);

        // Read before the diff and written only at the end, so the first sync after the flag is
        // introduced refetches every listed drive.
        final boolean shouldMigrate = !mSharePref.getBoolean(MIGRATED_TO_DB_V_5,false);

        // A copy is passed because updateSetWithDriveLinks replaces the field it would otherwise
        // be reading.
        updateSetWithDriveLinks(new ArrayList<>(mDriveLinksResponseList), shouldMigrate);

        getChangedDriveDetails();

        if(mIsReverseGeoCodingEnabled)
        {
            CLog.i(TAG, null,"Reverse GeoCoding enabled", null);
            checkReverseGeoCodingRequired();
        }

        mSharePref.edit().putBoolean(MIGRATED_TO_DB_V_5, true).apply();
    }

    private void checkReverseGeoCodingRequired()
    {
        String lastLanguage = mSharePref.getString(GEO_CODED_LANGUAGE, null);
        String currentLanguage = Locale.getDefault().getDisplayLanguage();

        boolean shouldReverseGeoCodeAgain = true;
        if(lastLanguage == null)
        {
            mSharePref.edit().putString(GEO_CODED_LANGUAGE, currentLanguage).apply();
            shouldReverseGeoCodeAgain = false;
        }else {
            shouldReverseGeoCodeAgain = !currentLanguage.equalsIgnoreCase(lastLanguage);
            if (shouldReverseGeoCodeAgain) {
                CLog.i(TAG, null, "User changed language from " + lastLanguage + " to " + currentLanguage, null);
                mSharePref.edit().putString(GEO_CODED_LANGUAGE, currentLanguage).apply();
            }
        }
        if(shouldReverseGeoCodeAgain)
        {
            mDbAccessLayer.resetGeoCodeStatus();
            CLog.i(TAG, null, " Performing bulk reverse geocoding due to locale changed", null);
            handleGeoCodeRefreshBlockingFashion(true);
        } else if(!mSharePref.getBoolean(MIGRATED_TO_DB_V_3, false))
        {
            CLog.i(TAG, null, " Performing bulk reverse geocoding due to db migration", null);
            handleGeoCodeRefreshBlockingFashion(false);
        }

    }

    // Runs the bulk reverse geocoding in the background and blocks until it signals completion
    private void handleGeoCodeRefreshBlockingFashion(boolean isLocaleChange)
    {
        // The caller takes the monitor, starts the bulk job on an io thread and then waits. wait()
        // releases the monitor, which lets the worker enter its own synchronized block. The loop
        // repeats wait() until releaseLock is true, which also covers wakeups before completion.
        // Exceptions, including interruption, are only logged.
        try {
            synchronized (reverseGeoLock)
            {
                Completable.fromRunnable(() -> handleMigrationReverseGeoCoding())
                .subscribeOn(Schedulers.io()).subscribe(() ->
                {
                    // Only the migration run sets the V3 flag, and only on success; an error is
                    // logged and leaves the flag false, so the migration runs again on a later
                    // sync.
                    if (!isLocaleChange) {
                        {
                           CLog.i(TAG, null, " Operation Complete on db migration", null);
                            mSharePref.edit().putBoolean(MIGRATED_TO_DB_V_3, true).apply();
                        }
                    } else
                    {
                        CLog.i(TAG, null, " Operation Complete on locale refresh", null);
                    }
                },
                        error -> CLog.e(TAG, " Error when refreshing all reverse geocodes. Was Locale change initiated " + isLocaleChange));
                while (!releaseLock)
                {
                    reverseGeoLock.wait();
                }
            }

        }catch(Exception e)
        {
            CLog.e(TAG, new StringBuilder(" Error when locking on reverse geo code").append(e.getMessage()).toString());
        }
        // Reset so the next bulk run waits for its own completion signal.
        releaseLock = false;
    }

    private void handleMigrationReverseGeoCoding()
    {
        synchronized(reverseGeoLock) {
            try {
            if (mDbAccessLayer != null) {
                List<DriveV1> mergedTripItemList = mDbAccessLayer.getAllTripsSynchronous();
                CLog.i(TAG, null, "Initiating request to get data for " + mergedTripItemList.size() + " drives", null);
                for (int i = 0; i < mergedTripItemList.size(); i++) {
                    DriveV1 currentDrive = mergedTripItemList.get(i);
                    handleReverseGeoCoding(currentDrive,true);
                }
            }
            } finally {
            releaseLock = true;
            reverseGeoLock.notifyAll();
            }
        }
    }

    // create a list of drive links from the given URL, this will fetch all pages if necessary
    private synchronized void fetchDriveLinks(String driveListUrl) {
        try {
            PassThruRequester.SynchronousResponse synchronousResponse = mPassThruRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET,
                    driveListUrl, null, null, null);

            if (isResponseValid(synchronousResponse)) {
                ResultSegment<DriveLink> driveLinkList = mGson.fromJson(synchronousResponse.response, DRIVES_RESULT_SEGMENT_TYPE);

                // A page without results ends the paging even if it names a next page.
                if (driveLinkList.results == null) {
                    return;
                }

                // append this list so we pick up all pages
                mDriveLinksResponseList.addAll(driveLinkList.results);

                if (driveLinkList.next != null) {
                    fetchDriveLinks(driveLinkList.next);
                }

            } else {
                CLog.e(TAG, " fetchDriveLinks failed with code" + synchronousResponse.httpCode + " " + synchronousResponse.response);
                mTripListSdk = null;
            }
        }catch(Exception e){
            mTripListSdk = null;
            CLog.e(TAG, " Failed when fetching drive links using V1 ", e);
        }
    }

    /**
     * The drive row is written first, then its combined events, then its combined way points.
     */
    private void updateDatabaseLayer(DriveV1 currentDrive) {
        mDbAccessLayer.insertTrip(currentDrive);

        // combine events and way points list then insert
        mDbAccessLayer.insertEventsList(currentDrive.getCombinedV1Event());
        mDbAccessLayer.insertWayPointsList(currentDrive.getCombinedV1WayPoints());
    }


    private void performTripPurge(){
        // If the id set already holds entries, no new collection starts. Otherwise the
        // subscription on an io thread adds each local drive id from the emitted list and calls
        // purgeDatabase; errors inside are logged.
        if(mDbAccessLayer != null && mAllDriveIdsHashSetPurge != null && mAllDriveIdsHashSetPurge.size() > 0)
            return;
        else if(mDbAccessLayer != null && mAllDriveIdsHashSetPurge != null){

            Disposable disposable =   mDbAccessLayer.getAllTripsAsFlowable()
                    .subscribeOn(Schedulers.io())
                    .subscribe(tripList -> {
                        try {
                            for(DriveV1 driveV1 : tripList){
                                mAllDriveIdsHashSetPurge.add(driveV1.id);
                            }
                            purgeDatabase();
                        }catch(Exception e){
                            CLog.e(TAG, "Failed to get driveIds from local database", e);
                        }
                    });

            addToCompositeDisposable(disposable);
        }
    }

    /**
     * Entries with a null link, id, links object or empty detail link are skipped. A drive is
     * queued when migration is pending or its id is missing from preferences. Otherwise the stored
     * link is compared with the listed one: if stored link A differs from listed link B, the
     * drive's data is deleted and B is queued; if they are equal, nothing happens.
     */
    private void updateSetWithDriveLinks(List<DriveLink> driveLinksList, boolean shouldMigrate) {
        // The snapshot is taken once before the loop so the type of each stored value can be
        // checked; getString on a key that holds a Long would throw ClassCastException.
        Map<String,?> allKeys = mSharePref.getAll();

        for (int i = 0; i < driveLinksList.size(); i++) {
            DriveLink currentDriveLink = driveLinksList.get(i);
            if(currentDriveLink == null || currentDriveLink.id == null)
            {
                CLog.e(TAG, "DriveLink Object is null for current drive. Skipping current drive");
                continue;
            }
            if(currentDriveLink.links == null){
                CLog.e(TAG, "_links is null for current drive. Skipping current drive");
                continue;
            }

            if(TextUtils.isEmpty(currentDriveLink.links.detail)){
                CLog.e(TAG, "_links.detail is null for current drive. Skipping current drive");
                continue;
            }


            // first look in shared Preference and see if drive is present
            if(shouldMigrate || !mSharePref.contains(currentDriveLink.id))
            {
                mChangedDrivesUrlSet.add(currentDriveLink.links.detail);

            } else
            {
                Object mightBeLong = allKeys.get(currentDriveLink.id);

                // an old cache value may still be stored as a long under the drive id
                if(mightBeLong instanceof Long)
                {
                    // commit writes at once, so the getString below sees no value and returns "".
                    // That leaves the drive out of this sync, and the next sync sees the id as
                    // missing and fetches it.
                    mSharePref.edit().remove(currentDriveLink.id).commit();
                    CLog.i(TAG, null, "Removed old long cache value from shared pref", null);
                }
                String eTag = mSharePref.getString(currentDriveLink.id, "");

                if(!TextUtils.isEmpty(eTag))
                {
                    if(!eTag.equals(currentDriveLink.links.detail))
                    {
                        // the drive's detail link changed, so drop its stored data and fetch it again
                        deleteExistingData(currentDriveLink.id);
                        mChangedDrivesUrlSet.add(currentDriveLink.links.detail);
                    }
                }

            }
        }

        // Empties the accumulator so the next sync's pages start from nothing.
        mDriveLinksResponseList = new ArrayList<>();

    }

    /**
     * Removes the drive row, its events and its way points, plus its geocode rows when reverse
     * geocoding is enabled, so the refetched data does not mix with stale rows.
     */
    public void deleteExistingData(String driveId){
        CLog.i(TAG, null, "version changed for drive " + driveId, null);
        mDbAccessLayer.deleteSingleDrive(driveId);
        mDbAccessLayer.deleteEventForDrive(driveId);
        mDbAccessLayer.deleteWayPointForDrive(driveId);

        if(mIsReverseGeoCodingEnabled)
            mDbAccessLayer.deleteGeoCodeDataSingleDrive(driveId);
    }

    /**
     * Only the sizes are compared once the force flag is handled. For example, SDK 12 and local 12
     * gives false, SDK 13 gives true, and SDK 0 gives false whatever the local size, so a list
     * that swaps drives but keeps the same count does not trigger a sync.
     */
    private boolean shouldFetchTripList(int sdkTripListSize, Context context){
        // This is used for forcing fetch when there is a change in transportation mode
        if(mShouldForceFetch){
            mShouldForceFetch = false;
            return true;
        }

        final int localTripListSize = mTripListSdk != null ? mTripListSdk.size() : 0;

        CLog.i(TAG,null," Local Trip List Size: " + localTripListSize + " Sdk Trip List Size: " + sdkTripListSize , null);
        // Look for sdk and local trip list sizes
        if(sdkTripListSize == 0){
            return false;
        }else if(sdkTripListSize == localTripListSize){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Only the exact success code that GET defines counts as valid; any other status is treated as
     * a failure.
     */
    private boolean isResponseValid(PassThruRequester.SynchronousResponse synchronousResponse) {
        return synchronousResponse.httpCode == PassThruRequester.REQUEST_METHOD.GET.getSuccessHttpResponseCode();
    }


    /**
     * The geocoding setting is read again on every call. When a sync is due, the SDK list is
     * stored before checkCacheUpdates so the later purge compares against it, and the requester,
     * database layer and geocoders are created before their first use.
     */
    public void onTripListChangedApp(List<ProcessedTripSummary> tripList, Profile profile, Context context, Application application) {
        mIsReverseGeoCodingEnabled = ConfigUtils.isReverseGeoCodingEnabledV1(context);

        if(!areSyncPrerequisitesMet(context)){
            return;
        }

        boolean tryPurgeFailedDrives = true;

        if(shouldFetchTripList(tripList.size(), context)) {
            mTripListSdk = tripList;
            tryPurgeFailedDrives = false;
            getPassThruRequestor(context);
            initDatabaseAccessLayerIfRequired(application);
            initGeoCodersIfRequired(context);
            checkCacheUpdates(profile);
        }

        // Failed URLs are retried only on calls that did not run a full sync, since a full sync
        // replaces the failure map. This path does not create geocoders; handleReverseGeoCoding
        // skips its work while mGeoCoder is null.
        if(tryPurgeFailedDrives && mFailedDriveUrlMap != null && mFailedDriveUrlMap.size() > 0){
            getPassThruRequestor(context);
            initDatabaseAccessLayerIfRequired(application);
            getFailedDriveDetails();
        }
    }

    public PassThruRequester getPassThruRequestor(Context context){
        if(mPassThruRequestor == null){
            mPassThruRequestor = new PassThruRequester(context);
        }
        return mPassThruRequestor;
    }

    /**
     * Each URL starts an asynchronous request. The purge check runs on an io thread after a
     * one-second delay, so only failures recorded by then stop it. When it proceeds it clears
     * mShouldPurgeDatabase before purging through the singleton.
     */
    private void getChangedDriveDetails() {
        for (String changedDriveUrl : mChangedDrivesUrlSet){
            fetchDrivesFromLinks(changedDriveUrl);
        }

        try {
            if (mShouldPurgeDatabase) {
                Completable.fromRunnable(() -> {
                    // Don't execute purge if any drive detail request failed.
                    if(mFailedDriveUrlMap != null && mFailedDriveUrlMap.size() > 0)
                        return;
                    mShouldPurgeDatabase = false;
                    getInstance().performTripPurge();
                }).subscribeOn(Schedulers.io()).delaySubscription(1, TimeUnit.SECONDS).subscribe();

            }
        }catch(Exception e){
            CLog.e(TAG, "Unable to purge database trips");
        }
    }


    /**
     * Retries every recorded URL. An entry is cleared only when the returned drive's self link
     * equals the requested URL text.
     */
    private void getFailedDriveDetails() {
        if(mFailedDriveUrlMap == null){
            return;
        }

        for (String key: mFailedDriveUrlMap.keySet()){
            fetchDrivesFromLinks(key);
        }
    }

    private void initDatabaseAccessLayerIfRequired(Application application){
        if(mDbAccessLayer == null){
            mDbAccessLayer = new DbAccessLayer(application);
        }
    }


    // perform the actual network request to get the drive data
    private synchronized void fetchDrivesFromLinks(String driveDetailUrl) {
        if (driveDetailUrl == null) {
            return;
        }

        CLog.i(TAG, null,"Requesting drive for " + driveDetailUrl, null);

        Disposable disposable = mPassThruRequestor.request(PassThruRequester.REQUEST_METHOD.GET,
                driveDetailUrl, null, null, null)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> handleDriveDetailsResponse(response), throwable -> {
                    CLog.e(TAG, " Unable to get drive: " + driveDetailUrl, throwable);
                    updateFailedDrivesMap(driveDetailUrl, false);
                });

        addToCompositeDisposable(disposable);
    }

    /**
     * Parses the drive, writes it and its events and way points, stores its self link for the next
     * diff, clears its failure entry and, when enabled, reverse geocodes it on the non-migration
     * path.
     */
    private synchronized void handleDriveDetailsResponse(String response){

        DriveV1 currentDrive = mGson.fromJson(response, new TypeToken<DriveV1>() {
        }.getType());

        updateDatabaseLayer(currentDrive);

        clearAndUpdateSharedPref(currentDrive);

        if(currentDrive.driveLink != null && currentDrive.driveLink.self != null) {
            updateFailedDrivesMap(currentDrive.driveLink.self, true);
        }

        if(mIsReverseGeoCodingEnabled)
            handleReverseGeoCoding(currentDrive,false);

    }

    /**
     * Works only once a Geocoder exists. It builds the start and end status through
     * getReverseGeoCodesHelper and adds the long location text when the adapter returns one.
     * Migration runs use the synchronous insert variant, and other runs use the plain insert.
     */
    private synchronized void handleReverseGeoCoding(DriveV1 currentDrive,boolean isMigration)
    {
        if(mGeoCoder != null)
        {
            final ReverseGeoCodes reverseGeoCodes = getReverseGeoCodesHelper(currentDrive);

            if(mGeocodeAdapter != null)
            {
                final CharSequence charSequence = mGeocodeAdapter.getGeoLocation(currentDrive.start,currentDrive.end, GeocodeAdapter.Length.LONG);
                if(charSequence != null)
                {
                    reverseGeoCodes.setReverseGeoCodedText(charSequence.toString());
                    CLog.i(TAG,null,"Reverse GeoCoded string is "+charSequence.toString(),null);
                }
            }
            if(isMigration)
                mDbAccessLayer.insertReverseGeoCodingDataSynchronous(reverseGeoCodes);
            else
                mDbAccessLayer.insertReverseGeoCodingData(reverseGeoCodes);
        }
    }

    /**
     * Success removes the URL only if it is present, and failure stores it with false. Null URLs
     * are ignored, which matters because Hashtable rejects null keys.
     */
    private synchronized void updateFailedDrivesMap(String driveDetailUrl, boolean success){
        if(driveDetailUrl == null || mFailedDriveUrlMap == null){
            return;
        }

        if(success && mFailedDriveUrlMap.containsKey(driveDetailUrl)){
            mFailedDriveUrlMap.remove(driveDetailUrl);
        }else if(!success){
            mFailedDriveUrlMap.put(driveDetailUrl, false);
        }
    }

    /**
     * Builds one log entry with the count and then each id on its own line; for example, the set
     * {a, b} gives the count 2 followed by a and b in the set's iteration order.
     */
    private void printDrivesToPurge(){
        if(mAllDriveIdsHashSetPurge == null){
            return;
        }

        final Iterator<String> driveIdIterator = mAllDriveIdsHashSetPurge.iterator();
        StringBuilder printTripList = new StringBuilder("Number of Drives to purge: ");
        printTripList.append(mAllDriveIdsHashSetPurge.size());
        printTripList.append("\n");

        while(driveIdIterator.hasNext()){
            printTripList.append(driveIdIterator.next()).append("\n");
        }

        CLog.i(TAG, null, printTripList.toString(), null);
    }

    /**
     * Local ids minus the SDK ids are deleted. For example, local {A, B, C} with an SDK list of A
     * and C deletes only B, and then the set is cleared for the next run.
     */
    public void purgeDatabase() {
        if(mTripListSdk == null){
            // No sdk trip list yet, so let a later sync run the purge again.
            mShouldPurgeDatabase = true;
            return;
        }

        // The loop runs over a copy, so it works on its own snapshot of the list that mTripListSdk
        // points to.
        final List<ProcessedTripSummary> tripIdsToRemove = new ArrayList<>(mTripListSdk);

        for (TripSummary tripSummary : tripIdsToRemove) {
            // keep the drives that are still in the sdk list
            mAllDriveIdsHashSetPurge.remove(tripSummary.driveId);
        }

        final HashSet<String> tripIdsHashSetToDelete = new HashSet<>(mAllDriveIdsHashSetPurge);

        mDbAccessLayer.deleteMultipleTrips(tripIdsHashSetToDelete);
        mAllDriveIdsHashSetPurge.clear();
    }

    /**
     * Takes the JSON of one drive, writes all of its data synchronously, moves its preference
     * entry from an old Long value to the self link, clears its failure entry and geocodes it. The
     * callback runs after these writes. Without a database layer nothing is written and the
     * callback is not called.
     */
    public synchronized void syncForcedFetchDriveDetails(String response, final ForceRefreshDrive callBackAdapter) {
        DriveV1 currentDrive = mGson.fromJson(response, new TypeToken<DriveV1>() {
        }.getType());

        if(mDbAccessLayer != null)
        {
            mDbAccessLayer.insertDriveDataSynchronous(currentDrive);

            final Map<String,?> keys = mSharePref.getAll();

            Object mightBeLong = keys.get(currentDrive.id);
            // an old cache value may still be stored as a long under the drive id
            if(mightBeLong instanceof Long)
            {
                mSharePref.edit().remove(currentDrive.id).commit();
            }
            clearAndUpdateSharedPref(currentDrive);

            if(currentDrive.driveLink != null && currentDrive.driveLink.self != null) {
                updateFailedDrivesMap(currentDrive.driveLink.self, true);
            }

            if(mIsReverseGeoCodingEnabled)
                handleReverseGeoCoding(currentDrive,false);

            if(callBackAdapter != null)
                callBackAdapter.handleForceRefresh();
        }

    }

    /**
     * Geocodes the start and end through the drive itself. Each side either marks success or
     * records a failed try, and the drive is flagged as geo synced only when both sides succeed.
     */
    private ReverseGeoCodes getReverseGeoCodesHelper(DriveV1 drive)
    {
        final boolean isStartSuccess = drive.getGeoPosition(drive.start,mGeoCoder,true);
        final boolean isDestinationSuccess = drive.getGeoPosition(drive.end,mGeoCoder,false);
        final ReverseGeoCodes reverseGeoCodes = new ReverseGeoCodes(drive.id,drive.start,drive.end);


        if(isStartSuccess)
            reverseGeoCodes.setStartGeoStatusSuccess();
        else
        {
            CLog.e(TAG, new StringBuilder(" reverse geocoding start failed for ").append(drive.id).toString());
            reverseGeoCodes.updateStartGeoStatusTries();
        }
        if(isDestinationSuccess)
            reverseGeoCodes.setEndGeoStatusSuccess();
        else
        {
            CLog.e(TAG, new StringBuilder(" reverse geocoding end failed for ").append(drive.id).toString());
            reverseGeoCodes.updateEndGeoStatusTried();
        }

        if(isDestinationSuccess && isStartSuccess)
            drive.setGeoSyncSuccess();

        return reverseGeoCodes;
    }

    /**
     * Each object is created once, and the Geocoder uses the default locale at the moment it is
     * created.
     */
    private void initGeoCodersIfRequired(Context context)
    {
        if(mGeoCoder == null)
            mGeoCoder = new Geocoder(context, Locale.getDefault());

        if(mGeocodeAdapter == null)
        {
            mGeocodeAdapter = new GeocodeAdapter(context);
        }

    }

    /**
     * Runs the same lazy creation of the requester and the database layer that
     * onTripListChangedApp performs before a retry.
     */
    private void initRequestAndDb(Context context,Application application)
    {
        getPassThruRequestor(context);
        initDatabaseAccessLayerIfRequired(application);
    }

}
