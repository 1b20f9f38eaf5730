/*
 * Caches the user's vehicles in a local SQLite table and calls the app server's vehicle endpoints
 * through a PassThruRequester. Responses from the plain vehicle fetch and from add or update calls
 * go into the table via setVehicles. setVehicles inserts new rows, updates changed ones and, on a
 * full update, deletes rows the server no longer lists. Search, location and tag calls pass their
 * responses on without touching the table. Readers map each row back to a Vehicle through
 * readVehicle, which depends on the column order in vehicleColumns. Table reads and writes run in
 * synchronized methods of the one instance handed out by get.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.internal.types.SetVehicleTagRequest;
import com.talvario.sdk.internal.types.SetVehicleTagResponse;
import com.talvario.sdk.types.AppServerResponseObserver;
import com.talvario.sdk.types.TagsLinkStateRequest;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleLocations;
import com.talvario.sdk.types.VehicleType;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.GsonBuilder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class VehicleDb extends SQLiteOpenHelper {

    /**
     * One string holding all twenty column names joined by commas, used as the whole SELECT list.
     * readVehicle reads by position 0 to 19, so this order must match it.
     */
    public static final String[] vehicleColumns = {"short_vehicle_id,vehicle_id,registration,vin,make,model,nickname,power_ratio,vehicle_type,allow_all_drivers,primary_driver_short_user_id,icon_id,policy_number,group_id,tag_mac_address,tag_link_date,tag_is_active,effective_date,expiration_date,start_recording_date"};
    public static final String[] shortVehicleIdColumns = {"short_vehicle_id"};
    public static final String[] tagMacColumns = {"tag_mac_address"};

    /**
     * Created lazily by get and then reused. Calling the constructor directly produces a separate
     * helper with its own connection handling.
     */
    public static VehicleDb instance;
    public final PassThruRequester requester;

    public VehicleDb(Context context, PassThruRequester requester) {
        // Database file vehicles.talvario.db at schema version 1. Raising the version needs a
        // matching case in onUpgrade, or opening throws.
        super(context, "vehicles.talvario.db", null/*cursor factory*/, 1);
        this.requester = requester;
        CLog.d("VehicleDb", "init");

    }

    /**
     * Synchronized on the class so concurrent first calls create only one helper. Later calls
     * ignore the context passed in.
     */
    public synchronized static VehicleDb get(Context context) {
        if (instance == null) {
            CLog.d("VehicleDb", "get");
            instance = new VehicleDb(context, PassThruRequester.get(context));
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CLog.d("VehicleDb", "Creating database");
        // Dates are stored as epoch milliseconds with 0 meaning none, and booleans as 1 or 0. This
        // matches toDate, toEpochMillis and readVehicle.
        db.execSQL("CREATE TABLE vehicles(short_vehicle_id INTEGER not null primary key," +
                "vehicle_id TEXT," +
                "registration TEXT," +
                "vin TEXT," +
                "make TEXT," +
                "model TEXT," +
                "nickname TEXT," +
                "power_ratio REAL," +
                "vehicle_type INTEGER," +
                "allow_all_drivers INTEGER," +
                "primary_driver_short_user_id INTEGER," +
                "icon_id INTEGER," +
                "policy_number TEXT," +
                "group_id TEXT," +
                "tag_mac_address TEXT," +
                "tag_link_date INTEGER," +
                "tag_is_active INTEGER," +
                "effective_date INTEGER," +
                "expiration_date INTEGER," +
                "start_recording_date INTEGER" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Switches on the target version, not the old one. Moving to version 1 drops and recreates
        // the table, discarding every cached vehicle. Any other target throws SQLiteException, so
        // opening the database fails.
        switch (newVersion) {
            case 1:
                CLog.i("VehicleDb", null, "Upgrading database", null);
                CLog.i("VehicleDb", null, "Upgrading database by dropping tables and recreating.", null);
                db.execSQL("DROP TABLE IF EXISTS vehicles");
                onCreate(db);
                break;
            default:
                CLog.w("VehicleDb", "someone updated the sqlite db version without updating OpenHelper", null);
                throw new SQLiteException("someone updated the sqlite db version without updating OpenHelper");
        }
    }

    public SQLiteDatabase getDb() {
        // SQLiteOpenHelper reuses the open handle across calls. The first call creates or upgrades
        // the schema through onCreate or onUpgrade.
        return getWritableDatabase();
    }

    /**
     * Returns every stored id, or an empty list for an empty table. setVehicles starts from this
     * list to find rows to delete.
     */
    public synchronized List<Long> getShortVehicleIds() {
        Cursor c = null;
        try {
            c = getDb().query("vehicles", shortVehicleIdColumns, null,
                    null, null, null, null);

            List<Long> vehicleIdList = new ArrayList<Long>();
            for (; c.moveToNext(); ) {
                // first and only column
                long shortVehicleId = c.getLong(0);
                vehicleIdList.add(shortVehicleId);
            }

            return vehicleIdList;
        } finally {
            if (c != null) c.close();
        }

    }

    public synchronized List<String> getTagMacAddresses() {
        Cursor c = null;
        try {
            // Only rows with a non-null tag address are returned; an empty string still counts.
            c = getDb().query("vehicles", tagMacColumns, "tag_mac_address is not null",
                    null, null, null, null);

            List<String> needTagList = new ArrayList<String>();
            for (; c.moveToNext(); ) {
                // first and only column
                String tagMac = c.getString(0);
                needTagList.add(tagMac);
            }

            return needTagList;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Synchronous read of every row on the calling thread. Returns an empty list when nothing is
     * cached.
     */
    public synchronized List<Vehicle> getCachedVehicles() {
        Cursor c = null;
        try {
            c = getDb().query("vehicles", vehicleColumns, null,
                    null, null, null, null);
            List<Vehicle> vehicles = new ArrayList<Vehicle>();
            for (; c.moveToNext(); ) {
                Vehicle vehicle = readVehicle(c);
                vehicles.add(vehicle);
            }

            return vehicles;
        } finally {
            if (c != null) c.close();
        }
    }

    public void getCachedVehicles(Observer<List<Vehicle>> observer) {
        // Runs loadVehicles on the RxJava io scheduler. The observer receives one list and then
        // completion on that scheduler unless it switches threads itself.
        Observable.create(this::loadVehicles)
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    /**
     * The cursor is closed before onNext. A query failure escapes this callback, and
     * Observable.create then reports it to the observer as onError.
     */
    public synchronized void loadVehicles(ObservableEmitter<List<Vehicle>> emitter) {
        List<Vehicle> vehicles = new ArrayList<Vehicle>();
        Cursor c = null;
        try {
            c = getDb().query("vehicles", vehicleColumns, null,
                    null, null, null, null);
            for (; c.moveToNext(); ) {
                Vehicle vehicle = readVehicle(c);
                vehicles.add(vehicle);
            }
        } finally {
            if (c != null) c.close();
        }
        emitter.onNext(vehicles);
        emitter.onComplete();
    }

    /**
     * @return returns the vehicle with the given id, or null if not found.
     */
    synchronized public Vehicle getVehicle(long shortVehicleId) {
        Cursor c = null;
        try {
            // Limited to one row. Returns null when no row has this id, and setVehicles treats
            // that null as not yet stored.
            c = getDb().query("vehicles", vehicleColumns, "short_vehicle_id=?",
                    new String[]{"" + shortVehicleId}, null, null, null, "1");

            if (c.getCount() > 0) {
                c.moveToNext();
                return readVehicle(c);
            }
        } finally {
            if (c != null) c.close();
        }

        return null;
    }

    /**
     * @return returns the vehicle with the given tag, or null if not found.
     */
    synchronized public Vehicle getVehicle(String tagMac) {
        // A null tag returns null without querying. If several rows share the tag, only one is
        // returned.
        if (tagMac == null) {
            return null;
        }
        Cursor c = null;
        try {
            c = getDb().query("vehicles", vehicleColumns, "tag_mac_address=?",
                    new String[]{tagMac}, null, null, null, "1");

            if (c.getCount() > 0) {
                c.moveToNext();
                return readVehicle(c);
            }
        } finally {
            if (c != null) c.close();
        }

        return null;
    }

    private Vehicle readVehicle(Cursor cursor) {
        // Reads by column position following vehicleColumns. Integer flags are true only when
        // exactly 1, and stored 0 dates become null through toDate.
        return new Vehicle(cursor.getLong(0), cursor.getString(1),
                cursor.getString(2), cursor.getString(3), cursor.getString(4),
                cursor.getString(5), cursor.getString(6), cursor.getFloat(7),
                VehicleType.getVehicleType(cursor.getInt(8)),
                cursor.getInt(9) == 1, cursor.getLong(10),
                cursor.getInt(11), cursor.getString(12),
                cursor.getString(13), cursor.getString(14),
                toDate(cursor.getLong(15)), cursor.getInt(16) == 1,
                toDate(cursor.getLong(17)), toDate(cursor.getLong(18)),
                toDate(cursor.getLong(19)));
    }

    private Date toDate(long epochMillis) {
        // 0 marks a missing date, so a real date at epoch zero reads back as null.
        if (epochMillis == 0) return null;
        else return new Date(epochMillis);
    }

    private long toEpochMillis(Date date) {
        // Inverse of toDate: a null date is stored as 0.
        if (date == null) return 0;
        else return date.getTime();
    }

    public void searchVehicles(Map<String, String> criteria, Observer<Vehicles> os) {
        // Calls the same endpoint as getVehicles with criteria handed to the requester. The
        // override only forwards, so this call never updates the cache.
        requester.get("/mobile/v3/get_vehicles_v2",
                criteria, null, null,
                Vehicles.class, new AppServerResponseObserver<Vehicles>(os) {
                    @Override
                    public void onNext(Vehicles vehicles) {
                        // search results are not stored in the database
                        super.onNext(vehicles);
                    }
                }, null, false);
    }

    /**
     * Fetches the full vehicle list and replaces the cache before the observer sees it. Rows
     * absent from the response are deleted, and a null or empty list clears the table.
     */
    public void getVehicles(Observer<Vehicles> os) {
        requester.get("/mobile/v3/get_vehicles_v2",
                null, null, null,
                Vehicles.class, new AppServerResponseObserver<Vehicles>(os) {
                    @Override
                    public void onNext(Vehicles vehicles) {
                        // Runs before super.onNext so the observer already finds the new rows when
                        // it reads the cache.
                        VehicleDb.this.setVehicles(vehicles.vehicles);
                        super.onNext(vehicles);
                    }
                }, null, false);
    }

    public void getVehicleLocations(Observer<VehicleLocations> os) {
        // Locations are forwarded straight to the observer and are not cached.
        requester.get("/mobile/v3/get_tag_locations",
                VehicleLocations.class, os, false);
    }

    public void linkVehicleToTag(SetVehicleTagRequest tagReq, Observer<SetVehicleTagResponse> os) {
        GsonBuilder builder = GsonHelper.getBuilder();
        // This Gson writes null fields explicitly instead of omitting them, so a cleared field in
        // tagReq is still sent.
        builder.serializeNulls();
        requester.post("/mobile/v3/set_vehicle_tag_v2",
                builder.create(),
                tagReq, SetVehicleTagRequest.class,
                null, null, SetVehicleTagResponse.class,
                new AppServerResponseObserver<SetVehicleTagResponse>(os) {
                    @Override
                    public void onNext(SetVehicleTagResponse setVehicleTagResponse) {
                        // Both success and failure are logged with the request before being
                        // forwarded. Tag linking does not update the cache.
                        CLog.i("VehicleDb", null, "Tag linking SUCCESS: " + tagReq, null);
                        super.onNext(setVehicleTagResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        CLog.i("VehicleDb", null, "Tag linking FAILED: " + tagReq + " " + e, null);
                        super.onError(e);
                    }
                }, null);
    }

    public void putVehicle(Vehicle vehicle, Observer<Vehicles> os) {
        // A nonzero shortVehicleId selects the update endpoint and zero the add endpoint. For
        // example, an unsaved vehicle with id 0 is added, and either response replaces the cache
        // as in getVehicles.
        String path = vehicle.shortVehicleId != 0L ? "/mobile/v3/update_vehicle_v2" : "/mobile/v3/add_vehicle_v2";
        requester.post(path,
                null,
                vehicle, Vehicle.class,
                null, null, Vehicles.class,
                new AppServerResponseObserver<Vehicles>(os) {
                    @Override
                    public void onNext(Vehicles vehicles) {
                        VehicleDb.this.setVehicles(vehicles.vehicles);
                        super.onNext(vehicles);
                    }
                }, null);
    }

    public synchronized void clearVehicles() {
        // Deletes every row of the vehicles table; the logged count is what SQLiteDatabase.delete
        // returns.
        int delCount = getDb().delete("vehicles", null, null);
        CLog.i("VehicleDb", null, "Cleared " + delCount + " from vehicle database", null);
    }

    public synchronized void setVehicles(List<Vehicle> newVehicles) {
        setVehicles(newVehicles, false); // full update
    }

    /**
     * @param newVehicles - the vehicles to store; null or an empty list removes all vehicles
     *                    unless retainNonEmptyLocalOnly is set.
     *                    Stored vehicles that are not in newVehicles are deleted
     *                    unless retainNonEmptyLocalOnly is set.
     */
    public synchronized void setVehicles(List<Vehicle> newVehicles, boolean retainNonEmptyLocalOnly) {
        // Null and empty lists share one path. A full update wipes the table, while
        // retainNonEmptyLocalOnly keeps it unchanged.
        if (newVehicles == null || newVehicles.size() == 0) {
            if (!retainNonEmptyLocalOnly) {
                clearVehicles();
            }
            return;
        }

        // ids of stored vehicles that are not in the new list
        List<Long> unknownVehicles = getShortVehicleIds();

        // For example, stored ids 1, 2 and 3 with incoming vehicles 2 (changed) and 4 update 2 and
        // insert 4. A full update then also deletes 1 and 3.
        for (Vehicle newVehicle : newVehicles) {
            unknownVehicles.remove(newVehicle.shortVehicleId);
            Vehicle oldVehicle = getVehicle(newVehicle.shortVehicleId);
            // A stored row equal to the incoming vehicle is skipped, so unchanged vehicles cause
            // no write.
            if (newVehicle.equals(oldVehicle)) {
                CLog.v("VehicleDb", "unchanged " + newVehicle);
                continue;
            }
            ContentValues cv = new ContentValues();
            cv.put("vehicle_id", newVehicle.vehicleId);
            cv.put("registration", newVehicle.registration);
            cv.put("vin", newVehicle.vin);
            cv.put("make", newVehicle.make);
            cv.put("model", newVehicle.model);
            cv.put("nickname", newVehicle.nickname);
            cv.put("power_ratio", newVehicle.powerRatio);
            // Stores the numeric type code, which readVehicle turns back into a type with
            // VehicleType.getVehicleType.
            cv.put("vehicle_type", VehicleType.getVehicleTypeCode(newVehicle.vehicleType));
            cv.put("allow_all_drivers", newVehicle.allowAllDrivers ? 1 : 0);
            cv.put("primary_driver_short_user_id", newVehicle.primaryDriverShortUserId);
            cv.put("icon_id", newVehicle.iconId);
            cv.put("policy_number", newVehicle.policyNumber);
            cv.put("group_id", newVehicle.groupId);
            cv.put("tag_mac_address", newVehicle.tagMacAddress);
            cv.put("tag_link_date", toEpochMillis(newVehicle.tagLinkDate));
            cv.put("tag_is_active", newVehicle.tagIsActive ? 1 : 0);
            cv.put("effective_date", toEpochMillis(newVehicle.effectiveDate));
            cv.put("expiration_date", toEpochMillis(newVehicle.expirationDate));
            cv.put("start_recording_date", toEpochMillis(newVehicle.startRecordingDate));

            if (oldVehicle == null) {
                // The primary key is set only on insert; updates find the row by it instead.
                cv.put("short_vehicle_id", newVehicle.shortVehicleId);
                getDb().insert("vehicles", null/*nullColumnHack*/, cv);
            } else {
                getDb().update("vehicles", cv, "short_vehicle_id = ?",
                        new String[]{"" + newVehicle.shortVehicleId});
            }
        }
        // With retainNonEmptyLocalOnly set, stored vehicles absent from the list are kept, so the
        // call only adds and updates.
        if (!retainNonEmptyLocalOnly) {
            for (long unknownVehicleId : unknownVehicles) {
                getDb().delete("vehicles", "short_vehicle_id = ?", new String[]{"" + unknownVehicleId});
            }
        }
    }

    /**
     * Logs each cached vehicle with an index counting from 0, or one line saying the database is
     * empty.
     */
    public void dump() {
        List<Vehicle> vehicles = getCachedVehicles();
        int i = 0;
        for (Vehicle v : vehicles) {
            CLog.i("VehicleDb", null, "" + i++ + " " + v, null);
        }
        if (vehicles.size() == 0) {
            CLog.i("VehicleDb", null, "Database is empty", null);
        }
    }

    public void getTagLinkState(TagsLinkStateRequest req,
                                Observer<TagsLinkStateResponse> os) {
        // Posts the request and hands the response straight to the observer, without an
        // AppServerResponseObserver wrapper and without touching the cache.
        requester.post("/mobile/v3/get_tags_link_state",
                req, TagsLinkStateRequest.class,
                TagsLinkStateResponse.class, os);
    }

}
