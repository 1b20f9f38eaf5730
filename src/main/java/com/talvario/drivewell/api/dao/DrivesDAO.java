package com.talvario.drivewell.api.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import com.talvario.drivewell.api.pojo.DriveDetailsNew;
import com.talvario.drivewell.api.pojo.DriveV1;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Access to drives_table.
 */
@Dao
public abstract class DrivesDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(DriveV1 drive);

    @Query("SELECT * FROM drives_table")
    public abstract List<DriveV1> getAllTripsSynchronous();

    @Query("SELECT COUNT(id) FROM drives_table")
    public abstract int getNumberOfTrips();

    @Query("DELETE FROM drives_table WHERE id = :driveId")
    public abstract void deleteTrip(String driveId);

    @Query("DELETE FROM drives_table WHERE id IN (:driveIds)")
    public abstract int deleteTripsSynchronous(List<String> driveIds);

    @Transaction
    @Query("SELECT * FROM drives_table WHERE id = :driveId")
    public abstract DriveDetailsNew getDriveDetailsJoined(String driveId);

    /**
     * All stored drives, read once on an io thread.
     */
    public Flowable<List<DriveV1>> getAllTripsAsFlowable() {
        return Flowable.fromCallable(this::getAllTripsSynchronous).subscribeOn(Schedulers.io());
    }

    /**
     * Deletes on an io thread; emits the number of drives deleted.
     */
    public Single<Integer> deleteTrips(Set<String> driveIds) {
        final List<String> ids = new ArrayList<>(driveIds);
        return Single.fromCallable(() -> deleteTripsSynchronous(ids)).subscribeOn(Schedulers.io());
    }
}
