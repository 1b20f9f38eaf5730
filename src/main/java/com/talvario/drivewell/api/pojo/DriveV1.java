package com.talvario.drivewell.api.pojo;

import android.location.Address;
import android.location.Geocoder;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;
import com.talvario.drivewell.types.groups.Links;
import com.talvario.sdk.CLog;

import java.util.ArrayList;
import com.talvario.sdk.types.DateTimePosition;

import java.util.List;

/**
 * A drive from GET /api/v1/drives/<id>, stored in drives_table. Its events and way points are
 * stored in their own tables as well.
 */
@Entity(tableName = "drives_table")
public class DriveV1 {
    public static final String TAG = "DriveV1";

    @PrimaryKey
    @NonNull
    public String id = "";

    @ColumnInfo(name = "dataset_id")
    @SerializedName("dataset_id")
    public Long datasetId;
    @ColumnInfo(name = "user_id")
    @SerializedName("user_id")
    public Long userId;
    @ColumnInfo(name = "vehicle_id")
    @SerializedName("vehicle_id")
    public String vehicleId;
    public Boolean hide;
    @ColumnInfo(name = "utc_offset")
    @SerializedName("utc_offset")
    public String utcOffset;
    public DateTimePosition start;
    public DateTimePosition end;
    public Double distanceMapmatchedKm;
    public Double starRating;
    public Double starRatingAccel;
    public Double starRatingBrake;
    public Double starRatingTurn;
    public Double starRatingSpeeding;
    public Double starRatingPhoneMotion;
    public String night;
    @ColumnInfo(name = "tag_mac_address")
    @SerializedName("tag_mac_address")
    public String tagMacAddress;
    @ColumnInfo(name = "passenger_star_rating")
    @SerializedName("passenger_star_rating")
    public Double passengerStarRating;
    public String stopReason;
    public String classificationLabel;
    public List<WaypointV1> wayPoints;
    public List<EventV1> events;
    public Double starRatingNight;
    public Double starRatingSmoothness;
    public Double starRatingAwareness;
    public Double starRatingRoads;
    public Double passengerScore;
    public Double score;
    public Boolean tagOnly;
    public Long nightDrivingSeconds;
    public Long idleSeconds;
    public Long phoneMotionSeconds;
    public Long speedingSeconds;
    @ColumnInfo(name = "transportation_mode")
    @SerializedName("transportation_mode")
    public String transportationMode;

    @Ignore
    @SerializedName("_links")
    public Links driveLink;

    @Ignore
    public transient boolean geoSyncSuccess;

    /**
     * The drive's events, each tagged with this drive's id.
     */
    public List<EventV1> getCombinedV1Event() {
        List<EventV1> combined = new ArrayList<>();
        if (events != null) {
            for (EventV1 event : events) {
                event.driveId = id;
                combined.add(event);
            }
        }
        return combined;
    }

    public List<WaypointV1> getCombinedV1WayPoints() {
        List<WaypointV1> combined = new ArrayList<>();
        if (wayPoints != null) {
            for (WaypointV1 waypoint : wayPoints) {
                waypoint.driveId = id;
                combined.add(waypoint);
            }
        }
        return combined;
    }

    /**
     * Reverse geocodes the position into its locality, admin area and country code. True when an
     * address was found.
     */
    @SuppressWarnings("deprecation")
    public boolean getGeoPosition(DateTimePosition position, Geocoder geocoder, boolean isStart) {
        if (position == null || geocoder == null) {
            return false;
        }
        try {
            List<Address> addresses = geocoder.getFromLocation(position.lat, position.lon, 1);
            if (addresses == null || addresses.isEmpty()) {
                return false;
            }
            Address address = addresses.get(0);
            position.locality = address.getLocality();
            position.adminArea = address.getAdminArea();
            position.countryCode = address.getCountryCode();
            return true;
        } catch (Exception e) {
            CLog.e(TAG, "reverse geocoding " + (isStart ? "start" : "end") + " of " + id + " failed", e);
            return false;
        }
    }

    public void setGeoSyncSuccess() {
        geoSyncSuccess = true;
    }
}
