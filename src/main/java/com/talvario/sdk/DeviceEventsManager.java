/*
 * Keeps a bounded SQLite log of device events, reached through a lazily created singleton that
 * lazily opens an inner SQLiteOpenHelper. record first hands each event to TupleWriter, then
 * stores it: if the newest stored row has the same event code and the same JSON blob, that row's
 * count and end time are bumped; otherwise older rows are pruned and a new row is inserted.
 * getEvents reads rows oldest first, removeSent deletes rows by id once they have been sent, and
 * clear empties the table. The database methods are synchronized on the helper and share running
 * counters that feed log lines only.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.StringUtils;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The static singleton holds a Context, which this lint suppression covers.
 */
@SuppressLint("StaticFieldLeak")
public class DeviceEventsManager {
    /**
     * Set by getInstance; the constructor is public, so other instances with their own databases
     * and counters can still be made.
     */
    private static DeviceEventsManager instance;

    private final Context context;

    private final InternalConfiguration configuration;

    public DeviceEventsManager(Context context, InternalConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    private static final String TAG = "DeviceEventsManager";

    /**
     * The column order is relied on by index: readTuple and insertEvent read id as 0, ts as 1,
     * event as 2, last_event_end_ts as 3, count as 4 and blob as 5, so reordering this array
     * breaks both.
     */
    private static final String[] columnNames = new String[]{
            "id",
            "ts",
            "event",
            "last_event_end_ts",
            "count",
            "blob",
    };

    /**
     * Running totals used only to build log messages; deletedCount is reset to zero whenever the
     * table is emptied.
     */
    private int totalInserted = 0;
    private int deletedCount = 0;
    private int coalescedCount = 0;
    /**
     * Makes the long-blob warning print at most once per manager instance.
     */
    private boolean blobDropped = false;

    /**
     * Only the Context passed on the first call is kept; later callers' contexts are ignored.
     */
    public static synchronized DeviceEventsManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceEventsManager(context, InternalConfiguration.get(context));
        }
        return instance;
    }

    /** Return the recent events from the database in order of increasing time. */
    public List<DeviceEventTuple> getEvents() {
        // Returns null, not an empty list, when the table has no rows or the query fails.
        return getDatabase().queryAll();
    }

    /** Clear the recent events from the database */
    public void clear() {
        getDatabase().clearEvents();
    }

    /** Write out recent events for debugging/testing */
    public void dump() {
        getDatabase().dumpEvents();
    }

    /**
     * Remove sent entries from the database so they won't be resent.
     *
     *  @param entries Events that have been sent
     */
    public void removeSent(List<DeviceEventTuple> entries) {
        getDatabase().deleteSent(entries);
    }

    /** Passes an event to the TupleWriter and adds it to the database. */
    public void record(DeviceEventTuple event) {
        // The TupleWriter receives the event even when local storage is disabled by a non-positive
        // maximum.
        TupleWriter.writeFraudTuple(event);
        CLog.v(TAG, "recorded in TupleWriter");
        getDatabase().insertEvent(event);
    }

    /** Adds an event with no additional information. */
    public void record(DeviceEvent event) {
        record(new DeviceEventTuple(event));
    }

    private EventDatabase database;

    /**
     * Synchronized so concurrent first calls create only one helper per manager.
     */
    private synchronized EventDatabase getDatabase() {
        if (database == null) {
            database = new EventDatabase();
        }
        return database;
    }

    class EventDatabase extends SQLiteOpenHelper {
        public EventDatabase() {
            super(context, "device_events.sdk.db", null, 1);
            CLog.d(TAG, "db init");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            CLog.d(TAG, "Creating database");
            db.execSQL("CREATE TABLE device_events(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ts INTEGER not null, event INTEGER not null, last_event_end_ts INTEGER, count INTEGER, blob TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // With version 1 as the only version passed to the helper, only case 1 is reachable;
            // it discards all stored events by dropping and recreating the table.
            switch (newVersion) {
                case 1:
                    CLog.i(TAG, null, "Upgrading database", null);
                    CLog.i(TAG, null, "Upgrading database by dropping tables and recreating.", null);
                    db.execSQL("DROP TABLE IF EXISTS device_events");
                    onCreate(db);
                    break;
                default:
                    String message = "someone updated the sqlite db version without updating OpenHelper";
                    CLog.w(TAG, message, null);
                    throw new SQLiteException(message);
            }
        }

        /**
         * Opens a writable instance of the underlying database.
         */
        private SQLiteDatabase openWritable() {
            return getWritableDatabase();
        }

        /**
         * Events are logged with a running index starting at 0; a null list covers both an empty
         * table and a failed query.
         */
        public synchronized void dumpEvents() {
            final List<DeviceEventTuple> events = queryAll();
            int index = 0;
            if (events != null) {
                for (final DeviceEventTuple tuple : events) {
                    CLog.i(TAG, null, index++ + " " + tuple, null);
                }
            } else {
                CLog.i(TAG, null, "Database is empty", null);
            }
        }

        public synchronized List<DeviceEventTuple> queryAll() {
            Cursor cursor = null;
            List<DeviceEventTuple> ret = null;
            try {
                // The writable handle is used even for this read; rows come back oldest first by
                // ts.
                cursor = openWritable().query("device_events", columnNames, null, null, null, null,
                        "ts asc", null);
                while (cursor.moveToNext()) {
                    // The list is created only when the first row arrives, which is why an empty
                    // table yields null.
                    if (ret == null) {
                        ret = new ArrayList<>();
                    }
                    ret.add(readTuple(cursor));
                }
                return ret;
            } catch (Exception e) {
                CLog.e(TAG, "getRecent ", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        public synchronized void insertEvent(final DeviceEventTuple tuple) {
            // A maximum of zero or less turns storage off entirely, so nothing is coalesced,
            // pruned or inserted.
            final int maxEntries = configuration.getMaxRetainedDeviceEvents();
            if (maxEntries <= 0) {
                CLog.di(TAG, "record", "Feature disabled", null);
                return;
            }
            String blob = null;
            if (tuple.blob != null) {
                // The blob is compared below as this JSON text, so coalescing needs the serialized
                // strings to match exactly.
                blob = GsonHelper.getGson().toJson(tuple.blob);
                // An over-long blob is replaced by null, so the event is stored without it and can
                // then merge with a blobless row of the same event.
                if (blob.length() > 2048) { // fail-safe: don't allow super long json strings to get into the database
                    // only print the warning once so it doesn't overwhelm the logs
                    if (!blobDropped) {
                        CLog.w(TAG, "Dropping long blob " + StringUtils.getShortenedString(blob) + " from " + tuple.event, null);
                        blobDropped = true;
                    }
                    blob = null;
                }
            }
            // if the most recent record has the same event and blob, update it instead of inserting a new one
            Cursor cursor = null;
            try {
                // Only the single newest row (LIMIT 1) is a candidate for merging, so a repeat
                // separated by any other event becomes a new row.
                cursor = openWritable().query("device_events", columnNames, null, null, null, null, "ts desc", "1");
                while (cursor.moveToNext()) {
                    if (tuple.event.getValue() == cursor.getInt(2)) {
                        // same event
                        if ((blob != null && !cursor.isNull(5) && blob.equals(cursor.getString(5)))
                                || blob == null && cursor.isNull(5)) {
                            // same blob: update instead of insert
                            coalescedCount++;
                            ContentValues cv = new ContentValues();
                            // A null count means the row so far stands for one occurrence, so the
                            // first merge writes 2; a stored 2 becomes 3. The original ts is kept
                            // and only the end time moves forward.
                            cv.put("count", cursor.isNull(4) ? 2 : cursor.getInt(4) + 1);
                            cv.put("last_event_end_ts", tuple.ts);
                            openWritable().update("device_events", cv, "id = ?", new String[]{"" + cursor.getLong(0)});
                            CLog.v(TAG, "Updated record for event " + tuple.event);
                            // Returning here skips pruning and insertion, and totalInserted is not
                            // incremented for merged events.
                            return;
                        } // different blob => go ahead and store it
                    }     // different event => go ahead
                }
            } catch (Exception e) {
                // If the lookup fails, the event is still inserted as a new row.
                CLog.e(TAG, "record query", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            totalInserted += 1;
            int deleted = 0;
            // delete old ones
            try {
                SQLiteDatabase db = openWritable();
                // Keeps only the newest maxEntries-1 rows so the table holds maxEntries after the
                // insert; for example, a maximum of 100 keeps 99, and a maximum of 1 gives LIMIT 0
                // and removes every row.
                String query = "id NOT IN (SELECT id from device_events ORDER BY ts DESC LIMIT " + (maxEntries - 1) + ")";
                deleted = db.delete("device_events", query, null);
                deletedCount += deleted;
            } catch (Exception e) {
                CLog.e(TAG, "record delete", e);
            }
            ContentValues cv = new ContentValues();
            cv.put("ts", tuple.ts);
            cv.put("event", tuple.event.getValue());
            if (blob != null) {
                cv.put("blob", blob);
            }
            // Unlike the lookup and the prune, the insert is not inside a try, so its exceptions
            // reach the caller of record.
            openWritable().insert("device_events", null, cv);
            long rowCount = DatabaseUtils.queryNumEntries(openWritable(), "device_events");
            // The deleted count tells whether this insert actually pushed older rows out.
            if (rowCount >= maxEntries) {
                if (deleted > 0) {
                    CLog.i(TAG, null, "Reached max number of entries, "
                            + maxEntries + ".  Older entries will be deleted", null);
                } else {
                    CLog.i(TAG, null, "Reached max number of entries, " + maxEntries, null);
                }
            }
            CLog.v(TAG, "inserted " + tuple + " rowCount=" + rowCount);
            // Logs a summary every tenth of the maximum; a maximum of 50 logs every 5 inserts, and
            // a maximum of 5 gives 5/10 = 0, raised to 1, so every insert logs. It also logs while
            // the deletion total is exactly 1.
            int frequencyOfLogging = Math.max(maxEntries / 10, 1);
            if (totalInserted % frequencyOfLogging == 0 || deletedCount == 1) {
                long totalRows = DatabaseUtils.queryNumEntries(openWritable(), "device_events");
                CLog.i(TAG, null, "Storing " + totalRows + " rows. Total inserted=" + totalInserted +
                        " deleted=" + deletedCount + " coalesced=" + coalescedCount, null);
            }
        }

        /**
         * Deletes each sent tuple by its rowId; a row already removed by pruning or clear counts
         * zero, which triggers the mismatch warning below.
         */
        public synchronized void deleteSent(List<DeviceEventTuple> entries) {
            if (entries == null) {
                return;
            }

            SQLiteDatabase db = openWritable();
            int count = 0;

            // Traverse through the list and remove the events from the database
            for (final DeviceEventTuple tuple : entries) {
                count += db.delete("device_events", "id = ?", new String[]{""+tuple.rowId});
            }

            CLog.i(TAG, null, "onMessageSent deleted " + count, null);
            if (entries.size() != count) {
                CLog.w(TAG, "onMessageSent: expected to delete " + entries.size() + " but deleted " + count + " instead", null);
            }

            long rowCount = DatabaseUtils.queryNumEntries(db, "device_events");
            // An empty table resets the deletion total so the deletedCount == 1 logging condition
            // in insertEvent can fire again.
            if (rowCount == 0) {
                // since the DB is now empty, reset the count so we can log with the first new event added
                deletedCount = 0;
            }
        }

        /**
         * Removes all device events.
         */
        public synchronized void clearEvents() {
            try {
                SQLiteDatabase db = openWritable();
                // A null where clause deletes every row and returns how many were removed.
                int ret = db.delete("device_events", null, null);
                CLog.i(TAG, null, "Cleared " + ret + " from database", null);
                deletedCount = 0;
            } catch (Exception e) {
                CLog.e(TAG, "Clear database", e);
            }
        }

        private DeviceEventTuple readTuple(Cursor cursor) {
            Map<String, Object> blob = null;
            // A stored blob is parsed back into a string-keyed map; malformed JSON leaves the blob
            // null and is only logged.
            if (!cursor.isNull(5)) {
                try {
                    String json = cursor.getString(5);
                    Type type = new TypeToken<Map<String, Object>>() {
                    }.getType();
                    blob = GsonHelper.getGson().fromJson(json, type);
                } catch (JsonSyntaxException e) {
                    // just for debugging
                    CLog.di(TAG, "getTuple", e.toString(), null);
                }
            }
            // Nullable last_event_end_ts and count map to null, and the stored integer code is
            // turned back into a DeviceEvent.
            return new DeviceEventTuple(
                    cursor.getLong(0),
                    cursor.getLong(1),
                    DeviceEvent.valueOf(cursor.getInt(2)),
                    cursor.isNull(3) ? null : cursor.getLong(3),
                    cursor.isNull(4) ? null : cursor.getInt(4),
                    blob);
        }
    }
}
