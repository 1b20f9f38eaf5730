/*
 * Creates and migrates a SQLite database holding two tables, drive_labels and trips, at schema
 * version 10, and hands out one shared writable connection through getInstance. onCreate builds
 * the current schema in one go. onUpgrade adds columns and triggers step by step from the stored
 * version, then rebuilds drive_labels through convertDriveLabels. Triggers on trips reset an
 * endpoint's geocode status whenever its coordinates change. Fresh creation, the drop-and-recreate
 * path and upgrades from versions 1 or 2 also set two sequence values in the Sp preferences back
 * to 0.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.types.TripLabel;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.Sp;

import java.util.HashMap;
import java.util.Map;

public class TripDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "TripManagerDb";

    private static final String DATABASE_NAME = "trips.ui.talvario.db";

    // On upgrades we need to check against this version,
    // and upgrade accordingly
    private static final int CURRENT_DATABASE_VERSION = 10;

    /**
     * Filled lazily by getInstance and kept for the life of the process; nothing in this class
     * closes it.
     */
    public static SQLiteDatabase sharedDatabase;

    public TripDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, CURRENT_DATABASE_VERSION);
    }

    // persistently cached copy
    public static synchronized SQLiteDatabase getInstance(Context context) {
        // The check runs inside a synchronized static method, so two threads racing here still
        // open the helper only once. Every later call gets back the same connection, whatever
        // Context it passes.
        if (sharedDatabase == null) {
            sharedDatabase = new TripDatabaseHelper(context).getWritableDatabase();
        }
        return sharedDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CLog.d(TAG, "Creating database");
        db.execSQL("CREATE TABLE drive_labels(_id INTEGER not null primary key, drive_id TEXT not null, mode INTEGER default null,is_dirty INTEGER not null default 0,business_mode INTEGER default null,business_note TEXT default null)");
        db.execSQL("CREATE INDEX drive_labels_drive_id_idx on drive_labels(drive_id)");

        db.execSQL("CREATE TABLE trips(drive_id TEXT not null primary key, state INTEGER default 0, start_ts INTEGER not null, start_lat REAL default 0, start_lon REAL default 0, end_ts INTEGER default 0, end_lat REAL default 0,end_lon REAL default 0,star_rating real default 0,processing_sequence INTEGER default -1,trip_distance REAL default -1, tz TEXT not null,hide INTEGER default 0,hash TEXT default null,star_rating_accel real default 0,star_rating_brake real default 0,star_rating_turn real default 0,star_rating_speeding real default 0,star_rating_motion real default 0,night INTEGER default 0,tag_mac_address TEXT default null,primary_driver INTEGER default 0,passenger_star_rating real default 0,tag_only INTEGER default 0,classification_label INTEGER default 0,star_rating_night real default 0,star_rating_smoothness real default 0,star_rating_awareness real default 0,drive_score REAL DEFAULT 0,passenger_score REAL DEFAULT 0,stop_reason INTEGER default 1,star_rating_roads real default 0,start_geo_status INTEGER default 0,start_geo_locality TEXT default null,start_geo_admin_area TEXT default null,start_geo_country_code TEXT default null,end_geo_status INTEGER default 0,end_geo_locality TEXT default null,end_geo_admin_area TEXT default null,end_geo_country_code TEXT default null)");
        db.execSQL("CREATE INDEX geocode_start_status_idx on trips(start_geo_status)");
        db.execSQL("CREATE INDEX geocode_end_status_idx on trips(end_geo_status)");
        // The WHEN clause compares the old and new values, so rewriting start_lat with the value
        // it already has leaves start_geo_status alone. Changing start_lat from 1.0 to 2.0 sets it
        // back to 0.
        db.execSQL("CREATE TRIGGER update_start_geocode UPDATE OF start_lat, start_lon ON trips WHEN old.start_lat != new.start_lat OR old.start_lon != new.start_lon BEGIN UPDATE trips SET start_geo_status = 0 WHERE drive_id = new.drive_id; END;");
        db.execSQL("CREATE TRIGGER update_end_geocode UPDATE OF end_lat, end_lon ON trips WHEN old.end_lat != new.end_lat OR old.end_lon != new.end_lon BEGIN UPDATE trips SET end_geo_status = 0 WHERE drive_id = new.drive_id; END;");

        // Zeroing both sequences lets list and label state be fetched again from the start for a
        // fresh database.
        resetTaskSequences();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Stops the migration if the requested version differs from the constant that the switch
        // below was written against.
        if (newVersion != CURRENT_DATABASE_VERSION) {
            String msg = "someone updated the sqlite db version without updating OpenHelper";
            CLog.w(TAG, msg, null);
            throw new SQLiteException(msg);
        }

        // for each switch, understand that you should fall through to all the following changes
        // after you apply the one you're concerned about
        String msg = "Upgrading database " + oldVersion + "->" + newVersion;
        CLog.i(TAG, null, msg, null);

        // Cases fall through in order. For example, oldVersion 3 adds star_rating_roads, the
        // geocode columns and triggers, then passenger_score. Case 8 also calls
        // convertDriveLabels, so it runs for every oldVersion from 1 to 9.
        switch (oldVersion) {
            // Versions 1 and 2 share this step and, having no break, carry on into every later
            // step.
            case 1:
            case 2:
                // business_mode and business_note
                db.execSQL("ALTER TABLE drive_labels ADD COLUMN business_mode INTEGER default null");
                db.execSQL("ALTER TABLE drive_labels ADD COLUMN business_note TEXT default null");

                // need to sync all the labels because of new business fields
                resetTaskSequences();

            // Entry point for stores that already have the business columns; the steps from here
            // on only touch trips.
            case 3:
            case 4:
                // add star_rating_roads column
                db.execSQL("ALTER TABLE trips ADD COLUMN star_rating_roads real default 0");

            case 5:
            case 6:
                // add geocode fields
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_status INTEGER default 0");
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_locality TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_admin_area TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_country_code TEXT default null");

                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_status INTEGER default 0");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_locality TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_admin_area TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_country_code TEXT default null");

                db.execSQL("CREATE TRIGGER update_start_geocode UPDATE OF start_lat, start_lon ON trips WHEN old.start_lat != new.start_lat OR old.start_lon != new.start_lon BEGIN UPDATE trips SET start_geo_status = 0 WHERE drive_id = new.drive_id; END;");
                db.execSQL("CREATE TRIGGER update_end_geocode UPDATE OF end_lat, end_lon ON trips WHEN old.end_lat != new.end_lat OR old.end_lon != new.end_lon BEGIN UPDATE trips SET end_geo_status = 0 WHERE drive_id = new.drive_id; END;");

            // Every path from case 1 down ends here, so convertDriveLabels runs once on any
            // upgrade from versions 1 to 9.
            case 7:
            case 8:
                // adds a passenger_score column
                db.execSQL("ALTER TABLE trips ADD COLUMN passenger_score real default 0");
                convertDriveLabels(db);
                break;
            case 9:
                convertDriveLabels(db);
                break;
            // Any other stored version loses all trip and label rows. Recreating through onCreate
            // also resets the sequences.
            default:
                // DROP tables and recreate
                msg = "Upgrading database by dropping tables and recreating.";
                CLog.i(TAG, null, msg, null);
                db.execSQL("DROP TABLE IF EXISTS drive_labels");
                db.execSQL("DROP TABLE IF EXISTS trips");
                onCreate(db);
                break;
        }
    }

    /**
     * Reads every drive_labels row into memory, drops and recreates the table, then inserts the
     * saved rows again. Copies are keyed by drive_id, so if two rows share a drive_id only the one
     * read last survives. Columns left out of the insert, such as is_dirty, fall back to their
     * defaults.
     */
    private void convertDriveLabels(SQLiteDatabase db) {
        CLog.i(TAG, null, "convertDriveLabelsTableModeToNull", null);
        Map<String, TripLabel> copied = new HashMap<>();
        Cursor cursor = null;

        try {
            // These positions must match the order of the columns array below. Index 2 (is_dirty)
            // is selected but never read.
            int driveIdIndex = 0;
            int modeIndex = 1;
            int businessModeIndex = 3;
            int businessNoteIndex = 4;

            String[] columns = new String[]{
                    "drive_id",
                    "mode",
                    "is_dirty",
                    "business_mode",
                    "business_note"
            };

            cursor = db.query("drive_labels", columns, null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                String driveId = null;
                try {
                    driveId = cursor.getString(driveIdIndex);
                    int storedMode = cursor.getInt(modeIndex);

                    UserTransportationMode mode = UserTransportationMode.getUserTransportationMode(storedMode);
                    // Keeps three states: a null column stays null, 1 becomes true and any other
                    // stored number becomes false.
                    Boolean business = null;
                    if (!cursor.isNull(businessModeIndex)) {
                        business = cursor.getInt(businessModeIndex) == 1;
                    }
                    String businessNote = null;
                    if (!cursor.isNull(businessNoteIndex)) {
                        businessNote = cursor.getString(businessNoteIndex);
                    }
                    String astId = cursor.getString(modeIndex);
                    TripLabel tripLabel = new TripLabel(astId, mode, business, businessNote);
                    CLog.i(TAG, null, "Read " + driveId + "->" + tripLabel, null);

                    //------ update keeper list ----- //
                    copied.put(driveId, tripLabel);

                } catch (Exception e) {
                    // A row that fails here is logged and left out of the map, so it is not among
                    // the rows written back after the drop.
                    CLog.e(TAG, "Failed to read driveId=" + driveId, e);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        //------ drop and recreate table ------- //
        db.execSQL("DROP TABLE IF EXISTS drive_labels");
        // The drive_id index created in onCreate is not recreated by this statement.
        db.execSQL("CREATE TABLE drive_labels(_id INTEGER not null primary key, drive_id TEXT not null, mode INTEGER default null,is_dirty INTEGER not null default 0,business_mode INTEGER default null,business_note TEXT default null)");

        //-------- now re-insert the old ones from last copied ------ //
        for (Map.Entry<String, TripLabel> entry : copied.entrySet()) {
            try {
                // No _id is supplied, so SQLite assigns a new key to each reinserted row.
                ContentValues cv = new ContentValues();
                cv.put("drive_id", entry.getKey());
                cv.put("mode",
                        UserTransportationMode.getUserTransportationModeCode(entry.getValue().userTransportationMode));
                // Null business values are left out of the insert so the columns keep their
                // default of null rather than becoming 0.
                if (entry.getValue().business != null) {
                    cv.put("business_mode", entry.getValue().business ? 1 : 0);
                }
                if (entry.getValue().businessNote != null) {
                    cv.put("business_note", entry.getValue().businessNote);
                }
                // Each insert has its own try block, so one failing entry does not stop the
                // remaining ones from being written.
                db.insert("drive_labels", null, cv);
            } catch (Exception e) {
                CLog.e(TAG, "Failed to read insert=" + entry.getKey(), e);
            }
        }


    }

    /**
     * apply() writes the two zeroed values asynchronously and does not report failure, so callers
     * cannot wait for the write to finish.
     */
    private void resetTaskSequences() {
        CLog.v(TAG, "resetTaskSequences");
        SharedPreferences.Editor sp = Sp.get().edit();
        sp.putLong("com.talvario.drivewell.DRIVE_LIST_SEQUENCE", 0L);
        sp.putLong("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE", 0L);
        sp.apply();
    }

}
