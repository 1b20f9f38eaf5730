/*
 * Starts and stops recorded drives and keeps one row per drive in the pending_drives table up to
 * date. On a HIGH level, setRecordingLevel opens a drive, either resuming a matching interrupted
 * drive or inserting a new row. On any other level it closes currentDrive by writing its end time.
 * While a drive is open, updateCurrentDriveLocation throttles GPS fixes to one per 10 seconds,
 * adds to the trip distance and stores the start, end and update fields. computeRawMode derives a
 * yes or no from the drive id, so the same id and percentage always give the same answer.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import app.text.TextHelper;

import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.RawModeTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.SimpleLocation;
import com.talvario.sdk.util.Sp;

import java.util.TimeZone;

public class DriveManager {
    private static final String TAG = "DriveManager";

    /**
     * Null when no drive is open. Set by setRecordingLevel and read by the location updates.
     */
    public RecordingDrive currentDrive;
    public final CurrentTripRecorder eventDispatcher;
    public final DriveDb driveDb;
    public final CoreEnv env;
    public InterruptedTripManager driveNotifier;

    public DriveManager(CoreEnv env, CurrentTripRecorder eventDispatcher, DriveDb driveDb, InterruptedTripManager driveNotifier) {
        this.env = env;
        this.eventDispatcher = eventDispatcher;
        this.driveDb = driveDb;
        this.driveNotifier = driveNotifier;
    }

    /**
     * Also starts/stops a trip
     * @param sst     level
     */
    public String setRecordingLevel(StartStopTuple sst, TagStatus tagInfo) {
        // Without tag info these stay null and -1, and a new drive row stores them that way.
        String tagMacAddress = null;
        int tagTripNumber = -1;
        int connectionCount = -1;
        if (tagInfo != null) {
            tagMacAddress = tagInfo.tagMacAddress;
            tagTripNumber = tagInfo.getTripCount();
            connectionCount = tagInfo.getCountConnections();
        }
        final String driveId;
        if (sst.level == RecordingLevel.HIGH) {
            // An already open drive is logged as an error and replaced.
            if (currentDrive != null) {
                CLog.e(TAG, TextHelper.newBuilderFrom("setRecordingLevel currentDrive=")
                        .append(currentDrive).toString());
            }
            currentDrive = null;

            // check for an interrupted drive
            RecordingDrive interruptedDrive = driveDb.getInterruptedDrive();
            if (interruptedDrive != null) {
                // restart it if it is restartable and the start method matches
                // (for tags also the tag and its trip number)
                boolean shouldRestart = interruptedDrive.isRestartable();
                shouldRestart = shouldRestart && (sst.method == interruptedDrive.startMethod);
                // Because && binds tighter than ||, a non-tag start passes this check outright. A
                // tag start must match both the tag address and the trip number.
                shouldRestart = shouldRestart && ((sst.method != DriveStartStopMethod.TAG) ||
                        tagMacAddress.equals(interruptedDrive.tagMacAddress) && tagTripNumber == interruptedDrive.tagTripNumber);
                if (shouldRestart) {
                    currentDrive = interruptedDrive;
                    CLog.i(TAG, null, TextHelper.newBuilderFrom("restarting ").append(currentDrive).toString(), sst);
                } else {
                    // close the interrupted drive with an INTERRUPTED stop
                    TupleWriter.writeStartStop(env.getContext(), StartStopTuple.getInterruptedStop(interruptedDrive.driveId));
                    // Pending data is cleaned and the interrupted drive's end-trip notification is
                    // cancelled; a fresh drive is then started below.
                    driveDb.cleanPendingTable(null);
                    driveNotifier.cancelEndTrip(env.getContext(), interruptedDrive.driveId);
                }
            }

            // Also reached when there was no interrupted drive, or when it was closed above.
            // start_ts and last_update_ts both take the new drive's lastUpdateTs.
            if (currentDrive == null) {
                // minimal drive database entry
                ContentValues values = new ContentValues();
                currentDrive = new RecordingDrive(
                        sst,
                        tagMacAddress,
                        tagTripNumber,
                        connectionCount);
                CLog.i(TAG, null, TextHelper.newBuilderFrom("starting ").append(currentDrive).toString(), sst);

                values.put("drive_id", currentDrive.driveId);
                values.put("start_ts", currentDrive.lastUpdateTs);
                values.put("last_update_ts", currentDrive.lastUpdateTs);
                values.put("tz", TimeZone.getDefault().getID());
                values.put("is_manual_start", DriveStartStopMethod.getDriveStartStopMethodCode(sst.method));
                values.put("tag_mac_address", tagMacAddress);
                values.put("tag_trip_number", tagTripNumber);
                values.put("tag_connection_count", connectionCount);
                values.put("is_hidden", 0);
                getDb().insert("pending_drives", null, values);
            }
            driveId = currentDrive.driveId;
        } else {
            // Requires an open drive in currentDrive. A location event with no location is queued
            // for the drive before it is closed.
            eventDispatcher.enqueueEvent(new TripLocationEvent(currentDrive.driveId, null));

            // If sampleCount is still 0, it becomes Clock.now(), and that value is written as
            // end_ts.
            if (currentDrive.sampleCount == 0) {
                currentDrive.sampleCount = Clock.now();
            }
            ContentValues values = new ContentValues();
            values.put("end_ts", currentDrive.sampleCount);
            // A phantom stop hides the drive by setting is_hidden to 1; any other stop leaves
            // is_hidden unchanged.
            if (sst.phantom) {
                values.put("is_hidden", 1);
            }
            getDb().update("pending_drives",
                    values,
                    "drive_id = ?",
                    new String[]{currentDrive.driveId});

            driveId = currentDrive.driveId;
            currentDrive = null;
            TextHelper.logInfoStrings("stopping ", driveId, TAG, null, sst);
        }
        // Both branches cancel the end-trip notification for the returned drive id.
        driveNotifier.cancelEndTrip(env.getContext(), driveId);
        return driveId;
    }

    public RawModeTuple getRawModeTuple(String driveId) {
        // pick a rawMode per trip based on filterengine_raw_mode_trip_percentage
        SharedPreferences sp = env.getSp();
        // The preference defaults to 0, which turns rawMode off.
        float filterengineRawModeTripPercentage = Sp.getPreferenceAsFloat(sp, 0.0F, "filterengine_raw_mode_trip_percentage", "0");
        RawModeTuple rmt = computeRawMode(filterengineRawModeTripPercentage, driveId);
        TextHelper.logInfoAppended(
            TextHelper.newBuilderFrom(
                "filterEngineRawMode:").append(rmt.rawMode)
                    .append(", filterengineRawModeTripPercentage:")
                        .append(filterengineRawModeTripPercentage)
                            .append(", driveId:"), driveId, TAG, null, null);
        return rmt;
    }

    /**
     *
     * @param filterengineRawModeTripPercentage     percentage of trips, clamped to 0..100.
     */
    public RawModeTuple computeRawMode(float filterengineRawModeTripPercentage, String driveId) {
        // Clamping maps 150 to 100 and -5 to 0. A value of 0 gives false and 100 gives true
        // without reading the id, and a null id gives false.
        double clamped = Math.min(Math.max(filterengineRawModeTripPercentage, 0), 100);
        RawModeTuple rmt;
        if (clamped == 0) {
            rmt = new RawModeTuple(false, (float) clamped, driveId, null, null);
        } else if (clamped == 100) {
            rmt = new RawModeTuple(true, (float) clamped, driveId, null, null);
        } else if (driveId == null) {
            rmt = new RawModeTuple(false, (float) clamped, driveId, null, null);
        } else {
            boolean result;
            try {
                // The first eight hex digits, after dashes are removed, are read as four bytes
                // with the least significant first, giving a value from 0 to 4294967295. An id
                // starting 1a2b3c4d gives 0x4d3c2b1a = 1295788826. A short or non-hex id throws
                // and lands in the catch.
                String driveId0 = driveId.replace("-", "");
                // first 4 bytes of the drive id, little-endian
                long partialValue = 0;
                int shift = 0;
                partialValue += Long.parseLong(driveId0.substring(0, 2), 16) << (shift += 0);
                partialValue += Long.parseLong(driveId0.substring(2, 4), 16) << (shift += 8);
                partialValue += Long.parseLong(driveId0.substring(4, 6), 16) << (shift += 8);
                partialValue += Long.parseLong(driveId0.substring(6, 8), 16) << (shift += 8);
                long randomValue = partialValue;
                // The threshold scales the percentage to the 32-bit range. For example, 25% gives
                // 1073741824, so the example value above yields false. If the leading bytes of
                // drive ids are evenly spread, about that share of drives is selected.
                long threshold = (long)((clamped / 100) * 4294967296.0);

                result = randomValue < threshold;
                rmt = new RawModeTuple(result, (float) clamped, driveId, randomValue, threshold);
            } catch (Exception ex) {
                // an unparsable driveId disables rawMode
                rmt = new RawModeTuple(false, (float) clamped, driveId, null, null);
            }
        }
        return rmt;
    }

    public void updateCurrentDriveLocation(Location location) {
        // With no open drive, or a source other than GPS, nothing is stored.
        if (currentDrive == null) {
            return;
        }

        if (location.source != LocationSource.GPS) {
            return;
        }

        long now = Clock.now();
        long timeSinceUpdate = now - currentDrive.lastUpdateTs;
        // The first fix of a drive always passes because currentLocation is still null. After
        // that, a fix arriving 4 s after the last accepted one is dropped.
        if (timeSinceUpdate < 10000L && currentDrive.currentLocation != null) {
            // We already have an update within 10 seconds, so ignore this one
            CLog.v(TAG, TextHelper.newBuilderFrom("dropping location sample because we got one ")
                    .append(timeSinceUpdate / 1000).append("s ago").toString());
            return;
        }
        // The timestamp advances before the database write, so a failed write still counts toward
        // the 10-second throttle.
        currentDrive.lastUpdateTs = now;
        CLog.v(TAG, TextHelper.newBuilderFrom("set lastUpdateTS ").append(currentDrive.lastUpdateTs).toString());

        try {
            SimpleLocation simpleLocation = Location.getSimpleLocation(location);
            ContentValues values = new ContentValues();

            // Drive tracking
            if (env.getInternalConfiguration().isStoringLocationLocallyEnabled()) {
                eventDispatcher.enqueueEvent(new TripLocationEvent(currentDrive.driveId, simpleLocation));
                if (!currentDrive.hasStartLocation) {
                    values.put("start_lat", simpleLocation.getLatitude());
                    values.put("start_lon", simpleLocation.getLongitude());
                    currentDrive.hasStartLocation = true;
                } else {
                    values.put("end_lat", simpleLocation.getLatitude());
                    values.put("end_lon", simpleLocation.getLongitude());
                }
            }

            if (currentDrive.currentLocation != null) {
                float distanceBetweenSamplesInMeters = currentDrive.currentLocation.distanceTo(location);
                float distanceBetweenSamplesInKilometers = distanceBetweenSamplesInMeters / 1000;
                // Meters are converted to kilometres and summed; for example, 250 m adds 0.25. A
                // zero distance leaves trip_distance unwritten.
                if (distanceBetweenSamplesInKilometers > 0) {
                    currentDrive.tripDistance = currentDrive.tripDistance + distanceBetweenSamplesInKilometers;
                    values.put("trip_distance", currentDrive.tripDistance);
                    CLog.d(TAG, "connect-the-dots-gps tripDistance=" + currentDrive.tripDistance);
                }
            }
            currentDrive.currentLocation = location;
            // last_update_ts is written for every accepted fix, even when local storage is off.
            values.put("last_update_ts", now);
            getDb().update("pending_drives",
                    values,
                    "drive_id = ?",
                    new String[]{currentDrive.driveId});
        } catch (Exception ex) {
            CLog.e(TAG, "updateCurrentDriveLocation", ex);
        }
    }

    private SQLiteDatabase getDb() {
        return driveDb.getDb();
    }
}
