package com.talvario.drivewell.api.pojo;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

/**
 * A stored drive joined with its events and way points.
 */
public class DriveDetailsNew {
    @Embedded
    public DriveV1 drive;

    @Relation(parentColumn = "id", entityColumn = "drive_id")
    public List<EventV1> events;

    @Relation(parentColumn = "id", entityColumn = "drive_id")
    public List<WaypointV1> wayPoints;
}
