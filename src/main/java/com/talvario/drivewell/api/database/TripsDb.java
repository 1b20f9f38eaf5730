/*
 * Defines the Room database holding drive, event, way point and reverse geocode rows, with custom
 * column types converted through Converters, and hands out one shared instance plus a DAO per
 * table. getDatabase builds that instance lazily under a class lock and registers the migration
 * chain, which Room applies step by step when it opens a file stored at an older version: a
 * version 2 file runs 2 to 3, then 3 to 4, then 4 to 5. A fixed pool of threads is shared by
 * callers for writes off the calling thread. Raising the version number needs a matching migration
 * added to the builder.
 */
package com.talvario.drivewell.api.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.talvario.drivewell.api.dao.DrivesDAO;
import com.talvario.drivewell.api.dao.EventsDAO;
import com.talvario.drivewell.api.dao.GeoCodeDAO;
import com.talvario.drivewell.api.dao.WayPointsDAO;
import com.talvario.drivewell.api.pojo.DriveV1;
import com.talvario.drivewell.api.pojo.EventV1;
import com.talvario.drivewell.api.pojo.ReverseGeoCodes;
import com.talvario.drivewell.api.pojo.WaypointV1;
import com.talvario.sdk.CLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Room Database Class. This is basically used to define the database migrations and to get access
 * to the drives, events & way points data access object (dao)
 */
@Database(entities = {DriveV1.class, EventV1.class, WaypointV1.class, ReverseGeoCodes.class}, version = 5, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class TripsDb extends RoomDatabase {

    public static final String TAG = "TripsDb";

    public abstract DrivesDAO drivesDao();

    public abstract EventsDAO eventsDao();

    public abstract WayPointsDAO wayPointsDao();

    public abstract GeoCodeDAO geoCodeDao();

    // Database name
    public static final String DATABASE_NAME = "CMT_DB_V1";


    // Queued writes can run up to four at a time, so two submissions are not guaranteed to finish
    // in the order they were made.
    public static final int NUMBER_OF_THREADS = 4;

    // Executor for running database writes off the calling thread
    public static final ExecutorService databaseWriteExecutor = Executors.newFixedThreadPool(NUMBER_OF_THREADS);

    // This room database is going to be used as a singleton (only one instance allowed)
    public static volatile TripsDb DB_INSTANCE;

    // Ensures one instance is created at any given time
    public static TripsDb getDatabase(Context context) {
        // This check runs without the lock, and declaring DB_INSTANCE volatile is what lets it see
        // only a fully built instance rather than one still under construction.
        if (DB_INSTANCE == null) {
            // If i use 2 threads at the exact same itme and bypass the first if statement
            // Only one of them would ever make it past the Synchronized 2nd if. The other
            // would return the DB_Instance that was created by the first thread.
            synchronized (TripsDb.class) {
                if (DB_INSTANCE == null) {
                    // The application context is taken so the singleton never holds on to an
                    // Activity or other short-lived context passed in by a caller.
                    Builder<TripsDb> builder = Room.databaseBuilder(
                            context.getApplicationContext(), TripsDb.class,
                            DATABASE_NAME
                    );
                    // Each Migration covers a single version step; since no destructive fallback
                    // is set, opening a file whose version has no path to 5 throws instead of
                    // wiping the data.
                    builder.addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5);
                    DB_INSTANCE = builder.build();
                }
            }
        }
        return DB_INSTANCE;
    }

    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Rebuilds drives_table through a temporary table: create it with the target columns
            // and a primary key on id, copy every row, drop the old table, then rename. The copy
            // must run before the drop or the drive rows are lost, and the columns must match
            // DriveV1 because Room checks the resulting schema after migrating; `end` is quoted
            // because END is an SQL keyword.
            database.execSQL("CREATE TABLE drives_table_temp (id TEXT NOT NULL, dataset_id INTEGER, user_id INTEGER, vehicle_id TEXT, hide INTEGER, utc_offset TEXT, start TEXT, `end` TEXT, distanceMapmatchedKm REAL, starRating REAL, starRatingAccel REAL,  starRatingBrake REAL, starRatingTurn REAL, starRatingSpeeding REAL,  starRatingPhoneMotion REAL, night TEXT, tag_mac_address TEXT,  passenger_star_rating REAL, stopReason TEXT, classificationLabel TEXT,  wayPoints TEXT, events TEXT, starRatingNight REAL,  starRatingSmoothness REAL, starRatingAwareness REAL, starRatingRoads REAL, passengerScore REAL, score REAL, tagOnly INTEGER, nightDrivingSeconds INTEGER, idleSeconds INTEGER, PRIMARY KEY(id))");
            CLog.i(TAG, null, " Migration: new table created", null);
            // Both column lists are written out by name, so values pair up by their position in
            // the two lists rather than by the column order of either table.
            database.execSQL("INSERT INTO drives_table_temp(id, dataset_id, user_id, vehicle_id, hide, utc_offset, `start`, `end`, distanceMapmatchedKm, starRating, starRatingAccel,  starRatingBrake, starRatingTurn, starRatingSpeeding,  starRatingPhoneMotion, night, tag_mac_address, passenger_star_rating, " +
                    "stopReason, classificationLabel, wayPoints, events, starRatingNight, " +
                    "starRatingSmoothness, starRatingAwareness, starRatingRoads, passengerScore, score, tagOnly, nightDrivingSeconds, idleSeconds)  " +
                    "SELECT id, dataset_id, user_id, vehicle_id, hide, utc_offset, `start`, `end`, distanceMapmatchedKm, starRating, starRatingAccel, " +
                    "starRatingBrake, starRatingTurn, starRatingSpeeding,  starRatingPhoneMotion, night,  tag_mac_address, " +
                    "passenger_star_rating, stopReason, classificationLabel, wayPoints, events, starRatingNight, starRatingSmoothness, starRatingAwareness, " +
                    "starRatingRoads, passengerScore, score, tagOnly, nightDrivingSeconds, idleSeconds FROM drives_table");
            CLog.i(TAG, null, " Migration: copied data into the new table", null);
            database.execSQL("DROP TABLE drives_table");
            CLog.i(TAG, null, " Migration: dropped old table", null);
            database.execSQL("ALTER TABLE drives_table_temp RENAME TO drives_table");
            CLog.i(TAG, null, " Migration: renamed new table as old table. " +
                    "Migration 1 to 2 Completed successfully", null);
        }
    };

    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Creates the geocode table empty, so drives that existed before this step have no
            // geocode row until one is inserted; rows inserted without statuses get 0 through the
            // column defaults.
            database.execSQL("CREATE TABLE reverse_geo_codes_table(id TEXT NOT NULL, " +
                    "start_geo_status INTEGER DEFAULT 0 NOT NULL, " +
                    "start_geo_locality TEXT DEFAULT NULL, start_geo_admin_area TEXT DEFAULT NULL, " +
                    "start_geo_country_code TEXT DEFAULT NULL, " +
                    "end_geo_status INTEGER DEFAULT 0 NOT NULL, " +
                    "end_geo_locality TEXT DEFAULT NULL, end_geo_admin_area TEXT DEFAULT NULL, " +
                    "end_geo_country_code TEXT DEFAULT NULL, " +
                    "reverse_geo_coded_text text DEFAULT NULL, " +
                    "PRIMARY KEY(id)) ");
            CLog.i(TAG, null,
                    " Migration from 2 to 3 was completed successfully", null);
        }
    };

    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SQLite adds one column per ALTER TABLE statement, hence three statements; existing
            // drives read NULL in all three new columns.
            database.execSQL("ALTER TABLE drives_table ADD COLUMN phoneMotionSeconds INTEGER");
            database.execSQL("ALTER TABLE drives_table ADD COLUMN speedingSeconds INTEGER");
            database.execSQL("ALTER TABLE drives_table ADD COLUMN transportation_mode TEXT DEFAULT NULL");
            CLog.i(TAG, null,
                    " Migration from 3 to 4 was completed successfully", null);
        }
    };

    public static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The new sub_type column is added before the deletes; after this step the drive, way
            // point and event tables are empty on every upgraded file, while
            // reverse_geo_codes_table keeps its rows.
            database.execSQL(
                    "ALTER TABLE events_table ADD COLUMN sub_type TEXT DEFAULT NULL");
            // Clear all rows from the drive, way point and event tables
            database.execSQL(
                    "DELETE FROM drives_table");
            database.execSQL(
                    "DELETE FROM way_points_table");
            database.execSQL(
                    "DELETE FROM events_table");

            CLog.i(TAG, null, " Migration from 4 to 5 was completed successfully",
                    null);
        }
    };
}
