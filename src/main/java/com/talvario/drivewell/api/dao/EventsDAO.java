package com.talvario.drivewell.api.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.talvario.drivewell.api.pojo.EventV1;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Access to events_table.
 */
@Dao
public abstract class EventsDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void addEventList(List<EventV1> events);

    @Query("DELETE FROM events_table WHERE drive_id = :driveId")
    public abstract void deleteEventsFor(String driveId);

    @Query("DELETE FROM events_table WHERE drive_id IN (:driveIds)")
    public abstract int deleteEventsForDrives(List<String> driveIds);

    public void deleteMultipleEvents(Set<String> driveIds) {
        deleteEventsForDrives(new ArrayList<>(driveIds));
    }
}
