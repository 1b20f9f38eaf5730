package com.talvario.drivewell.api.pojo;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.types.MapEventType;

import java.util.Date;

/**
 * A scored event of a v1 drive (braking, speeding, phone motion, ...).
 */
@Entity(tableName = "events_table", indices = {@Index("drive_id")})
public class EventV1 {
    @PrimaryKey(autoGenerate = true)
    public long uid;

    @ColumnInfo(name = "drive_id")
    @SerializedName("drive_id")
    public String driveId;

    @SerializedName("event_type")
    public Integer event_type;

    @ColumnInfo(name = "sub_type")
    @SerializedName("sub_type")
    public String subType;

    public Date ts;
    public Double lat;
    public Double lon;

    @SerializedName("speed_kmh")
    public double speedKmh;
    @SerializedName("speed_limit_kmh")
    public double speedLimitKmh;
    @SerializedName("speed_delta_kmh")
    public float speedDeltaKmh;
    @SerializedName("duration_sec")
    public float durationSec;
    @SerializedName("duration_for_speed_delta_sec")
    public float durationForSpeedDeltaSec;
    @SerializedName("turn_dps")
    public Float turnDps;
    public Double value;
    @SerializedName("is_severe")
    public boolean isSevere;

    @Ignore
    public transient MapEventType mapEventType;

    /**
     * Sets mapEventType from the raw event type and fills absent numbers with 0.
     */
    public void resolveMapEventType() {
        mapEventType = Utils.getMapEventType(event_type == null ? -1 : event_type);
        if (turnDps == null) turnDps = 0f;
        if (value == null) value = 0d;
        if (lat == null) lat = 0d;
        if (lon == null) lon = 0d;
    }

    @Override
    public String toString() {
        return "EventV1 [driveId=" + driveId + ", type=" + event_type + ", subType=" + subType + ", ts=" + ts + "]";
    }
}
