/*
 * Wraps the four data access objects of the shared TripsDb instance behind one object that the
 * rest of the app calls for drive, event, way point and reverse geocode data. Reads are passed
 * straight through and run on the caller's thread. Most writes and single-drive deletes are queued
 * on TripsDb.databaseWriteExecutor and return before they finish. Methods ending in Synchronous,
 * and the others that call a DAO directly, block the caller. Deleting drives by id clears the
 * drive, way point and event rows for those ids, but geocode rows are removed only through their
 * own method.
 */
package com.talvario.drivewell.api.database;

import android.annotation.SuppressLint;
import android.app.Application;

import com.talvario.drivewell.api.dao.DrivesDAO;
import com.talvario.drivewell.api.dao.EventsDAO;
import com.talvario.drivewell.api.dao.GeoCodeDAO;
import com.talvario.drivewell.api.dao.WayPointsDAO;
import com.talvario.drivewell.api.pojo.DriveDetailsNew;
import com.talvario.drivewell.api.pojo.DriveV1;
import com.talvario.drivewell.api.pojo.EventV1;
import com.talvario.drivewell.api.pojo.ReverseGeoCodes;
import com.talvario.drivewell.api.pojo.WaypointV1;
import com.talvario.sdk.CLog;

import io.reactivex.Flowable;

import java.util.List;
import java.util.Set;

public class DbAccessLayer {

    public static final String TAG = "DbAccessLayer";

    //Declare your managers
    public final DrivesDAO mDrivesDataAccessObject;
    public final EventsDAO mEventsAccessObject;
    public final WayPointsDAO mWayPointsAccessObject;
    public final GeoCodeDAO mReverseGeoCodedData;

    /**
     * Gets the process-wide database through TripsDb.getDatabase, so every DbAccessLayer shares
     * one Room instance and the same DAOs; the first construction in a process builds that
     * instance and registers its migrations.
     */
    public DbAccessLayer(Application application) {
        TripsDb trips_db = TripsDb.getDatabase(application);
        mDrivesDataAccessObject = trips_db.drivesDao();
        mEventsAccessObject = trips_db.eventsDao();
        mWayPointsAccessObject = trips_db.wayPointsDao();
        mReverseGeoCodedData = trips_db.geoCodeDao();
    }

    public List<DriveV1> getAllTripsSynchronous() {
        return mDrivesDataAccessObject.getAllTripsSynchronous();
    }

    public Flowable<List<DriveV1>> getAllTripsAsFlowable()  {
        return mDrivesDataAccessObject.getAllTripsAsFlowable();
    }

    public int getNumberOfTrips() {
        return mDrivesDataAccessObject.getNumberOfTrips();
    }

    /**
     * Runs on the write executor and logs only after the reset call returns, so the log line marks
     * completion; the caller itself gets no signal that the reset is done.
     */
    public void resetGeoCodeStatus() {
        TripsDb.databaseWriteExecutor.execute(() -> {
            mReverseGeoCodedData.resetAllGeoCodeStatus();
            CLog.i(TAG, null, "Resetting reverse geo code statuses", null);
        });
    }

    public long getNumberOfTripsReverseGeoCodeMigration() {
        return mReverseGeoCodedData.getNumberOfDrivesReverseGeoCoded();
    }

    /**
     * The Disposable returned by subscribe is not kept, which is what the CheckResult suppression
     * silences, so this subscription cannot be cancelled and stays alive until the delete reports
     * success or error.
     */
    @SuppressLint("CheckResult")
    public void deleteMultipleTrips(Set<String> driveIdSet) {

        // A null or empty set returns early, so none of the three deletes below is called with
        // nothing to match.
        if (driveIdSet == null) {
            CLog.e(TAG, "Drive Set Null, backing off!");
            return;
        }

        if (driveIdSet.isEmpty()) {
            CLog.i(TAG, null, "No drives to delete. Drive Set empty", null);
            return;
        }

        // Logs the result of the asynchronous delete
        mDrivesDataAccessObject.deleteTrips(driveIdSet)
                .subscribe(nums_deleted -> {
                    // onSuccess
                    if (driveIdSet.size() == nums_deleted) {
                        // Success means the reported count equals the number of ids asked for: a
                        // set of 3 ids where only 2 rows exist gives nums_deleted 2 and takes the
                        // error branch, so ids that were never stored count as misses.
                        CLog.i(TAG, null, "Purged " + nums_deleted + " Drives Successfully", null);
                    } else {
                        CLog.e(TAG, "Number of drives deleted" + nums_deleted +
                                ". Not all drives were deleted.");
                    }
                }, throwable -> {
                    //onError
                    CLog.e(TAG, "OnError " + throwable.getMessage());
                });

        // These two deletes are called directly, right after subscribing and without waiting for
        // the drive delete's result, so the three deletes are neither ordered against each other
        // nor run in one transaction.
        mWayPointsAccessObject.deleteMultipleWayPoints(driveIdSet);
        mEventsAccessObject.deleteMultipleEvents(driveIdSet);
    }

    /**
     * Only the drive row is written, not its events or way points, and since the pool has several
     * threads a later queued write may run before this one.
     */
    public void insertTrip(DriveV1 drive) {
        TripsDb.databaseWriteExecutor.execute(() -> mDrivesDataAccessObject.insert(drive));
    }

    /**
     * Writes the drive, then its events, then its way points on the caller's thread; the three
     * inserts are separate calls, so a failure partway leaves the rows already written in place.
     */
    public void insertDriveDataSynchronous(DriveV1 drive) {
        mDrivesDataAccessObject.insert(drive);
        mEventsAccessObject.addEventList(drive.getCombinedV1Event());
        mWayPointsAccessObject.addListWayPoint(drive.getCombinedV1WayPoints());
    }

    public void insertWayPointsList(List<WaypointV1> waypointV1List) {
        TripsDb.databaseWriteExecutor.execute(() -> mWayPointsAccessObject.addListWayPoint(waypointV1List));
    }

    public void insertEventsList(List<EventV1> eventList) {
        TripsDb.databaseWriteExecutor.execute(() -> mEventsAccessObject.addEventList(eventList));
    }

    public void insertReverseGeoCodingData(ReverseGeoCodes reverseGeoCodes) {
        TripsDb.databaseWriteExecutor.execute(() ->
                mReverseGeoCodedData.addSingleReverseGeoCodedData(reverseGeoCodes));
    }

    /**
     * Same write as insertReverseGeoCodingData but blocking, for callers already off the main
     * thread that need the row stored before they continue.
     */
    public void insertReverseGeoCodingDataSynchronous(ReverseGeoCodes reverseGeoCodes) {
        mReverseGeoCodedData.addSingleReverseGeoCodedData(reverseGeoCodes);
    }

    public DriveDetailsNew getJoinedDriveForId(String drive_id) {
        return mDrivesDataAccessObject.getDriveDetailsJoined(drive_id);
    }

    /**
     * Removes only the drive row; way points, events and geocode data each have their own delete
     * method below, and each is queued separately.
     */
    public void deleteSingleDrive(String driveId) {
        TripsDb.databaseWriteExecutor.execute(() -> mDrivesDataAccessObject.deleteTrip(driveId));
    }

    public void deleteWayPointForDrive(String drive_id) {
        TripsDb.databaseWriteExecutor.execute(() ->
                mWayPointsAccessObject.deleteWayPointsFor(drive_id)
        );
    }

    public void deleteEventForDrive(String drive_id) {
        TripsDb.databaseWriteExecutor.execute(
                () -> mEventsAccessObject.deleteEventsFor(drive_id)
        );
    }

    /**
     * Unlike the neighbouring deletes, this one is not queued and runs on the caller's thread.
     */
    public void deleteGeoCodeDataSingleDrive(String drive_id) {
        mReverseGeoCodedData.deleteGeoCodeDataFor(drive_id);
    }

    public ReverseGeoCodes getGeoCodingDataForSingleDrive(String drive_id) {
        return mReverseGeoCodedData.getDataForSingleDrive(drive_id);
    }
}
