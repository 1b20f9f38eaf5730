package com.talvario.drivewell.api.pojo;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.talvario.sdk.types.DateTimePosition;

/**
 * Reverse geocoding result of a drive's start and end. A status is 0 when not tried, the number
 * of failed tries, or GEO_STATUS_SUCCESS.
 */
@Entity(tableName = "reverse_geo_codes_table")
public class ReverseGeoCodes {
    public static final int GEO_STATUS_SUCCESS = -1;

    @PrimaryKey
    @NonNull
    public String id = "";

    @ColumnInfo(name = "start_geo_status", defaultValue = "0")
    public int startGeoStatus;
    @ColumnInfo(name = "start_geo_locality", defaultValue = "NULL")
    public String startGeoLocality;
    @ColumnInfo(name = "start_geo_admin_area", defaultValue = "NULL")
    public String startGeoAdminArea;
    @ColumnInfo(name = "start_geo_country_code", defaultValue = "NULL")
    public String startGeoCountryCode;

    @ColumnInfo(name = "end_geo_status", defaultValue = "0")
    public int endGeoStatus;
    @ColumnInfo(name = "end_geo_locality", defaultValue = "NULL")
    public String endGeoLocality;
    @ColumnInfo(name = "end_geo_admin_area", defaultValue = "NULL")
    public String endGeoAdminArea;
    @ColumnInfo(name = "end_geo_country_code", defaultValue = "NULL")
    public String endGeoCountryCode;

    @ColumnInfo(name = "reverse_geo_coded_text", defaultValue = "NULL")
    public String reverseGeoCodedText;

    public ReverseGeoCodes() {
    }

    @Ignore
    public ReverseGeoCodes(String id, DateTimePosition start, DateTimePosition end) {
        this.id = id;
        if (start != null) {
            startGeoLocality = start.locality;
            startGeoAdminArea = start.adminArea;
            startGeoCountryCode = start.countryCode;
        }
        if (end != null) {
            endGeoLocality = end.locality;
            endGeoAdminArea = end.adminArea;
            endGeoCountryCode = end.countryCode;
        }
    }

    public void setStartGeoStatusSuccess() {
        startGeoStatus = GEO_STATUS_SUCCESS;
    }

    public void setEndGeoStatusSuccess() {
        endGeoStatus = GEO_STATUS_SUCCESS;
    }

    public void updateStartGeoStatusTries() {
        startGeoStatus = startGeoStatus < 0 ? 1 : startGeoStatus + 1;
    }

    public void updateEndGeoStatusTried() {
        endGeoStatus = endGeoStatus < 0 ? 1 : endGeoStatus + 1;
    }

    public void setReverseGeoCodedText(String text) {
        reverseGeoCodedText = text;
    }
}
