package com.talvario.drivewell.api.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.talvario.drivewell.api.pojo.ReverseGeoCodes;

/**
 * Access to reverse_geo_codes_table.
 */
@Dao
public abstract class GeoCodeDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void addSingleReverseGeoCodedData(ReverseGeoCodes reverseGeoCodes);

    @Query("DELETE FROM reverse_geo_codes_table WHERE id = :driveId")
    public abstract void deleteGeoCodeDataFor(String driveId);

    @Query("SELECT * FROM reverse_geo_codes_table WHERE id = :driveId")
    public abstract ReverseGeoCodes getDataForSingleDrive(String driveId);

    @Query("SELECT COUNT(id) FROM reverse_geo_codes_table WHERE start_geo_status = :status AND end_geo_status = :status")
    public abstract long countDrivesWithGeoStatus(int status);

    @Query("UPDATE reverse_geo_codes_table SET start_geo_status = :status, end_geo_status = :status")
    public abstract void setAllGeoCodeStatus(int status);

    public long getNumberOfDrivesReverseGeoCoded() {
        return countDrivesWithGeoStatus(ReverseGeoCodes.GEO_STATUS_SUCCESS);
    }

    public void resetAllGeoCodeStatus() {
        setAllGeoCodeStatus(0);
    }
}
