package com.talvario.drivewell.api.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.talvario.drivewell.api.pojo.WaypointV1;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Access to way_points_table.
 */
@Dao
public abstract class WayPointsDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void addListWayPoint(List<WaypointV1> wayPoints);

    @Query("DELETE FROM way_points_table WHERE drive_id = :driveId")
    public abstract void deleteWayPointsFor(String driveId);

    @Query("DELETE FROM way_points_table WHERE drive_id IN (:driveIds)")
    public abstract int deleteWayPointsForDrives(List<String> driveIds);

    public void deleteMultipleWayPoints(Set<String> driveIds) {
        deleteWayPointsForDrives(new ArrayList<>(driveIds));
    }
}
