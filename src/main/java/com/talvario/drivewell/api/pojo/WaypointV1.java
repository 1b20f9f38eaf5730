package com.talvario.drivewell.api.pojo;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A route point of a v1 drive.
 */
@Entity(tableName = "way_points_table", indices = {@Index("drive_id")})
public class WaypointV1 {
    @PrimaryKey(autoGenerate = true)
    public long uid;

    @ColumnInfo(name = "drive_id")
    @SerializedName("drive_id")
    public String driveId;

    public Date ts;
    public double lat;
    public double lon;

    @SerializedName("speed_kmh")
    public double speedKmh;
    @SerializedName("max_speed_kmh")
    public double maxSpeedKmh;
    @SerializedName("speed_limit_kmh")
    public double speedLimitKmh;
    @SerializedName("estimated")
    public boolean estimated;
    @SerializedName("distracted")
    public boolean distracted;
}
