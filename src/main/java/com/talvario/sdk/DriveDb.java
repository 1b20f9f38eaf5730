/*
 * Stores drive records in a SQLite database with two tables: pending_drives holds one row per
 * drive with timestamps, positions, distance, time zone and tag fields, and datasets links dataset
 * names to a drive id with a sent flag. A single process-wide instance comes from get, and
 * onUpgrade either migrates older schemas step by step or drops and rebuilds them. An end_ts of 0
 * marks a drive that has not ended. getInterruptedDrive, queryDriveSummaries and cleanPendingTable
 * all depend on that marker. Each summary's state comes from end_ts and from whether the drive id
 * appears in datasets. A running trip count is kept through Sp, outside the tables.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.Sp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

@SuppressLint("StaticFieldLeak")
public class DriveDb extends SQLiteOpenHelper {

    /**
     * Set lazily by get and reused afterwards. The constructor is public, so other instances can
     * still be created alongside this one.
     */
    public static DriveDb instance;

    public final Context appContext;

    public final CurrentTripRecorder tripRecorder;

    public DriveDb(Context context, CurrentTripRecorder tripRecorder) {
        // Version 30 must match the value onUpgrade checks. SQLiteOpenHelper calls onCreate for a
        // new file and onUpgrade when the stored version is lower.
        super(context, "talvario.db", null, 30);
        appContext = context;
        this.tripRecorder = tripRecorder;
    }

    /**
     * synchronized so that concurrent first calls create only one instance. The application
     * context is stored, not the caller's context.
     */
    public synchronized static DriveDb get(Context context) {
        if (instance == null) {
            CLog.d("DriveDb", "get");
            instance = new DriveDb(context.getApplicationContext(), CurrentTripRecorder.getInstance(context));
        }

        return instance;
    }


    @Override
    @SuppressLint("SQLiteString")
    public void onCreate(SQLiteDatabase db) {
        CLog.d("DriveDb", "Creating database");
        // end_ts defaults to 0, meaning the drive has not ended. is_hidden defaults to 1, so a row
        // stays hidden until it is set to 0. trip_distance, star_rating and the tag counters
        // default to -1.
        db.execSQL("CREATE TABLE pending_drives("
                +"drive_id TEXT not null primary key, "
                +"is_manual_start INTEGER default 0, "
                +"is_hidden INTEGER default 1, "
                +"last_update_ts INTEGER not null, "
                +"start_ts INTEGER not null, "
                +"start_lat REAL default 0, "
                +"start_lon REAL default 0, "
                +"end_ts INTEGER default 0, "
                +"end_lat REAL default 0,"
                +"end_lon REAL default 0,"
                +"star_rating REAL default -1,"
                +"trip_distance REAL default -1, "
                +"tz STRING not null,"
                +"tag_mac_address TEXT default null,"
                +"tag_trip_number INTEGER default -1,"
                +"tag_connection_count INTEGER default -1"
                +")");

        // No unique constraint exists, so one drive_id may appear in several rows.
        // getDriveIdsPendingUpload collapses those rows into a set.
        db.execSQL("CREATE TABLE datasets("
                +"dataset TEXT not null, "
                +"drive_id TEXT not null, "
                +"is_sent INTEGER default 0, "
                +"ts INTEGER not null"
                +")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reject an upgrade to any version other than the current one
        if (newVersion != 30) {
            CLog.e("DriveDb", "someone updated the sqlite db version without updating OpenHelper");
            throw new SQLiteException("someone updated the sqlite db version in DriveManager without updating OpenHelper");
        }

        CLog.i("DriveDb", null, "Upgrading database " + oldVersion + "->" + newVersion, null);

        // Do in-place updates if possible; each case falls through to the later ones.
        switch (oldVersion) {
            case 20:
            case 21:
            case 22:
                db.execSQL("ALTER TABLE pending_drives ADD COLUMN tag_mac_address TEXT default null");
            case 23:
            case 24:
            case 25:
            case 26:
                db.execSQL("ALTER TABLE pending_drives ADD COLUMN is_hidden INTEGER default 1");
            case 27:
                 db.execSQL("ALTER TABLE pending_drives ADD COLUMN tag_trip_number INTEGER default -1");
            case 28:
                CLog.i("DriveDb", null, "Removing uniqueness constraint from datasets table", null);
                // Removes a datasets2 left over from an earlier interrupted run, so the CREATE
                // that follows cannot fail.
                db.execSQL("DROP TABLE IF EXISTS datasets2;");
                // Recreate datasets table without unique constraint on dataset or drive_id.
                db.execSQL("CREATE TABLE datasets2 (dataset TEXT not null, drive_id TEXT not null, is_sent INTEGER default 0, ts INTEGER not null);");
                // Rows are copied before the original is dropped. Dropping first would lose every
                // dataset row.
                db.execSQL("INSERT INTO datasets2 (dataset, drive_id, is_sent, ts) SELECT dataset, drive_id, is_sent, ts FROM datasets;");
                db.execSQL("DROP TABLE datasets;");
                db.execSQL("ALTER TABLE datasets2 RENAME TO datasets;");
            case 29:
                db.execSQL("ALTER TABLE pending_drives ADD COLUMN tag_connection_count INTEGER default -1");
                break;
            // Any old version not listed, such as anything below 20, loses all drives and datasets
            // because both tables are recreated empty.
            default:
                CLog.i("DriveDb", null, "Upgrading database by dropping tables and recreating.", null);
                db.execSQL("DROP TABLE IF EXISTS pending_drives");
                db.execSQL("DROP TABLE IF EXISTS datasets");
                onCreate(db);
        }
    }

    public SQLiteDatabase getDb() {
        // Every table access in this class goes through here. SQLiteOpenHelper keeps the opened
        // database and hands back the same one while it stays open.
        return this.getWritableDatabase();
    }

    public int getTotalTripCount() {
        return Sp.get().getInt("total_trip_count", 0);
    }

    public void incrementTripCount() {
        int tripCount = getTotalTripCount();
        // The modulo wraps the count to 0 instead of overflowing. At Integer.MAX_VALUE - 1, adding
        // 1 gives MAX_VALUE, and MAX_VALUE % MAX_VALUE is 0.
        tripCount = (tripCount + 1) % Integer.MAX_VALUE;

        Sp.get().edit().putInt("total_trip_count", tripCount).apply();
        CLog.i("DriveDb", null, "tripCount incremented to:" + getTotalTripCount(), null);
    }

    /**
     * tripRecorder.deleteDrive runs even when no row matched. The result is true only if at least
     * one pending_drives row was removed, and any exception yields false. Datasets rows for the id
     * are left alone.
     */
    public boolean delete(String driveId) {
        try {
            int pending = getDb().delete("pending_drives", "drive_id = ?", new String[]{driveId});

            tripRecorder.deleteDrive(driveId);

            if (pending>0) { CLog.i("DriveDb", null, "delete driveId="+driveId+" pending=" + pending, null); }
            else               CLog.d("DriveDb", "delete driveId="+driveId+": entry not found" );


            boolean ret = pending > 0;
            return ret;
        } catch(Exception e) {
            CLog.e("DriveDb", "expungeFile driveId="+driveId, e);

            return false;
        }
    }

    /**
     * Returns the most recent visible drive if it was never ended, otherwise null.
     */
    public RecordingDrive getInterruptedDrive() {
        Cursor cursor = null;
        try {
            // Only the newest visible row by start_ts is read. A newer hidden row is ignored, not
            // treated as the latest drive.
            cursor = getDb().query("pending_drives", new String[] { "drive_id"
                    , "last_update_ts"
                    , "start_lat"
                    , "start_lon"
                    , "end_lat"
                    , "end_lon"
                    , "trip_distance"
                    , "is_manual_start"
                    , "tag_mac_address"
                    , "tag_trip_number"
                    , "tag_connection_count"
                    , "end_ts"
            }, "is_hidden=0", null, null, null
                    , "start_ts desc", "1" );
            if (cursor.getCount() == 0) {
                CLog.i("DriveDb", null, "no possible drive found to restart", null);
                return null;
            }
            // getCount was checked to be non-zero, so this lands on the single row.
            cursor.moveToNext();

            // Any positive end_ts means the newest visible drive ended, so nothing counts as
            // interrupted even if older rows are still open.
            if (cursor.getLong(11) > 0) { // end_ts
                CLog.d("DriveDb", "The most recent trip was completed");
                return null;
            }

            // A stored (0, 0) is the column default and maps to no end location. A real position
            // at exactly 0,0 is also read as missing.
            Location endLocation = cursor.getDouble(4) == 0 && cursor.getDouble(5) == 0 ? null : new Location(cursor.getDouble(4), cursor.getDouble(5));

            // The fourth argument is true when either start coordinate is non-zero, that is, when
            // a start position was stored.
            RecordingDrive recordingDrive = new RecordingDrive(cursor.getString(0),
                    cursor.getLong(1),
                    DriveStartStopMethod.getDriveStartStopMethod(cursor.getInt(7)),
                    cursor.getDouble(2) != 0 || cursor.getDouble(3) != 0,
                    endLocation,
                    cursor.getFloat(6),
                    cursor.getString(8),
                cursor.getInt(9),
                cursor.getInt(10));
            CLog.d("DriveDb", "getInterruptedDrive" + recordingDrive);
            return recordingDrive;
        } catch (Exception e) {
            // A failure is logged and falls through to the null return, so callers cannot tell it
            // apart from the case where there is no interrupted drive.
            CLog.e("DriveDb", "getInterruptedDrive", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public List<TripSummary> getPendingDriveSummaries() {
        // A null state skips the filter, so every row among the 100 newest is returned, hidden
        // ones included.
        return queryDriveSummaries(null);
    }

    public @Nullable TripSummary getRecordingDriveSummary() {
        List<TripSummary> tripSummaries = queryDriveSummaries(TripState.RECORDING);
        // Rows are ordered by start_ts descending, so the first match is the newest recording
        // drive.
        return tripSummaries.isEmpty() ? null : tripSummaries.get(0);
    }

    /** Get previous trips as well as recording trip. A recording trip has no end_ts yet and gets the current time as end. */
    private List<TripSummary> queryDriveSummaries(@Nullable TripState requiredState) {
        Cursor cursor = null;
        try {
            // Loaded once before the loop. It is consulted only for drives that have an end_ts.
            Set<String> pending = getDriveIdsPendingUpload();
            List<TripSummary> list = new ArrayList<>();
            // At most the 100 newest rows are read, and no is_hidden filter is applied. A required
            // state is matched only within those 100.
            cursor = getDb().query("pending_drives", new String[]{
                            "drive_id",     // 0
                            "start_ts",     // 1
                            "start_lat",    // 2
                            "start_lon",    // 3
                            "end_ts",       // 4
                            "end_lat",      // 5
                            "end_lon",      // 6
                            "trip_distance",// 7
                            "tz",           // 8
                            "tag_mac_address",// 9
                            "is_hidden",    // 10
                    },
                    null, null, null, null,
                    "start_ts desc", "100");
            while (cursor.moveToNext()) {
                String driveId = cursor.getString(0);
                TripState state = TripState.WAITING_FOR_RESULTS;
                long endTs = cursor.getLong(4);
                // end_ts 0 gives RECORDING, and the current time is used as the end for display.
                // An ended drive whose id is in datasets gives WAITING_FOR_UPLOAD. Any other ended
                // drive gives WAITING_FOR_RESULTS.
                if (endTs == 0) {
                    state = TripState.RECORDING;
                    endTs = Clock.now();
                } else if (pending.contains(driveId)) {
                    state = TripState.WAITING_FOR_UPLOAD;
                }

                // TimeZone.getTimeZone returns GMT for an ID it does not recognise, rather than
                // failing.
                TimeZone tz = TimeZone.getTimeZone(cursor.getString(8));
                CLog.v("DriveDb", "getDriveSummaries driveId=" + driveId + " endTime=" + endTs +
                        " startTime=" + cursor.getLong(1) + " state=" + state);
                // The third argument is true only when is_hidden is exactly 1.
                TripSummary summary = new TripSummary(driveId,
                        -1L,
                        cursor.getInt(10) == 1,
                        tz,
                        new DateTimePosition(
                                new Date(cursor.getLong(1)),
                                (float) cursor.getDouble(2),
                                (float) cursor.getDouble(3)),
                        new DateTimePosition(
                                new Date(endTs),
                                (float) cursor.getDouble(5), (float) cursor.getDouble(6)),
                        cursor.getFloat(7),
                        state,
                        cursor.getString(9));
                if (requiredState == null || state.equals(requiredState)) {
                    list.add(summary);
                }
            }
            // There is no catch here, so query errors reach the caller, unlike in
            // getDriveIdsPendingUpload.
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** @return ids of the drives found in the datasets table */
    private Set<String> getDriveIdsPendingUpload() {
        // be sure to only return drives that have been moved to datasets
        Set<String> list = new HashSet<>();
        Cursor cur = null;
        try {
            // Reads drive_id from every datasets row whatever its is_sent value. A failure leaves
            // the set empty or partial instead of throwing.
            cur = getDb().query("datasets", new String[]{"drive_id"}, null, null, null, null, null);
            while (cur.moveToNext()) {
                String id = cur.getString(0);
                if (id != null)
                    list.add(id);
            }
            CLog.d("getDrivesPendingUpload", "count=" + list.size());
        } catch (Exception e) {
            CLog.e("DriveDb", "getDrivesPendingUpload", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return list;
    }


    /**
     * First closes every open drive by stamping the current time. Then, if a recording drive is
     * given, it reopens that drive by setting its end_ts back to 0 using the same ContentValues.
     * Reversing these two steps would close the drive that is still recording.
     */
    public void cleanPendingTable(@Nullable RecordingDrive recordingDrive) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("end_ts", Clock.now());
            getDb().update("pending_drives", cv, "end_ts = 0", null);
            if (recordingDrive != null) {
                cv.put("end_ts", 0);
                getDb().update("pending_drives", cv, "drive_id = ?", new String[]{recordingDrive.driveId});
            }
        } catch(Exception e) {
            CLog.e("DriveDb", "cleanPendingTable", e);
        }
    }

    /**
     * Syncs pending ticks, then clears the drive tables and the pending drive files.
     */
    public synchronized void deregisterDevice() {
        CLog.d("DriveDb", "deregisterDevice");

        // The callback only logs. The table deletes below do not wait for finished to be called.
        TickUploader.get(appContext).sync(new TickUploadCallback() {
            @Override
            public void finished(boolean success) {
                CLog.i("DriveDb", null, "TickUploader deregisterDevice finished", null);
            }
        });

        // Each delete catches its own failure, so datasets is still cleared if pending_drives
        // fails.
        deleteTable("pending_drives");
        deleteTable("datasets");

        CurrentTripRecorder.getInstance(appContext).cleanPendingDir();

    }

    private void deleteTable(String tableName) {
        try {
            // A null where clause removes every row. The table itself is kept.
            int rows = getDb().delete(tableName, null, null);
            CLog.v("DriveDb", "deleteTable " + tableName + " rows=" + rows);
        } catch(Exception e) {
            CLog.w("DriveDb", "deleteTable " + tableName + " " + e.getMessage(), null);
        }
    }

    /**
     * Writes only when a recording drive exists and its tag MAC equals tagMacAddress. A null
     * tagMacAddress throws here, while a null stored MAC simply fails the match. tripNumber is
     * only logged.
     */
    public void updateTagConnectionCount(String tagMacAddress, int tripNumber, int connectionCount) {
        TripSummary summary = getRecordingDriveSummary();
        if( summary!=null && tagMacAddress.equals(summary.tagMacAddress) ) {
            ContentValues cv = new ContentValues();
            cv.put("tag_connection_count", connectionCount);
            int count = getDb().update("pending_drives", cv, "drive_id = ?", new String[] { summary.driveId });
            CLog.i("DriveDb", null, "updateTagConnectionCount tagMacAddress=" + tagMacAddress
                    + " tagTripCount=" + tripNumber + " tagConnectionCount=" + connectionCount
                    + " count=" + count, null);
        } else {
            CLog.d("DriveDb", "updateTagConnectionCount: no active trip with " + tagMacAddress);
        }
    }

    /**
     * Useful for debugging. Dumps DB summaries to log.
     */
    public void dump() {
        CLog.v("DriveDb", "Dumping pending drives");
        List<TripSummary> pending = getPendingDriveSummaries();
        int i = 0;
        for (TripSummary tripSummary : pending) {
            // Entries are numbered from 0 upward, newest first.
            CLog.i("DriveDb", null, i++ + " " + tripSummary, null);
        }
        if (pending.isEmpty()) {
            CLog.i("DriveDb", null, "Database is empty", null);
        }
    }

}
